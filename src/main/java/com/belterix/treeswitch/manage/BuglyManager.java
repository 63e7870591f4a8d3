package com.belterix.treeswitch.manage;

import android.content.Context;

import com.belterix.treeswitch.util.Constant;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Crash reporting through Tencent Bugly.
 */
public enum BuglyManager {
    INSTANCE;

    /** Bugly app id of this app, from the Bugly console. */
    private static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

    /**
     * Starts catching crashes. Debug builds also print Bugly's log.
     */
    public void initBugly(Context context) {
        CrashReport.initCrashReport(context, BUGLY_APP_ID, Constant.isDebug);
    }

    /**
     * Reports an exception the app caught itself.
     */
    public void postCatchedException(Throwable throwable) {
        CrashReport.postCatchedException(throwable);
    }
}
