/*
 * Runs a firmware upgrade of a connected BLE device over the GATT connection held by a bound
 * BluetoothLeService. The user picks a .bin file through FileScanActivity, and onActivityResult
 * loads it into ReceiveDataDeal. The update button writes a header to the identify characteristic.
 * The device answers with a notification on that characteristic; if the chosen file name fits the
 * reported identity, an OadTask thread pushes blocks through programBlock on the update
 * characteristic. Two-byte notifications on the update characteristic ask for single packets,
 * which send_data answers. The volatile mProgramming flag is shared by the UI thread, the
 * broadcast receiver and the worker thread, and it both starts and stops the transfer.
 */
package com.belterix.treeswitch.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.treeswitch.bean.FileScanBean;
import com.belterix.treeswitch.bean.ReceiveDataDeal;
import com.belterix.treeswitch.service.BluetoothLeService;
import com.belterix.treeswitch.util.AppManager;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.GattAttributes;
import com.belterix.treeswitch.util.YMUtil;

import java.util.UUID;

@SuppressWarnings({"deprecation"})
public class UpdateBLEActivity extends BaseActivity implements View.OnClickListener {
    private TextView fileContentTextView, noticeTextView, currentStatusTextView;
    private Button fileReadButton,connectButton,updateButton;
    // Request code for the file picker; onActivityResult ignores results that carry any other
    // code.
    private static final int REQUEST_EX = 1;
    private ProgressBar progressBar_updata;
    // The service's existing GATT connection, not opened here; it is used for the descriptor
    // write, the header write in send_msg and the packet writes in send_data.
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice device;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothGattCharacteristic RXChar = null;

    // Holds the loaded file and its packets; it is null until a readable, non-empty .bin file is
    // chosen, and it is set back to null when a file is rejected.
    private ReceiveDataDeal receiveDataDeal;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.updatebleactivity);

        AppManager.getAppManager().addActivity(this);
        // Keeps the screen on while this screen is shown, since the status text estimates a
        // transfer of about 120 seconds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Views are looked up before initData registers the receiver and binds the service,
        // because the receiver's handlers write to these views.
        initView();
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        YMUtil.MobclickAgent_onResume(UpdateBLEActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YMUtil.MobclickAgent_onPause(UpdateBLEActivity.this);
    }

    private void initView() {

        fileContentTextView = (TextView) findViewById(R.id.textView_read_updata);
        noticeTextView = (TextView) findViewById(R.id.TextView_action_updata);
        currentStatusTextView = (TextView) findViewById(R.id.TextView_action_receive);
        fileReadButton = (Button) findViewById(R.id.Button_readfile);
        connectButton = (Button) findViewById(R.id.Button_Reconnect_action);
        updateButton = (Button) findViewById(R.id.Button_updata_action);
        progressBar_updata = (ProgressBar) findViewById(R.id.progressBar_updata);

        fileReadButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

    }


    private void initData() {

        // The receiver is registered before binding, so broadcasts sent after the service connects
        // are not missed.
        setBroadcastReceiver();

        Intent gattServiceIntent = new Intent(UpdateBLEActivity.this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; the characteristic lookup starts only in
        // onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }



    /**
     * UUID_SERVICE -> service
     * UUID_IDENTIFY -> identifyCharacteristic
     * UUID_UPDATA -> updateCharacteristic
     *
     */
    public static final String UUID_SERVICE = GattAttributes.UPDATE_SERVICE_UUID;


    // The receiver compares the service's "uuid" extra with this string using equals, so both must
    // use the same case and format.
    public static final String UUID_IDENTIFY = "f000ffc1-0451-4000-b000-000000000000";

    public static final String UUID_UPDATA = GattAttributes.UPDATE_CHARACTER_UUID;

    // The standard Client Characteristic Configuration descriptor (0x2902), written to turn on
    // notifications from the identify characteristic.
    public static final String UUID_CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    // Both characteristics are set only by getBluetoothGattAndSetCharacteristic; send_msg and
    // programBlock check them for null before writing.
    public BluetoothGattCharacteristic identifyCharacteristic = null;
    public BluetoothGattCharacteristic updateCharacteristic = null;

    //连接ble模块
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The local binder gives direct access to the service object in the same process. If
            // initialize() fails, the screen closes, because no update can run.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Toast.makeText(UpdateBLEActivity.this, "初始化蓝牙失败!", Toast.LENGTH_LONG).show();
                finish();
            } else {
                getBluetoothGattAndSetCharacteristic();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes every later null check on the service close the screen
            // instead of calling into it.
            mBluetoothLeService = null;
            Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
            finish();
        }
    };

    // Looks up the update service and both characteristics on the service's existing GATT
    // connection. Any missing piece finishes the activity, so code that runs after the descriptor
    // write can rely on identifyCharacteristic and updateCharacteristic being set.
    private void getBluetoothGattAndSetCharacteristic() {
        if(mBluetoothLeService != null)
        {
            mBluetoothGatt = mBluetoothLeService.getBluetoothGatt();
            UUID s_UUID = UUID.fromString(UUID_SERVICE);
            UUID i_UUID = UUID.fromString(UUID_IDENTIFY);
            UUID u_UUID = UUID.fromString(UUID_UPDATA);
            if (mBluetoothGatt == null)
            {
                showToast("获取蓝牙服务出错，请重试");
                finish();
                return;
            }

            BluetoothGattService service = mBluetoothGatt.getService(s_UUID);

            if (service == null)
            {
                showToast("获取蓝牙服务出错，请重试");
                finish();
                return;
            }

            identifyCharacteristic = service.getCharacteristic(i_UUID);
            if (identifyCharacteristic == null)
            {
                showToast("获取蓝牙服务出错，请重试");
                finish();
                return;
            }

            updateCharacteristic = service.getCharacteristic(u_UUID);
            if (updateCharacteristic == null)
            {
                showToast("获取蓝牙服务出错，请重试");
                finish();
                return;
            }

            // Enabling notifications locally only lets this side deliver them. The descriptor
            // write below asks the device to send them, and the identify reply depends on both
            // steps.
            mBluetoothGatt.setCharacteristicNotification(identifyCharacteristic,true);
            BluetoothGattDescriptor descriptor = identifyCharacteristic.getDescriptor(UUID
                    .fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // The write is asynchronous, so its outcome arrives later through the GATT callback,
            // not as a return value here.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
        else
        {
            Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Button_readfile:
                // A missing service or a dropped connection closes the screen rather than opening
                // the file picker.
                if(mBluetoothLeService == null)
                {
                    Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                if (!mBluetoothLeService.isConnected()) {
                    Toast.makeText(getApplicationContext(), "请连接设备", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // Choosing a new file is refused while a transfer runs, because programBlock reads
                // receiveDataDeal on the worker thread.
                if(mProgramming){
                    Toast.makeText(getApplicationContext(), "正在升级中...", Toast.LENGTH_SHORT).show();
                    return;
                }
                read();
                break;

            case R.id.Button_updata_action:
                if(mBluetoothLeService == null || !mBluetoothLeService.isConnected()){
                    Toast.makeText(getApplicationContext(), "请连接设备", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // fileReady only becomes true after a .bin file is loaded in onActivityResult.
                if(!fileReady){
                    Toast.makeText(getApplicationContext(), "请选择文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(mProgramming){
                    Toast.makeText(getApplicationContext(), "正在升级中...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This only sends the header. Blocks start moving once the device's identify
                // notification comes back to the receiver.
                send_msg();

                break;
        }
    }

    // 广播
    @SuppressLint("NewApi")
    private void setBroadcastReceiver() {
        // The filter covers the service's GATT events, bond changes and the move-to-back action.
        // All of it is delivered through LocalBroadcastManager.
        IntentFilter intentFilter = new IntentFilter(
                BluetoothLeService.ACTION_READ_DESCRIPTOR_OVER);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(Constant.moveTaskToBack_action);
        bluetoothReceiver = new BroadcastReceiver() {
            @SuppressLint("NewApi")
            @Override
            public void onReceive(Context context, Intent intent) {
                byte[] data;
                String str;
                String msg;
                String action = intent.getAction();
                // For ACTION_DATA_AVAILABLE, both the "uuid" and "value" extras are dereferenced
                // without null checks, so the service must always send them.
                String uuid = intent.getStringExtra("uuid");
                byte[] value = intent.getByteArrayExtra("value");


                // 接收到广播，处理数据
                if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                    if (uuid.equals(UUID_IDENTIFY)) {
                        data = value;
                        str = "返回身份数：";
                        // Each byte is shown as two lowercase hex digits; for example, bytes 0x05
                        // and 0xA0 are shown as " 05 a0".
                        for (int i = 0; i < data.length; i++) {
                            String s = Integer.toHexString(0xff & data[i]);
                            if (s.length() == 1) {
                                s = "0" + s;
                            }
                            str = str + " " + s;
                        }
                        currentStatusTextView.setText(str);
                        msg = str;
                        // The first two bytes are read as a little-endian 16-bit number and
                        // reduced mod 2. Since 256 is even, only the low bit of data[0] counts:
                        // 0x03, 0x01 gives 3 + 256 = 259, and 259 % 2 = 1. The reply must carry at
                        // least two bytes.
                        int identify = ((data[0] & 0xff) + (data[1] & 0xff) * 256) % 2;
                        // Identity 1 refuses file names that end in "b.bin", compared in lower
                        // case. Identity 0 refuses names that end in "a.bin". Any other accepted
                        // file starts the transfer.
                        if(identify == 1){
                            if(receiveDataDeal!= null) {

                                if(receiveDataDeal.getFileName().toLowerCase().endsWith("b.bin")){
                                    msg = "选择文件错误!";
                                    fileReady = false;
                                    showDialog("当前设备为程序, 请选择正确的bin文件!");
                                }else {
                                    // The flag is set before the thread starts so OadTask's while
                                    // loop does not exit at once. reset() rewinds iBlocks to 0 and
                                    // takes nBlocks from the loaded file.
                                    mProgramming = true;
                                    mProgInfo.reset();
                                    new Thread(new OadTask()).start();
                                    msg = "升级工作准备完成，\n请确保手机电量超过两格\n或者已连接至电源\n待设备重启后\n重新连接完成升级！";
                                }

                            }else {
                                msg = "选择文件错误!";
                                fileReady = false;
                            }
                        }else if(identify == 0){
                            if(receiveDataDeal!= null) {
                                if(receiveDataDeal.getFileName().toLowerCase().endsWith("a.bin")){
                                    msg = "选择文件错误!";
                                    fileReady = false;
                                    showDialog("当前设备为程序, 请选择正确的bin文件!");
                                }else {
                                mProgramming = true;
                                mProgInfo.reset();
                                new Thread(new OadTask()).start();
                                msg = "当前正在升级，\n大约需要2分钟左右的时间，\n请勿关闭程序或锁定手机！\n请勿以任何形式覆盖当前界面！";
                                }
                            }else {
                                msg = "选择文件错误!";
                                fileReady = false;
                            }
                        }
                        noticeTextView.setText(msg);
                    }
                    // A two-byte notification is a packet request, read little-endian: 0x0A, 0x01
                    // asks for packet 10 + 256 = 266. Replies of any other length are ignored.
                    if (uuid.equals(UUID_UPDATA)) {
                        if(value.length == 2){
                            int package_num = (value[0] & 0xff) + (value[1] & 0xff) * 256;
                            send_data(package_num);
                            noticeTextView.setText("索取包:" + package_num);
                        }


                    }

                }
                if (BluetoothLeService.ACTION_READ_DESCRIPTOR_OVER.equals(action)) {
                    // This action reuses the "value" extra as an int status; -1 means the extra
                    // was absent.
                    int status = intent.getIntExtra("value", -1);

                    if (status == BluetoothGatt.GATT_SUCCESS) { // 成功

                        read_name_flag = true;
                    }
                    return;
                }
                // Returns after each handled action, so later branches are not tested.
                if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    connectButton.setText("链接成功");
                    return;
                }
                if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                    return;
                }
                // On disconnect, the service side is closed as well and the button offers a
                // reconnect. There is no return here, but the later checks do not match this
                // action.
                if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    if(mBluetoothLeService == null)
                    {
                        Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    mBluetoothLeService.disconnect();
                    connectButton.setText("重新连接");
                    Toast.makeText(getApplicationContext(), "已断开连接",
                            Toast.LENGTH_SHORT).show();
                }
                // Once the device is bonded, the connection is dropped. While bonding is in
                // progress, only bind_flag is set.
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                        if(mBluetoothLeService == null)
                        {
                            Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        mBluetoothLeService.disconnect();
                    } else if (BluetoothDevice.BOND_BONDING == device.getBondState()) {

                        bind_flag = true;
                        System.out.println("正在配对");
                    }
                    return;
                }
                if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {

                    String reason = intent.getStringExtra("reason");
                    if (TextUtils.equals(reason, "homekey")) {
                        //表示按了home键,程序到了后台
                        startActivity(new Intent(UpdateBLEActivity.this, MainActivity.class).putExtra("myCloseScreenBroadcastReceiver", "myCloseScreenBroadcastReceiver"));
                        Toast.makeText(UpdateBLEActivity.this, "dodo易控切换至后台", Toast.LENGTH_LONG).show();
                    } else if (TextUtils.equals(reason, "recentapps")) {
                        //表示长按home键,显示最近使用的程序列表
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    startActivity(new Intent(UpdateBLEActivity.this, MainActivity.class).putExtra("myCloseScreenBroadcastReceiver", "myCloseScreenBroadcastReceiver"));
                }
            }
        };
        // Local registration only receives broadcasts sent inside this app's process. Both
        // receivers are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothReceiver,intentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(myCloseScreenBroadcastReceiver, makeCloseScreenIntentFilter());
    }

    //发送指定序号的数据包
    private void send_data(int n) {
        // Answers a device request for packet n with a direct GATT write, without waiting for the
        // service to go idle. Because the progress bar's maximum is the packet count, n maps
        // straight to progress.
        byte[] package_data = receiveDataDeal.getSend_package(n);
        currentStatusTextView.setText("开始更新固件" + n );
        progressBar_updata.setProgress(n);
        updateCharacteristic.setValue(package_data);
        mBluetoothGatt.writeCharacteristic(updateCharacteristic);

    }
    // 执行下载程序

    private ProgInfo mProgInfo = new ProgInfo();

    // Volatile because OadTask reads it in its loop while the receiver, programBlock, the handler
    // and onDestroy write it from other threads.
    private volatile boolean mProgramming = false;

    // These strings carry status text from the worker thread to updateStatusHandler's case 0,
    // which applies them to the views.
    String sta_Msg = new String();
    String sta_Msg2 = new String();

    // Runs on the OadTask thread. It sends block iBlocks, and once iBlocks reaches nBlocks it
    // posts message 1 to finish. Status text goes through updateStatusHandler so those views are
    // updated on the main thread.
    private void programBlock() {
        if (!mProgramming)
            return;
        if (mProgInfo.iBlocks < mProgInfo.nBlocks) {

            mProgramming = true;

            byte[] tmpBuf = receiveDataDeal.getSend_package(mProgInfo.iBlocks);
            // The estimate uses integer math: with nBlocks 400 and iBlocks 100, 100*120/400 = 30,
            // so 120 - 30 = 90 seconds remain.
            sta_Msg = "升级固件中，当前固件包："+mProgInfo.iBlocks + "\n距升级完成大约还需时间：" + (120 - mProgInfo.iBlocks*120/mProgInfo.nBlocks) +"秒";
            sta_Msg2 = "升级中";
            updateStatusHandler.sendEmptyMessage(0);
            progressBar_updata.setProgress(mProgInfo.iBlocks);


            if(mBluetoothLeService == null)
            {
                Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if(updateCharacteristic == null)
            {
                Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // iBlocks advances only after the service accepts the write, so a refused block is
            // never skipped. Instead, the transfer stops and shows the error dialog.
            if (mBluetoothLeService.writeCharacteristic(updateCharacteristic, tmpBuf)) {
                mProgInfo.iBlocks++;

                if(mBluetoothLeService == null)
                {
                    Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // Waits for the service to go idle before the next block. If it is not idle within
                // waitIdle(400), programming stops with an error dialog, shown on the main thread,
                // that closes the screen.
                if (!mBluetoothLeService.waitIdle(400)) {
                    mProgramming = false;
                    runOnUiThread(() -> showMProgrammingDialog("文件写入错误,请重试"));
                }
            } else {

                mProgramming = false;
                runOnUiThread(() -> showMProgrammingDialog("文件写入错误,请重试"));

            }
        } else {

            // Cleared here, so the burst posts the success message only once.
            mProgramming = false;
            updateStatusHandler.sendEmptyMessage(1);
        }
    }

    /**
     * OAD Programming Info
     */
    private class ProgInfo {
        int iBlocks = 0; // program block number
        int nBlocks = 0; // total number of blocks to program


        void reset() {
            iBlocks = 0;
            // The packet count from the file is cast to short and then stored as an int.
            nBlocks = (short) receiveDataDeal.getSend_packageNum();  // number of OAD blocks
        }

    }

    // Repeats a cycle of sleeping SEND_INTERVAL ms and then sending up to BLOCKS_PER_CONNECTION
    // blocks, until mProgramming is cleared. At 4 blocks per cycle of at least 30 ms, 400 blocks
    // need at least 100 cycles, or about 3 seconds, before any idle waits are added.
    private class OadTask implements Runnable {
        public void run() {
            try {

                while (mProgramming) {
                    try {
                        Thread.sleep(SEND_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // mProgramming is checked before every block, so a failure or the final block
                    // ends the burst early. The non-short-circuit & still evaluates both sides.
                    for (int i = 0; (i < BLOCKS_PER_CONNECTION) & mProgramming; i++) {
                        programBlock();

                    }
                }
            }catch (Exception e)
            {
                // Any exception from the loop (a dialog or toast made on this thread after a
                // failed write) is reported on the main thread as a failed write.
                runOnUiThread(() -> showMProgrammingDialog("文件写入错误,请重试"));
            }
        }
    }

    // The pause in milliseconds between bursts of blocks in OadTask.
    private static final int SEND_INTERVAL = 30; // ms
    private static final int BLOCKS_PER_CONNECTION = 4;  // number of OAD image blocks to send per connection interval

  //发送文件信息：文件编号、文件长度、UUID
    private void send_msg() {
        int n;
        byte[] data = new byte[16];
        String str = "开始通信：";
        data[0] = (byte) (receiveDataDeal.getFilenum() % 256);
        data[1] = (byte) (receiveDataDeal.getFilenum() / 256);
        data[2] = (byte) (receiveDataDeal.getFilesize() / 4 % 256);
        data[3] = (byte) (receiveDataDeal.getFilesize() / 4 / 256);
        data[4] = (byte) (receiveDataDeal.getUUID() % 256);
        data[5] = (byte) (receiveDataDeal.getUUID() / 256);
        for (n = 0; n < data.length; ++n) {
            String s = Integer.toHexString(0xff & data[n]);
            if (s.length() == 1) {
                s = "0" + s;
            }
            str = str + " " + s;
        }
        str = str + "\n";
        // The hex dump appears only briefly; once the write is issued below, it is replaced by the
        // instructions.
        noticeTextView.setText(str);

        if (identifyCharacteristic != null) {
            identifyCharacteristic.setValue(data);
            if (mBluetoothGatt != null) {
                // The device answers this write with a notification on the identify
                // characteristic, and the receiver then decides whether to start OadTask.
                mBluetoothGatt.writeCharacteristic(identifyCharacteristic);
                noticeTextView.setText("升级工作准备完成，\n请确保手机电量超过两格\n或者已连接至电源\n待设备重启后\n重新连接完成升级！");
                currentStatusTextView.setText("等待连接");

            } else {
                Toast.makeText(UpdateBLEActivity.this, "设备断开连接,请重新连接设备后重试", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            Toast.makeText(UpdateBLEActivity.this, "设备断开连接,请重新连接设备后重试", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Clearing the flag first lets a running OadTask end its loop. Exceptions from unbinding
        // or unregistering are swallowed, so super.onDestroy always runs.
        try {
            // Stops a transfer that is still running.
            mProgramming = false;
            unbindService(mServiceConnection);
            exit_activity = true;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myCloseScreenBroadcastReceiver);
        } catch (Exception localException) {
        }
        super.onDestroy();
    }

    // Bound to the thread that creates the activity, so the worker thread uses it to update views.
    // Message 0 applies progress text, 1 reports success, and 2 closes the screen.
    private Handler updateStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateButton.setText(sta_Msg2);
                    currentStatusTextView.setText(sta_Msg);
                    break;
                case 1:
                    Toast.makeText(UpdateBLEActivity.this, "固件升级成功", Toast.LENGTH_LONG).show();
                    // programBlock has cleared mProgramming already, which ends OadTask's loop.
                    mProgramming = false;
                    sta_Msg = "固件升级成功，请重新连接设备使用！";
                    sta_Msg2 = "升级完成";
                    updateButton.setText(sta_Msg2);
                    currentStatusTextView.setText(sta_Msg);
                    // Closing waits one second so the success text stays visible before the screen
                    // finishes.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                    break;
                case 2:
                    finish();
                    break;
            }
        }
    };

    // 广播
    private BroadcastReceiver bluetoothReceiver = null;

    String device_Name = null;
    private boolean read_name_flag = false;

    private boolean bind_flag = false;

    private boolean exit_activity = false;

    // On any message, this disconnects the service, shows a failure toast and closes the screen.
    // It assumes mBluetoothLeService is still set.
    private Handler connect_fail_handl = new Handler() {
        public void handleMessage(Message msg) {
            mBluetoothLeService.disconnect();
            Toast.makeText(getApplicationContext(), "连接失败", Toast.LENGTH_SHORT)
                    .show();
            finish();
        }

    };
    private ProgressDialog pd;

    // Replaces the progress dialog's text with the "msg" string from the message bundle. pd must
    // already exist when a message arrives.
    private Handler reflashDialogMessage = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bdl = msg.getData();

            // 更新显示请求的进度
            pd.setMessage(bdl.getString("msg"));

        }
    };

    // Set only after a .bin file has loaded with at least one packet, and cleared whenever a file
    // is rejected. The update button checks it.
    private boolean fileReady = false;

    private void read() {
        Intent it = new Intent(UpdateBLEActivity.this, FileScanActivity.class);
        // The picked file comes back in onActivityResult under REQUEST_EX.
        startActivityForResult(it, REQUEST_EX);
    }

    //处理文件选择页面返回的文件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The connection checks run before the result is examined, so any result that arrives
        // while disconnected, even a cancelled pick, closes the screen.
        if(mBluetoothLeService == null)
        {
            Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!mBluetoothLeService.isConnected()) {

            Toast.makeText(getApplicationContext(), "已断开连接", Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }
        // Only result code 2 from the picker, under this request code and with data attached,
        // counts as a chosen file.
        if ((resultCode != 2) || (requestCode != REQUEST_EX) || (data == null)) {
            return;
        }

        FileScanBean fileBean = (FileScanBean) data.getSerializableExtra("fileScanBean");
        String tempFilePath = "";
        // A missing bean or a null path becomes an empty path, which then fails the .bin test
        // below.
        if(fileBean != null){

            String path = fileBean.getFilePath();
            tempFilePath = path == null ? "" : path;
        }

        // endsWith is case-sensitive, so a name ending in ".BIN" is reported as not a bin file.
        if (tempFilePath.endsWith(".bin")) {
            fileReady = true;
            receiveDataDeal = new ReceiveDataDeal(tempFilePath);
            // A file that could not be read, or an empty one, has no packets and is not offered
            // for the upgrade.
            if (receiveDataDeal.getSend_data() == null || receiveDataDeal.getSend_packageNum() == 0) {
                fileReady = false;
                receiveDataDeal = null;
                Toast.makeText(UpdateBLEActivity.this, "读取文件内容出错", Toast.LENGTH_SHORT).show();
                return;
            }
            fileContentTextView.setText("文件名称：" + receiveDataDeal.getFileName() + "\n"
                    + "文件大小：" + String.valueOf(receiveDataDeal.getFilesize()) + "\n"
                    + "分包总计：" + String.valueOf(receiveDataDeal.getSend_packageNum()) + "\n"
            );
            // Progress is counted in packets, matching the values that send_data and programBlock
            // set.
            progressBar_updata.setMax(receiveDataDeal.getSend_packageNum());
            fileReady = true;
            Toast.makeText(UpdateBLEActivity.this, "准备完成", Toast.LENGTH_SHORT).show();
        } else {
            fileReady = false;
            Toast.makeText(UpdateBLEActivity.this, "你选择的文件不是bin文件", Toast.LENGTH_SHORT).show();

        }
    }

    private void showDialog(String msg){
        // Non-cancelable, so the user must either pick again or abandon the upgrade. Picking again
        // clears the loaded file and reruns the file-button path, including its connection checks.
        AlertDialog.Builder bd = new AlertDialog.Builder(this);
        bd.setTitle("提示");
        bd.setMessage(msg);
        bd.setPositiveButton("重新选择", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                fileReady = false;
                receiveDataDeal = null;
                fileContentTextView.setText("文件显示内容");
                UpdateBLEActivity.this.onClick(fileReadButton);
            }
        });
        bd.setNegativeButton("取消升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        bd.setCancelable(false);
        AlertDialog dlg = bd.create();
        dlg.show();
    }
    private void showMProgrammingDialog(String msg){
        // Non-cancelable, with a single button that closes the screen. Every write failure in
        // programBlock and OadTask ends here.
        AlertDialog.Builder bd = new AlertDialog.Builder(this);
        bd.setTitle("提示");
        bd.setMessage(msg);
        bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        bd.setCancelable(false);
        AlertDialog dlg = bd.create();
        dlg.show();
    }

    //切换至后台监听开始
    private final BroadcastReceiver myCloseScreenBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Constant.moveTaskToBack_action.equals(action)){
                startActivity(new Intent(UpdateBLEActivity.this, MainActivity.class).putExtra("myCloseScreenBroadcastReceiver", "myCloseScreenBroadcastReceiver"));
            }
        }
    };

    // Matches only Constant.moveTaskToBack_action; it is used for the close-screen receiver
    // registered in setBroadcastReceiver.
    private IntentFilter makeCloseScreenIntentFilter() {
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction(Constant.moveTaskToBack_action);
        return myFilter;
    }
    //切换至后台监听结束
}
