// Stand-in for com.mylhyl.acp.Acp (Acp permission library, not served by any registry).
package com.mylhyl.acp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions from any context. When all are held the listener hears onGranted
 * at once; otherwise AcpActivity (transparent) asks the system for the missing ones and reports
 * back here. One request is handled at a time: a new one replaces a pending listener.
 */
public class Acp {
    private static Acp sInstance;

    private final Context mContext;
    private AcpListener mListener;
    private List<String> mAsked;

    private Acp(Context context) {
        mContext = context;
    }

    public static synchronized Acp getInstance(Context context) {
        // A new application (as each test under Robolectric gets) gets a new instance.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new Acp(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void request(AcpOptions options, AcpListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : options.getPermissions()) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        mListener = listener;
        mAsked = missing;
        Intent intent = new Intent(mContext, AcpActivity.class)
                .putExtra(AcpActivity.EXTRA_PERMISSIONS, missing.toArray(new String[missing.size()]))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Called by AcpActivity with the system's answer. Empty arrays mean the dialog was cancelled,
     * which counts as refusing all that was asked.
     */
    synchronized void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        AcpListener listener = mListener;
        mListener = null;
        if (listener == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        if (permissions.length == 0) {
            denied.addAll(mAsked);
        }
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onGranted();
        } else {
            listener.onDenied(denied);
        }
    }
}
