/*
 * Shows the about screen. On create it registers with AppManager, so AppManager.AppExit can finish
 * it, and it fills the version line from Util.getAppVersionNameAndCode. Resume and pause are
 * passed on to YMUtil, and tapping the back view finishes the screen.
 */
package com.belterix.treeswitch.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belterix.treeswitch.util.AppManager;
import com.belterix.treeswitch.util.Util;
import com.belterix.treeswitch.util.YMUtil;

/**
 * 关于我们: the app's name and version.
 */
public class AboutMeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutmeactivity);
        AppManager.getAppManager().addActivity(this);

        findViewById(R.id.aboutmeactivity_back).setOnClickListener(this);
        TextView versionTextView = (TextView) findViewById(R.id.aboutmeactivity_version);
        // {versionName, versionCode}, or null when the package lookup fails; then the line stays
        // without a number.
        String[] version = Util.getAppVersionNameAndCode(this);
        if (version != null) {
            // Example: version name "1.2.0" and code "12" give "版本号: V1.2.0 (12)".
            versionTextView.setText("版本号: V" + version[0] + " (" + version[1] + ")");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        YMUtil.MobclickAgent_onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YMUtil.MobclickAgent_onPause(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back view gets this listener, so any other id falls through and does nothing.
        switch (v.getId()) {
            case R.id.aboutmeactivity_back:
                finish();
                break;
        }
    }
}
