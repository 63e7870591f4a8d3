package com.belterix.treeswitch.activity;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.belterix.treeswitch.ImplementsClass.ActivityImplementsClass;
import com.belterix.treeswitch.util.ToastUtil;
import com.belterix.treeswitch.view.CustomProgressDialog;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * Base for the app's single screens: toasts, one progress dialog and the permission checks.
 */
public class BaseActivity extends SupportActivity implements ActivityImplementsClass {

    private CustomProgressDialog progressDialog;

    /**
     * Goes through ToastUtil, so it may be called from any thread and repeated calls replace the
     * text of one toast.
     */
    public void showToast(String msg) {
        ToastUtil.showLengthShort(getApplicationContext(), msg);
    }

    /**
     * Shows a new progress dialog with the message. One still showing is closed first, so
     * dismissProgressDialog always closes the one on screen.
     */
    public void showProgressDialog(String message, boolean cancel) {
        dismissProgressDialog();
        progressDialog = CustomProgressDialog.createCustomProgressDialog(this, message, cancel, null);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 判断是否缺少某权限
     */
    @Override
    public boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED;
    }

    @Override
    public boolean permission_granted(int[] grantResults) {
        // A null or empty array counts as granted, as in BaseFragment.
        if (grantResults == null)
            return true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
