/*
 * Reads and writes single values in one private SharedPreferences file named by DB, and defines
 * key constants for the stored settings. Every getter and setter reopens that file through the
 * passed Context and returns or does nothing when the context is null. Setters write with commit,
 * which blocks until the value is stored. saveTime stores the current time as display text and
 * getTime reads it back. getSplitValue is a separate parser for two comma-separated integers.
 */
package com.belterix.treeswitch.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalDataUtil {

    /**
     * Preferences file name shared by every accessor here, so all keys live in one store.
     */
    private static final String DB = "treeswitch";
    /**
     * Key names for the store follow; each string equals its field name.
     */
    public static String latitude = "latitude";
    public static String longitude = "longitude";
    public static String radius = "radius";
    public static String device_grade_type = "device_grade_type";
    public static String device_grade_type_number = "device_grade_type_number";
    public static String saomiaofangshi = "saomiaofangshi";
    public static String sendSeDuLiangDu_time = "sendSeDuLiangDu_time";
    public static final String CURRENT_ZHILING = "CURRENT_ZHILING";
    public static final String CURRENT_ZHILING_NEW = "CURRENT_ZHILING_NEW";
    public static final String SWITCHFUNCTION = "SWITCHFUNCTION";
    public static final String CURRENT_FIRMWARE_VERSION = "CURRENT_FIRMWARE_VERSION";
    public static final String LOG_CREATE_DAY = "LOG_CREATE_DAY";
    public static final String can_see_log = "can_see_log";
    // 最后一次连接的设备 MAC 地址保存
    public static final String last_connected_device_mac = "last_connected_device_mac";
    public static final String VersionCode = "VersionCode";
    public static final String FIRMWAREID = "FIRMWAREID";
    public static final String ALLOWSOUND = "ALLOWSOUND";
    public static final String NeedKillApp = "NeedKillApp";
    public static final String UpdateGuJianMode = "UpdateGuJianMode";

    /**
     * 获取String类型数据
     *
     * @param context
     * @param key
     * @return value
     */
    public static String getStringValue(Context context, String key) {
        // Returns "" both for a null context and for a missing key, so callers cannot tell these
        // cases apart.
        String value = "";
        if (context == null) {
            return value;
        }
        SharedPreferences share = context
                .getSharedPreferences(DB, Context.MODE_PRIVATE);
        value = share.getString(key, "");

        return value;
    }

    /*
     * 获取int类型数据
     */
    public static int getIntValue(Context context, String key, int value) {
        // With a null context this returns 0, not the passed default; a missing key returns the
        // passed value.
        if (context == null) {
            return 0;
        }
        SharedPreferences share = context.getSharedPreferences(DB,
                Context.MODE_PRIVATE);
        return share.getInt(key, value);
    }

    /**
     * 保存String类型数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static void setValue(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences share = context
                .getSharedPreferences(DB, Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread, and its boolean result is discarded.
        share.edit().putString(key, value).commit();
    }

    /**
     * 保存int类型数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static void setIntValue(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences share = context
                .getSharedPreferences(DB, Context.MODE_PRIVATE);
        share.edit().putInt(key, value).commit();
    }

    /**
     * 保存boolean类型数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static void setBoolValue(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }

        SharedPreferences share = context.getSharedPreferences(DB,
                Context.MODE_PRIVATE);
        share.edit().putBoolean(key, value).commit();
    }

    /**
     * 获取boolean类型数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static boolean getBoolValue(Context context, String key,
                                       boolean value) {
        if (context == null) {
            // A null context returns the caller's default unchanged.
            return value;
        }
        SharedPreferences share = context
                .getSharedPreferences(DB, Context.MODE_PRIVATE);
        value = share.getBoolean(key, value);
        return value;
    }

    public static String getTime(Context context, String key) {
        if (context == null) {
            return "";
        }
        SharedPreferences share = context.getSharedPreferences(DB,
                Context.MODE_PRIVATE);
        return share.getString(key, "");
    }

    public static void saveTime(Context context, String key) {
        if (context == null) {
            return;
        }
        SharedPreferences share = context.getSharedPreferences(DB,
                Context.MODE_PRIVATE);
        // The pattern has two leading spaces, month and day without zero padding, hour and minute
        // padded to two digits, and no year. SimpleDateFormat uses the device's default locale.
        String value = new SimpleDateFormat("  M-d HH:mm")
                .format(new Date(System.currentTimeMillis()));
        share.edit().putString(key, value).commit();
    }

    public static int[] getSplitValue(String value) {

        // Returns the first two comma-separated integers: "12,34" gives {12, 34} and "1,2,3" gives
        // {1, 2}. Null, empty or comma-free input gives null. "12," also gives null, because split
        // drops the trailing empty part and parts[1] throws. Non-numeric parts such as "a,b" give
        // null too.
        try {
            // 按“，”截取字符串
            if (TextUtils.isEmpty(value)) {
                return null;
            }

            if (!value.contains(",")) {
                return null;
            }

            String[] parts = value.split(",");
            return new int[] {
                    // 转换
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]) };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 保存Long类型数据
     *
     * @param contexts
     * @param key
     * @param value
     */
    public static void setLongValue(Context contexts, String key, Long value) {
        if (contexts == null) {
            return;
        }
        SharedPreferences share = contexts.getSharedPreferences(DB,
                Context.MODE_PRIVATE);
        // putLong unboxes value, so a null Long throws NullPointerException here instead of being
        // stored.
        share.edit().putLong(key, value).commit();
    }

    /**
     * 获取Long类型数据
     *
     * @param context
     * @param key
     * @param defaultValue 默认数据
     * @return value
     */
    public static long getLongValue(Context context, String key, long defaultValue) {
        // A null context returns defaultValue, as does a missing key.
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences share = context
                .getSharedPreferences(DB, Context.MODE_PRIVATE);
        return share.getLong(key, defaultValue);
    }


}
