package com.belterix.treeswitch.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belterix.treeswitch.ImplementsClass.ActivityImplementsClass;
import com.belterix.treeswitch.view.CustomProgressDialog;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base for fragments. It holds three per-instance progress dialogs, a reused Toast and the
 * permission checks.
 */
public class BaseFragment extends SupportFragment implements ActivityImplementsClass {

    private CustomProgressDialog customProgressDialog;
    private CustomProgressDialog synDataProgressDialog;

    private Toast toast = null;
    /**
     * This fragment's own dialog, so that it dismisses the one it showed. Each initDialog call
     * replaces it with one bound to the fragment's activity.
     */
    public ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so the dialog belongs to the fragment's activity before any show call.
        initDialog();
    }

    /**
     * show CustomProgressDialog.
     */
    protected void showCustomProgressDialog(String message, boolean cancel, DialogInterface.OnCancelListener callback) {
        // The previous dialog is replaced without being dismissed. Only the latest one can be
        // closed through dismissCustomProgressDialog.
        customProgressDialog = CustomProgressDialog.createCustomProgressDialog(getActivity(), message, cancel, callback);
        customProgressDialog.show();
    }

    /**
     * show CustomProgressDialog with progress.
     */
    protected void showCustomProgressDialog(String message, float progess, boolean cancel, DialogInterface.OnCancelListener callback) {
        customProgressDialog = CustomProgressDialog.createCustomProgressDialog(getActivity(), message, progess, cancel, callback);
        customProgressDialog.show();
    }

    /**
     * dismiss CustomProgressDialog.
     */
    protected void dismissCustomProgressDialog() {
        // A failing dismiss is logged, not rethrown.
        try {
            if (customProgressDialog == null)
                return;
            customProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showSynDataProgressDialog(String message, float progess, boolean cancel, DialogInterface.OnCancelListener callback) {
        synDataProgressDialog = CustomProgressDialog.createCustomProgressDialog(getActivity(), message, progess, cancel, callback);
        synDataProgressDialog.show();
    }

    /**
     * dismiss SynDataProgressDialog.
     */
    protected void dismissSynDataProgressDialog() {
        try {
            if (synDataProgressDialog == null)
                return;
            synDataProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * init ProgressDialog info.
     */
    protected void initDialog() {
        // If construction fails, the exception is dropped and the previous dialog stays in place.
        try {
            dialog = new ProgressDialog(getActivity());
            dialog.setTitle("提示:");
            dialog.setMessage("正在读取数据,请稍候...");
            dialog.setIndeterminate(false);
            dialog.setCancelable(true);
        } catch (Exception e) {

        }
    }


    /**
     * show ProgressDialog. 显示Dialog.
     */
    public void showProgressDialog(String message) {
        try {
            // While the dialog is already showing, the new message is not applied.
            if (!dialog.isShowing()) {
                dialog.setMessage(message);
                dialog.show();
            }
        } catch (Exception e) {
            // On failure the dialog is rebuilt and the show is retried once, through the form that
            // drops its own failure.
            e.printStackTrace();
            initDialog();
            showProgressDialog(message, true);
        }
    }

    /**
     * show ProgressDialog. 显示Dialog.
     */
    public void showProgressDialog(String message, boolean cancel) {
        try {
            if (!dialog.isShowing()) {
                dialog.setMessage(message);
                dialog.setCancelable(cancel);
                dialog.show();
            }
            // The back-key listener is attached even when the dialog was already showing.
            dialog.setOnKeyListener(onKeyListener);
        } catch (Exception e) {

        }
    }

    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog,
                             int keyCode, KeyEvent event) {
            // Only the key-down of BACK dismisses. Returning false lets the dialog's default key
            // handling run as well.
            if (keyCode == KeyEvent.KEYCODE_BACK &&
                    event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissProgressDialog();
            }
            return false;
        }
    };


    /**
     * dismiss ProgressDialog. 关闭Dialog.
     */
    public void dismissProgressDialog() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showToast(String msg) {
        if(getActivity() == null)
            return;
        // One Toast is reused, so rapid calls replace its text instead of queueing separate
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        }
        toast.setText(msg);
        toast.show();
    }


    /**
     * 判断是否缺少某权限
     *
     * @param permission
     * @return
     */
    @Override
    public boolean lacksPermission(String permission) {
        // Tries getContext first, then getActivity. With neither available, the permission is
        // reported as lacking.
        Context context = getContext();
        if (context == null)
            context = getActivity();
        if (context == null)
            return true;
        // Only PERMISSION_DENIED counts as lacking; any other result counts as held.
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_DENIED;

    }

    @Override
    public boolean permission_granted(int[] grantResults) {
        // A null array counts as granted, and so does an empty one, because the loop never runs.
        if (grantResults == null)
            return true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
