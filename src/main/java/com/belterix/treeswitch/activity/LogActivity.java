/*
 * A plain host screen that, when created, places a new LogFragment into the activity_log_mainid
 * container through the framework FragmentManager.
 */
package com.belterix.treeswitch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.belterix.treeswitch.fragment.LogFragment;

/**
 * 日志Activity
 * */
public class LogActivity extends Activity{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        getFragmentManager().beginTransaction().replace(R.id.activity_log_mainid,new LogFragment()).commit();
    }
}
