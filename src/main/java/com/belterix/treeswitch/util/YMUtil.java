package com.belterix.treeswitch.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Usage statistics through the Umeng MobclickAgent. The app key is read by the SDK from the
 * UMENG_APPKEY meta-data of the manifest.
 */
public class YMUtil {

    public static void init(Context context) {
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    /** Call from every activity's onResume. */
    public static void MobclickAgent_onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    /** Call from every activity's onPause. */
    public static void MobclickAgent_onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    /**
     * Counts an event with its attributes and a numeric value.
     */
    public static void MobclickAgent_onEventValue(Context context, String eventId, HashMap<String, String> map, int value) {
        MobclickAgent.onEventValue(context, eventId, map, value);
    }
}
