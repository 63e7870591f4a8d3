package com.belterix.treeswitch.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belterix.treeswitch.activity.R;

/**
 * A small busy dialog: a spinner and a message, and for the progress variant a bar below them.
 */
public class CustomProgressDialog extends Dialog {

    private CustomProgressDialog(Context context) {
        super(context);
    }

    /**
     * Builds the dialog without showing it. The cancel listener runs when a cancelable dialog is
     * closed with Back; it may be null.
     */
    public static CustomProgressDialog createCustomProgressDialog(Context context, String msg, boolean cancelable,
                                                                  OnCancelListener cancelListener) {
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customprogressdialog);
        // The layout draws its own rounded box, so the window frame behind it is cleared.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ((TextView) dialog.findViewById(R.id.customprogressdialog_message)).setText(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    /**
     * As above, with the bar shown at progress percent (0 to 100).
     */
    public static CustomProgressDialog createCustomProgressDialog(Context context, String msg, float progress,
                                                                  boolean cancelable, OnCancelListener cancelListener) {
        CustomProgressDialog dialog = createCustomProgressDialog(context, msg, cancelable, cancelListener);
        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.customprogressdialog_progress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress((int) progress);
        return dialog;
    }
}
