package com.belterix.treeswitch.util;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * Keeps every activity that registers itself, so that the whole app can be closed at once.
 */
public class AppManager {

    private static Stack<Activity> activityStack;
    private static AppManager instance;

    private AppManager() {
    }

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        activityStack.add(activity);
    }

    /**
     * Finishes every registered activity that is still open, forgets them all, then kills the
     * process.
     */
    public void AppExit(Context context) {
        if (activityStack != null) {
            for (Activity activity : activityStack) {
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
            activityStack.clear();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
