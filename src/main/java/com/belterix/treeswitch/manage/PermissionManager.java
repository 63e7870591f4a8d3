/*
 * Maps Android permission names to Chinese descriptions for display, building the lookup table
 * lazily on the first request.
 */
package com.belterix.treeswitch.manage;

import android.Manifest;

import java.util.HashMap;

public class PermissionManager {
    /**
     * Aliases of the platform permission strings, which also serve as the keys of the description
     * table.
     */
    public static String READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    public static String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static String CAMERA = Manifest.permission.CAMERA;
    public static String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    private static HashMap<String,String> PermissionDescHashMap;

    private static void initPermissionDesc() {
        // The table is filled once; later calls see it non-null and return at once.
        if (PermissionDescHashMap == null) {
            PermissionDescHashMap = new HashMap<>();
            PermissionDescHashMap.put(READ_PHONE_STATE, "访问电话状态");
            PermissionDescHashMap.put(WRITE_EXTERNAL_STORAGE, "允许程序写入外部存储，如SD卡上写文件");
            PermissionDescHashMap.put(CAMERA, "允许访问摄像头进行拍照");
            PermissionDescHashMap.put(ACCESS_FINE_LOCATION, "允许通过GPS或WiFi或移动基站的方式获取用户位置信息");
            PermissionDescHashMap.put(ACCESS_COARSE_LOCATION, "允许通过WiFi或移动基站的方式获取用户位置信息");
        }
    }

    public static String getPermissionDesc(String permission) {
        initPermissionDesc();
        // Any permission outside the five listed yields an empty string instead of null, so
        // callers can use the result directly in text.
        return PermissionDescHashMap.get(permission) == null ? "" : PermissionDescHashMap.get(permission);
    }
}
