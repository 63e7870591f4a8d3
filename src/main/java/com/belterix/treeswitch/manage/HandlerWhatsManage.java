/*
 * Fixed int codes for handler message what values and related requests.
 */
package com.belterix.treeswitch.manage;

/**
 * 与handler内容相关的标志管理
 *
 * 包含handler的what，和其它
 */

public class HandlerWhatsManage {

    public static final int Hander_code_request_permission = 1780;

    public static final int REQUEST_OPEN_BT_CODE = 1781;
}
