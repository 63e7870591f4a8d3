/*
 * Hosts the name-management screen. onCreate shows the layout, registers the activity with
 * AppManager and adds a NameManagerFragment into the container, so the list UI itself lives in
 * that fragment. The activity also listens on the process-local broadcast bus for
 * Constant.moveTaskToBack_action and answers it by starting MainActivity. The receiver is
 * registered in onCreate and removed in onDestroy, and the resume and pause hooks forward to
 * YMUtil.
 */
package com.belterix.treeswitch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.belterix.treeswitch.fragment.NameManagerFragment;
import com.belterix.treeswitch.util.AppManager;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.YMUtil;

public class NameManageListActivity extends BaseFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.namemanagelistactivity);
        AppManager.getAppManager().addActivity(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        NameManagerFragment nameManagerFragment = new NameManagerFragment();
        // The fragment goes into the view with id namemanagelistactivity, so setContentView must
        // run before this transaction or the container would not exist.
        transaction.add(R.id.namemanagelistactivity,nameManagerFragment );
        transaction.commit();

        // 注册关闭程序广播
        LocalBroadcastManager.getInstance(this).registerReceiver(myCloseScreenBroadcastReceiver,
                makeCloseScreenIntentFilter());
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
    protected void onDestroy() {
        super.onDestroy();
        // Must stay paired with the registration in onCreate. The same field instance is passed
        // both times, which is what lets the manager find and drop it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myCloseScreenBroadcastReceiver);
    }

    /**
     * 广播监听
     */
    private final BroadcastReceiver myCloseScreenBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver field is built when the activity is constructed, so it already exists
            // when onCreate registers it.
            String action = intent.getAction();
            if (Constant.moveTaskToBack_action.equals(action)) {
                // The extra carries the receiver's name as both key and value on the MainActivity
                // launch.
                startActivity(new Intent(NameManageListActivity.this,MainActivity.class)
                        .putExtra("myCloseScreenBroadcastReceiver","myCloseScreenBroadcastReceiver"));
            }
        }
    };

    private IntentFilter makeCloseScreenIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.moveTaskToBack_action);
        return intentFilter;
    }
}
