/*
 * Shared integer request codes for activity results and permission requests.
 */
package com.belterix.treeswitch.manage;

/**
 * Activity请求码与权限请求码
 */

public class IntentCodeManager {

    /**
     * Image request codes sit at 100 to 103, apart from the permission codes, so a result callback
     * can tell the two groups apart by value.
     */
    public static int REQUEST_CODE_GETIMAGE_BYCROP = 100;
    public static int REQUEST_CODE_GETIMAGE_DEL = 101;
    public static int REQUEST_CODE_GETIMAGE_MEMO = 102;
    public static int REQUEST_CODE_GETIMAGE_MEMO_DEL = 103;

    /**
     * Permission codes run from 1 to 10 with 4 unused; these public fields are not final, so each
     * value holds only while nothing reassigns it.
     */
    public static int Request_PERMISSION_CODE = 1;
    public static int READ_PHONE_STATE_CODE = 2;
    public static int BAIDU_PERMISSION_REQUEST = 3;
    public static int RECORD_AUDIO_CODE = 5;
    public static int SetActivity_WRITE_CALENDAR = 6;
    public static int Request_AnndaysNewActivity_CODE = 7;
    public static int Request_PERMISSION_CODE2 = 8;
    public static int ADDFRI_Request_PERMISSION_CODE = 9;
    public static int PHONE_Request_PERMISSION_CODE = 10;
}
