package com.belterix.treeswitch.manage;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Crash reporting through Tencent Bugly.
 */
public enum BuglyManager {
    INSTANCE;

    /**
     * Starts catching crashes. Bugly reads the app id from the manifest's BUGLY_APPID meta-data;
     * the app has none yet, so Bugly stays off until one is given there.
     */
    public void initBugly(Context context) {
        CrashReport.initCrashReport(context);
    }

    /**
     * Reports an exception the app caught itself.
     */
    public void postCatchedException(Throwable throwable) {
        CrashReport.postCatchedException(throwable);
    }
}
