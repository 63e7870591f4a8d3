package com.belterix.treeswitch.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.belterix.treeswitch.manage.HandlerWhatsManage;

public class DialogUtil {

    /**
     * Tells the user which permissions the app cannot work without. The dialog cannot be
     * cancelled; its only button sends Hander_code_request_permission (1780) to the handler,
     * whose owner then asks the system for the permissions.
     */
    public static void showMustPermissionRequestTipDialog(Activity activity, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("温馨提示:");
        builder.setMessage("为了正常使用,本应用需要以下权限:\n"
                + "存储:保存设备图片和固件文件\n"
                + "电话状态:识别设备\n"
                + "位置:搜索附近的蓝牙设备\n"
                + "请在接下来的提示中允许。");
        builder.setCancelable(false);
        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(HandlerWhatsManage.Hander_code_request_permission);
            }
        });
        builder.create().show();
    }
}
