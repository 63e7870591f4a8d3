// Stand-in for com.mylhyl.acp.AcpActivity (Acp permission library, not served by any registry).
package com.mylhyl.acp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * A transparent activity that shows the system permission dialog for the permissions in
 * EXTRA_PERMISSIONS, hands the answer to Acp and closes. Manifest entry:
 * {@code <activity android:name="com.mylhyl.acp.AcpActivity"
 * android:theme="@android:style/Theme.Translucent.NoTitleBar" />}
 */
public class AcpActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
        Acp.getInstance(this).onRequestPermissionsResult(permissions, grantResults);
    }
}
