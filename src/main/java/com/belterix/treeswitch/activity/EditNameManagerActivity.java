/*
 * Lets the user rename one device record passed in as the "nameManagerBean" parcelable extra,
 * showing its address, current name and a signal-strength bar before the edit. The save click
 * checks the text, shows a progress dialog and writes to SQLite on a worker thread. That thread
 * posts message 1 carrying the write result to mHandler, which closes the dialog and reports
 * success or failure on the main thread. The stored device_grade_type decides the path: grade 3
 * records have no address and are updated by id, while other grades are keyed by device address. A
 * local broadcast receiver, registered in onCreate and removed in onDestroy, reopens MainActivity
 * when a move-to-background action arrives.
 */
package com.belterix.treeswitch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterix.treeswitch.bean.NameManagerBean;
import com.belterix.treeswitch.database.DeviceNameManagerDriver;
import com.belterix.treeswitch.database.HsBleTeamDriver;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.fragment.RemoteControlFragment;
import com.belterix.treeswitch.util.AppManager;
import com.belterix.treeswitch.util.BitmapUtil;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.belterix.treeswitch.util.Util;
import com.belterix.treeswitch.util.YMUtil;

/**
 * 修改设备名称
 * */
public class EditNameManagerActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backImageView,saveImageView;//返回,保存
    private ImageView bgImageView ;
    /**
     * These are the five bar icons; initData hides bars from the fifth downward as the signal
     * value rises.
     */
    private ImageView signal_1_ImageView ;
    private ImageView signal_2_ImageView ;
    private ImageView signal_3_ImageView ;
    private ImageView signal_4_ImageView ;
    private ImageView signal_5_ImageView ;
    private EditText newNameEditText ;

    /**
     * Holds the record being edited, read once in initData; it is null when the extra is absent,
     * in which case save is refused.
     */
    private NameManagerBean nameManagerBean ;
    /**
     * Runs on the main thread and handles only what == 1 from the save thread; obj is the int
     * result, where -1 means failure and any other value counts as success.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                dismissProgressDialog();
                if (-1 == (int) msg.obj){
                    showToast("修改失败");
                }else {
                    // Grade 3 records have no address, so only other grades push the trimmed new
                    // name to RemoteControlFragment, keyed by the device address, before the
                    // screen closes.
                    if (LocalDataUtil.getIntValue(EditNameManagerActivity.this,LocalDataUtil.device_grade_type,-1) != 3){
                        RemoteControlFragment.getInstance().setNewName(nameManagerBean.getDeviceAddress(),newNameEditText.getText().toString().trim());
                    }
                    showToast("修改成功");
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editnamemanageractivity);
        AppManager.getAppManager().addActivity(this);


        // initView must run first because initData writes into the signal image views that
        // initView looks up.
        initView();
        initData();
        // Paired with the unregister in onDestroy; both calls use the same receiver instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver,makeGattUpdateIntentFilter());
    }

    /**
     * 加载view
     * */
    private void initView(){
        bgImageView = (ImageView) findViewById(R.id.editnamemanageractivity_bg_ImageView);
        signal_1_ImageView = (ImageView) findViewById(R.id.editnamemanageractivity_signal_1_ImageView);
        signal_2_ImageView = (ImageView) findViewById(R.id.editnamemanageractivity_signal_2_ImageView);
        signal_3_ImageView = (ImageView) findViewById(R.id.editnamemanageractivity_signal_3_ImageView);
        signal_4_ImageView = (ImageView) findViewById(R.id.editnamemanageractivity_signal_4_ImageView);
        signal_5_ImageView = (ImageView) findViewById(R.id.editnamemanageractivity_signal_5_ImageView);

        backImageView = (ImageView) findViewById(R.id.editnamemanageractivity_back);
        saveImageView = (ImageView) findViewById(R.id.editnamemanageractivity_save);
        newNameEditText = (EditText) findViewById(R.id.editnamemanageractivity_newnameeditview);

        backImageView.setOnClickListener(this);
        saveImageView.setOnClickListener(this);
    }

    /**
     * 加载数据
     * */
    private void initData(){
        // Fills the header from the bean; if the extra is missing, the header stays as laid out
        // and only the background is set.
        nameManagerBean = getIntent().getParcelableExtra("nameManagerBean");
        if (null != nameManagerBean){
            //等级为3时没有地址,只有名字
            if (LocalDataUtil.getIntValue(this,LocalDataUtil.device_grade_type,-1) == 3){
                findViewById(R.id.editnamemanageractivity_IDLinearLayout).setVisibility(View.GONE);
            }else {
                ((TextView)findViewById(R.id.editnamemanageractivity_IDTextView)).setText(nameManagerBean.getDeviceAddress());
            }

            String newdeviceName = nameManagerBean.getNewdeviceName();
            if (TextUtils.isEmpty(newdeviceName)){
                ((TextView) findViewById(R.id.editnamemanageractivity_nownameTextView)).setText(nameManagerBean.getDeviceName());//如果新名字为空,那么显示蓝牙的名字
            }else {
                ((TextView) findViewById(R.id.editnamemanageractivity_nownameTextView)).setText(newdeviceName);
            }

            // Made visible first so the branches below only need to hide it in the no-signal case.
            findViewById(R.id.editnamemanageractivity_signalLinearLayout).setVisibility(View.VISIBLE);

            // -100000 marks a missing reading. Otherwise lower values show more bars: 35 gives
            // five, 45 gives four, 55 three, 65 two, and 70 or more gives one; any other negative
            // value also lands in the five-bar branch.
            if (-100000 == nameManagerBean.getSignal()){//没有信号值时隐藏信号栏

                findViewById(R.id.editnamemanageractivity_signalLinearLayout).setVisibility(View.GONE);
            }else if (nameManagerBean.getSignal() < 40){
                signal_1_ImageView.setVisibility(View.VISIBLE);
                signal_2_ImageView.setVisibility(View.VISIBLE);
                signal_3_ImageView.setVisibility(View.VISIBLE);
                signal_4_ImageView.setVisibility(View.VISIBLE);
                signal_5_ImageView.setVisibility(View.VISIBLE);
            }else if (nameManagerBean.getSignal() < 50){
                signal_1_ImageView.setVisibility(View.VISIBLE);
                signal_2_ImageView.setVisibility(View.VISIBLE);
                signal_3_ImageView.setVisibility(View.VISIBLE);
                signal_4_ImageView.setVisibility(View.VISIBLE);
                signal_5_ImageView.setVisibility(View.GONE);
            }else if (nameManagerBean.getSignal() < 60){
                signal_1_ImageView.setVisibility(View.VISIBLE);
                signal_2_ImageView.setVisibility(View.VISIBLE);
                signal_3_ImageView.setVisibility(View.VISIBLE);
                signal_4_ImageView.setVisibility(View.GONE);
                signal_5_ImageView.setVisibility(View.GONE);
            }else if (nameManagerBean.getSignal() < 70){
                signal_1_ImageView.setVisibility(View.VISIBLE);
                signal_2_ImageView.setVisibility(View.VISIBLE);
                signal_3_ImageView.setVisibility(View.GONE);
                signal_4_ImageView.setVisibility(View.GONE);
                signal_5_ImageView.setVisibility(View.GONE);
            }else {
                signal_1_ImageView.setVisibility(View.VISIBLE);
                signal_2_ImageView.setVisibility(View.GONE);
                signal_3_ImageView.setVisibility(View.GONE);
                signal_4_ImageView.setVisibility(View.GONE);
                signal_5_ImageView.setVisibility(View.GONE);
            }
        }

        // Set whether or not the bean exists; the decoding is done by BitmapUtil with the
        // arguments shown.
        bgImageView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(),R.mipmap.image_19, 2, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void onResume() {
        YMUtil.MobclickAgent_onResume(this);
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        YMUtil.MobclickAgent_onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate; without it the receiver would keep a reference to this
        // finished activity and could still start MainActivity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);//注销广播
    }

    /**
     * view点击事件
     * */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.editnamemanageractivity_back:
                finish();
                break;
            case R.id.editnamemanageractivity_save:
                // The raw, untrimmed text is both checked and saved; only the success path in
                // mHandler trims it for RemoteControlFragment.
                final String newName = newNameEditText.getText().toString();
                if (TextUtils.isEmpty(newName)){
                    showToast("请输入新名称");
                }else {
                    // Guards the worker thread, which dereferences nameManagerBean for its id or
                    // address.
                    if (null == nameManagerBean){
                        showToast("数据出错");
                        return ;
                    }
                    // The dialog stays up until mHandler receives the result message and dismisses
                    // it.
                    showProgressDialog("保存中...", false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Database work runs off the main thread; a fresh helper and writable
                            // handle are opened for each save and closed before the result is
                            // posted.
                            MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(EditNameManagerActivity.this);
                            SQLiteDatabase db = myDatabaseHelper.getWritableDatabase();
                            // Every branch below overwrites this value; the handler treats a
                            // result of -1 as failure.
                            int i = -1 ;
                            if (LocalDataUtil.getIntValue(EditNameManagerActivity.this,LocalDataUtil.device_grade_type,-1) == 3){
                                i = HsBleTeamDriver.update(db,nameManagerBean.get_id(),newName);//按id更新名字
                            }else {
                                // Acts as an upsert by address. An existing row keeps its id and
                                // add time and gets the current Util.getTime() as its second time
                                // value, while a new row gets the same Util.getTime() value for
                                // both times.
                                NameManagerBean bean = DeviceNameManagerDriver.find(db,nameManagerBean.getDeviceAddress());
                                if (null != bean){
                                    i = DeviceNameManagerDriver.update(db,bean.getDeviceAddress(),newName,bean.getAddTime(),Util.getTime(),bean.get_id()+"");
                                }else {
                                    String time = Util.getTime();
                                    i = DeviceNameManagerDriver.add(db,nameManagerBean.getDeviceAddress(), newName,time,time) ;//保存到数据库
                                }
                            }
                            db.close();
                            Message message = new Message();
                            message.what = 1;
                            message.obj = i ;
                            // Hands the result back to the main thread, where mHandler dismisses
                            // the dialog and either shows the failure toast or finishes the
                            // activity.
                            mHandler.sendMessage(message);
                        }
                    }).start();
                }
                break ;
        }
    }

    /**
     * 广播接收
     * */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constant.moveTaskToBack_action.equals(action)){ //收到退到后台的广播时,打开MainActivity
                startActivity(new Intent(EditNameManagerActivity.this,MainActivity.class)
                        .putExtra("myCloseScreenBroadcastReceiver","myCloseScreenBroadcastReceiver"));
            }
        }
    };

    /**
     * 接收的消息
     * */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Static builder of a filter holding only the move-to-background action that
        // mGattUpdateReceiver checks.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.moveTaskToBack_action);
        return intentFilter;
    }
}
