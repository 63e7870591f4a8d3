/*
 * Numbers 1 to 4 that tell apart Activity results for Bluetooth, photo, album and crop.
 */
package com.belterix.treeswitch.util;

/**
 * Activity返回标识
 */
public class RequestCode {
	public static int REQUEST_ENABLE_BT = 4;//蓝牙连接请求码
	public static int RequestCode_PHOTO = 1;//拍照
	public static int RequestCode_IMG = 2;//相册图片
	public static int RequestCode_CROP = 3;//剪裁图片
}
