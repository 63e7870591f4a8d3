/*
 * Lists the .bin files in the directory given by Constant.binFilePath and shows them in a list.
 * initData checks external storage and reads the directory on the main thread. It then filters the
 * entries on a worker thread into fileScanBeanList. The worker posts message 1 when it reaches the
 * last entry, and mHandler dismisses the progress dialog and either reports that nothing was found
 * or attaches the adapter. A local broadcast receiver, registered in onCreate and removed in
 * onDestroy, reopens MainActivity on the move-to-background action.
 */
package com.belterix.treeswitch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belterix.treeswitch.adapter.FileScanActivityAdapter;
import com.belterix.treeswitch.bean.FileScanBean;
import com.belterix.treeswitch.util.AppManager;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.YMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件扫描
 * */
public class FileScanActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backImageView ;
    private ListView listView ;
    /**
     * Filled by the scan thread and read by mHandler; the adapter is built over this same list
     * instance.
     */
    private List<FileScanBean> fileScanBeanList = new ArrayList<>();
    private FileScanActivityAdapter fileScanActivityAdapter ;
    /**
     * The suffix test uses String.endsWith, which is case-sensitive, so a name ending in .BIN is
     * skipped.
     */
    private String SuffixString = ".bin" ;

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1){
                dismissProgressDialog();
                // An empty result means every entry was a folder, had no name, lacked the suffix
                // or threw while being checked.
                if (0 >= fileScanBeanList.size()){
                    showToast("没有文件");
                }else {
                    // The adapter is created once, and a repeat message reuses it over the same
                    // list.
                    if (null == fileScanActivityAdapter){
                        fileScanActivityAdapter = new FileScanActivityAdapter(fileScanBeanList,FileScanActivity.this);
                    }
                    listView.setAdapter(fileScanActivityAdapter);
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filescanactivity);
        AppManager.getAppManager().addActivity(this);

        initView();
        initData();
        LocalBroadcastManager.getInstance(FileScanActivity.this).registerReceiver(myCloseScreenBroadcastReceiver,makeCloseScreenIntentFilter());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dfilescanactivity_back:
                finish();
                break ;
        }
    }

    /**
     * 加载View
     * */
    private void initView(){
        backImageView = (ImageView) findViewById(R.id.dfilescanactivity_back);
        listView = (ListView) findViewById(R.id.filescanactivity_listview);

        backImageView.setOnClickListener(this);
    }

    /**
     * 加载数据
     * */
    private void initData(){
        // Every early exit below dismisses this dialog; the scan path leaves that to mHandler.
        showProgressDialog("正在扫描文件中...",false);

        if (!isSdCardExist()){
            dismissProgressDialog();
            showToast("SdCard不存在");
            return ;
        }

        String path = Constant.binFilePath;

        // listFiles returns null when the path is not a readable directory; that case takes the
        // same branch as an empty folder.
        final File [] files =  new File(path).listFiles();
        if (null != files && 0 < files.length){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < files.length; i ++) {
                        try {
                            File file = files[i];
                            // Example: for the entries a.bin, notes.txt and a folder named sub,
                            // only a.bin is added.
                            if (null != file && !file.isDirectory() && !TextUtils.isEmpty(file.getName()) && file.getName().endsWith(SuffixString)){//去掉文件夹,后缀判断
                                FileScanBean fileScanBean = new FileScanBean();
                                fileScanBean.setFileName(file.getName());
                                fileScanBean.setFilePath(file.getAbsolutePath());
                                fileScanBeanList.add(fileScanBean);
                            }
                        }catch (Exception e){
                        }

                        // Fires at the last index whether or not that entry matched, so the list
                        // is complete when mHandler reads it; with the entries a.bin and
                        // notes.txt, the message goes out at i == 1.
                        if (i == files.length - 1){
                            mHandler.sendEmptyMessage(1);
                        }
                    }
                }
            }).start();
        }else {
            dismissProgressDialog();
            showToast("无文件");
        }
    }

    /**
     * 判断 SdCard 是否存在 [当没有外挂 SD 卡时，内置 ROM 也被识别为 存在sd卡]
     */
    public static boolean isSdCardExist() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        return sdCardExist;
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
        // Matches the register in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(FileScanActivity.this).unregisterReceiver(myCloseScreenBroadcastReceiver);
    }

    /**
     * 广播接收
     * */
    private final BroadcastReceiver myCloseScreenBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Constant.moveTaskToBack_action.equals(action)){ //收到退到后台的广播时,打开MainActivity
                startActivity(new Intent(FileScanActivity.this,MainActivity.class)
                        .putExtra("myCloseScreenBroadcastReceiver","myCloseScreenBroadcastReceiver"));
            }
        }
    };
    /**
     * Builds a filter holding only the action that myCloseScreenBroadcastReceiver checks.
     */
    private IntentFilter makeCloseScreenIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.moveTaskToBack_action);
        return intentFilter;
    }
}
