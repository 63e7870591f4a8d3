/*
 * Lists nearby BLE devices, or, when the stored device_grade_type is 3, a list of HsBleTeam
 * records kept in SQLite, and hands the chosen entry to MainActivity. In scan mode, onResume runs
 * a chain of checks: BLE support, runtime permissions, Bluetooth on and location on. Only after
 * all pass does it start a BleManager scan. The scan callbacks filter devices by name and MAC into
 * bleDevices; a worker thread looks up each new device's stored nickname and then signals the
 * main-thread handler, which rebuilds the list from bleDevices. The top-bar label also serves as
 * state: its text decides what a tap does and whether onResume scans. In team mode, the create and
 * delete dialogs write the database on background threads and update the adapter on the UI thread.
 */
package com.belterix.treeswitch.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.belterix.treeswitch.adapter.DeviceScanActivityAdapter;
import com.belterix.treeswitch.adapter.EquipmentPairingAdapter;
import com.belterix.treeswitch.app.App;
import com.belterix.treeswitch.bean.HsBleTeam;
import com.belterix.treeswitch.bean.NameManagerBean;
import com.belterix.treeswitch.database.DeviceNameManagerDriver;
import com.belterix.treeswitch.database.HsBleTeamDriver;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.manage.HandlerWhatsManage;
import com.belterix.treeswitch.manage.PermissionManager;
import com.belterix.treeswitch.util.AppManager;
import com.belterix.treeswitch.util.BitmapUtil;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.DensityUtil;
import com.belterix.treeswitch.util.DialogUtil;
import com.belterix.treeswitch.util.GattAttributes;
import com.belterix.treeswitch.util.HsBlue24Manager;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.belterix.treeswitch.util.YMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Registers itself with AppManager on create. The adapter, the click handling and the bar label
 * all branch on device_grade_type, which is read again from LocalDataUtil each time rather than
 * cached.
 */
public class DeviceScanActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Handed to BleScanRuleConfig as the scan timeout: 10 * 1000 ms, so a scan stops by itself
     * after 10 seconds and onScanFinished resets the bar.
     */
    private static final long SCAN_PERIOD_LONG = 10 * 1000;
    private static final long SCAN_PERIOD = SCAN_PERIOD_LONG;
    private static final int REQUEST_ENABLE_BT = 1;
    private ProgressBar progressBar;

    private ImageView backImageView;
    private TextView scanTextView;
    private ListView listView;
    /**
     * Devices accepted during the current scan. It serves both as the duplicate filter, by MAC,
     * and as the source the handler copies into the adapter.
     */
    private List<BleDevice> bleDevices = new ArrayList<BleDevice>();
    /**
     * Built during construction, so it handles messages on the main thread. Message 0 comes from
     * checkInformation; it replaces the adapter contents with the whole bleDevices list instead of
     * appending, so repeated messages do not duplicate rows. The null check covers team mode,
     * where this adapter is never created.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (deviceScanActivityAdapter != null) {
                    deviceScanActivityAdapter.clear();
                    deviceScanActivityAdapter.addDevice(bleDevices);
                }
            }
        }
    };
    private DeviceScanActivityAdapter deviceScanActivityAdapter;
    private Handler mHandler;
    /**
     * Filled by checkPermission with the permissions still missing; requestPermission only reads
     * it, so checkPermission must have run first.
     */
    private List<String> permissionsList;
    /**
     * Kept so that showDontSupportGPSDialog does not stack a second dialog when onResume runs
     * again while the first is still showing.
     */
    private Dialog gpsDialog;
    private ImageView bgImageView;
    private EquipmentPairingAdapter equipmentPairingAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devicescanactivity);
        AppManager.getAppManager().addActivity(this);
        // Passed to DialogUtil's permission tip dialog in onResume; a message with what equal to
        // Hander_code_request_permission starts requestPermission for the list built by the last
        // checkPermission.
        mHandler = new Handler(msg -> {
            if (msg.what == HandlerWhatsManage.Hander_code_request_permission) requestPermission();
            return true;
        });
        // initView must run first, because initData uses scanTextView, bgImageView and
        // equipmentPairingAdapter.
        initView();
        initData();
    }


    private void initView() {
        bgImageView = (ImageView) findViewById(R.id.devicescanactivity_bg_ImageView);
        progressBar = (ProgressBar) findViewById(R.id.devicescanactivity_ProgressBar);
        backImageView = (ImageView) findViewById(R.id.devicescanactivity_back);
        scanTextView = (TextView) findViewById(R.id.devicescanactivity_scan);
        listView = (ListView) findViewById(R.id.devicescanactivity_listview);
        listView.setEmptyView(findViewById(R.id.devicescanactivity_nodata));
        backImageView.setOnClickListener(this);
        scanTextView.setOnClickListener(this);
        // Only one of the two adapters is created here; the other field stays null, which is why
        // later code either branches on the same value or null-checks first.
        int device_grade_type = LocalDataUtil.getIntValue(this, LocalDataUtil.device_grade_type, -1);
        if (device_grade_type == 3) {
            listView.setDivider(new ColorDrawable(ContextCompat.getColor(this, R.color.white)));
            listView.setDividerHeight(DensityUtil.dip2px(this, 1));
            equipmentPairingAdapter = new EquipmentPairingAdapter(this, null);
            listView.setAdapter(equipmentPairingAdapter);
        } else {
            deviceScanActivityAdapter = new DeviceScanActivityAdapter(null, this);
            listView.setAdapter(deviceScanActivityAdapter);
        }
        // In team mode, a tap opens MainActivity only for a team whose hasCode is "1"; other teams
        // get a toast. In scan mode, the tapped BleDevice is passed under "select_device".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (LocalDataUtil.getIntValue(DeviceScanActivity.this, LocalDataUtil.device_grade_type, -1) == 3) {
                    HsBleTeam hsBleTeam = (HsBleTeam) equipmentPairingAdapter.getItem(position);
                    if (hsBleTeam != null) {
                        if ("1".equalsIgnoreCase(hsBleTeam.getHasCode())) {
                            Intent intent = new Intent(DeviceScanActivity.this, MainActivity.class);
                            intent.putExtra("select_HsBleTeam", hsBleTeam);
                            // The scan is cancelled before leaving so it does not keep running
                            // after this screen finishes.
                            BleManager.getInstance().cancelScan();
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(DeviceScanActivity.this, "请先对码", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (deviceScanActivityAdapter == null) {
                        return;
                    }
                    BleDevice bleDevice = (BleDevice) deviceScanActivityAdapter.getItem(position);
                    if (bleDevice == null) {
                        return;
                    }
                    Intent intent = new Intent(DeviceScanActivity.this, MainActivity.class);
                    intent.putExtra("select_device", bleDevice);
                    BleManager.getInstance().cancelScan();
                    startActivity(intent);
                    finish();
                }
            }
        });
        // Only team mode consumes the long press and offers deletion; returning false in scan mode
        // leaves the press unconsumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (LocalDataUtil.getIntValue(DeviceScanActivity.this, LocalDataUtil.device_grade_type, -1) == 3) {
                    HsBleTeam item = (HsBleTeam) equipmentPairingAdapter.getItem(position);
                    showHsBleTeamDeleteDialog(position, item);
                    return true;
                } else {
                    return false;
                }
            }
        });

    }

    /**
     * In team mode, all HsBleTeam rows are loaded off the main thread and pushed to the adapter
     * through runOnUiThread, since views may only be changed on the UI thread. A null or empty
     * result leaves the list empty.
     */
    private void initData() {
        int device_grade_type = LocalDataUtil.getIntValue(this, LocalDataUtil.device_grade_type, -1);
        if (device_grade_type == 3) {
            TextView title = (TextView) findViewById(R.id.devicescanactivity_topbar_title);
            title.setText("设备配置");
            // With this label, setBarAction takes its create branch.
            scanTextView.setText("新建");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(DeviceScanActivity.this);
                    final SQLiteDatabase writableDatabase = myDatabaseHelper.getWritableDatabase();
                    final List<HsBleTeam> all = HsBleTeamDriver.findAll(writableDatabase);
                    writableDatabase.close();
                    if (all != null && all.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                equipmentPairingAdapter.addBean(all);
                            }
                        });
                    }
                }
            }).start();
        }
        // The background bitmap is decoded on the main thread in both modes.
        bgImageView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.mipmap.image_1, 2, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.devicescanactivity_back:
                BleManager.getInstance().cancelScan();
                finish();
                break;
            case R.id.devicescanactivity_scan:
                // The visible label selects the action, so the button text and setBarAction must
                // use the same strings.
                setBarAction(scanTextView.getText().toString());
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each failed check takes exactly one action and stops the chain. No BLE shows a dialog
        // that finishes the screen; missing permissions show the tip dialog; Bluetooth off calls
        // enableBluetooth; location off shows the GPS dialog.
        int device_grade_type = LocalDataUtil.getIntValue(this, LocalDataUtil.device_grade_type, -1);
        if (device_grade_type != 3) {
            YMUtil.MobclickAgent_onResume(this);
            boolean doScan = false;
            if (BleManager.getInstance().isSupportBle()) {
                //蓝牙支持
                if (checkPermission()) {
                    //权限同意了
                    if (checkBleOpen()) {
                        //蓝牙打开了
                        if (checkGPSOpen()) {
                            doScan = true;
                        } else {
                            showDontSupportGPSDialog();
                        }
                    } else {
                        // No scan starts on this pass; the checks run again on the next onResume.
                        BleManager.getInstance().enableBluetooth();
                    }
                } else {
                    DialogUtil.showMustPermissionRequestTipDialog(this, mHandler);
                }
            } else {
                showDontSupportBLEDialog();
            }
            // Scanning needs every check passed and the label reading "搜索", so a scan already
            // running (label "停止") is not started twice.
            if (doScan && "搜索".equalsIgnoreCase(scanTextView.getText().toString())) {
                scanBle();
            }
        }
    }


    /**
     * The filter comes from the stored saomiaofangshi value, which defaults to "UUID" when empty.
     * "UUID" filters by GattAttributes.SERVICE_UUID; any other value filters by
     * Constant.deviceNames[0]. Auto-connect is off.
     */
    private void scanBle() {
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();

        String saomiaofangshi = LocalDataUtil.getStringValue(this, LocalDataUtil.saomiaofangshi);
        if (TextUtils.isEmpty(saomiaofangshi)) {
            saomiaofangshi = "UUID";
        }
        if ("UUID".equalsIgnoreCase(saomiaofangshi)) {
            builder.setServiceUuids(new UUID[]{UUID.fromString(GattAttributes.SERVICE_UUID)});
        } else {
            builder.setDeviceName(false, Constant.deviceNames[0]);//软扫描
        }

        builder.setAutoConnect(false).setScanTimeOut(SCAN_PERIOD_LONG);
        BleScanRuleConfig scanRuleConfig = builder.build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                progressBar.setVisibility(View.VISIBLE);
                scanTextView.setText("停止");
                deviceScanActivityAdapter.clear();
                List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
                bleDevices.clear();
                bleDevices.addAll(allConnectedDevice);
                deviceScanActivityAdapter.addDevice(allConnectedDevice);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                if (bleDevice != null) {
                    doWithAfterScanDevice(bleDevice);
                }
            }

            // The result list is not used, since bleDevices already holds every accepted device.
            // Resetting the label lets the next tap scan again.
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                progressBar.setVisibility(View.GONE);
                scanTextView.setText("搜索");
            }
        });
    }

    /**
     * Cancels the scan before the base class handles back.
     */
    @Override
    public void onBackPressedSupport() {
        BleManager.getInstance().cancelScan();
        super.onBackPressedSupport();
    }

    /**
     * In scan mode, pausing cancels the scan and resets the label to "搜索", so the next onResume
     * starts a new scan. bleDevices is not cleared here; onScanStarted does that.
     */
    @Override
    protected void onPause() {
        super.onPause();
        int device_grade_type = LocalDataUtil.getIntValue(this, LocalDataUtil.device_grade_type, -1);
        if (device_grade_type != 3) {
            YMUtil.MobclickAgent_onPause(this);
            BleManager.getInstance().cancelScan();
            progressBar.setVisibility(View.GONE);
            scanTextView.setText("搜索");
            deviceScanActivityAdapter.clear();
        }
    }


    /**
     * "搜索" clears the list and reruns the full onResume check chain, which then scans. "新建" allows
     * at most 3 teams: with 3 rows, getCount() >= 3 shows a toast instead of the dialog.
     */
    private void setBarAction(String barText) {
        if ("搜索".equals(barText)) {
            deviceScanActivityAdapter.clear();
            onResume();
        } else if ("停止".equals(barText)) {
            BleManager.getInstance().cancelScan();
        } else if ("新建".equals(barText)) {
            if (equipmentPairingAdapter != null) {
                if (equipmentPairingAdapter.getCount() >= 3) {
                    Toast.makeText(DeviceScanActivity.this, "不能超过3个", Toast.LENGTH_LONG).show();
                } else {
                    showHsBleTeamCreateDialog(null);
                }
            }
        }
    }

    /**
     * Filtering runs on the UI thread, so bleDevices is only changed there. A device is kept only
     * if its name equals, ignoring case, deviceNames[0] or deviceNames[1]; this applies in UUID
     * mode too. Its MAC must also not already be listed. Example: the same device reported three
     * times in one scan is added once, and one lookup thread is started for it.
     */
    private void doWithAfterScanDevice(final BleDevice tempBean) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tempBean != null) {
                    String deviceName = tempBean.getName();
                    if (!TextUtils.isEmpty(deviceName) && (Constant.deviceNames[0].equalsIgnoreCase(deviceName) || Constant.deviceNames[1].equalsIgnoreCase(deviceName))) {
                        if (!isExist(bleDevices, tempBean.getMac())) {
                            bleDevices.add(tempBean);
                            checkInformation(tempBean);
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the database once per accepted device. When a NameManagerBean is stored under the
     * device's MAC, its name becomes the device's nickname. Message 0 is sent whether or not a
     * name was found, so each accepted device causes one list rebuild.
     */
    private void checkInformation(final BleDevice tempBean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(DeviceScanActivity.this);
                final SQLiteDatabase readableDatabase = myDatabaseHelper.getReadableDatabase();
                final NameManagerBean nameManagerBean_tmp = DeviceNameManagerDriver.find(readableDatabase, tempBean.getMac());
                if (nameManagerBean_tmp != null) {
                    String newName_tmp = nameManagerBean_tmp.getDeviceName();
                    tempBean.setNickName(newName_tmp);
                }
                readableDatabase.close();
                handler.sendEmptyMessage(0);
            }
        }).start();
    }


    /**
     * Linear search over the list. deviceAddr must not be null, because equals is called on it.
     */
    private boolean isExist(List<BleDevice> deviceList, String deviceAddr) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceAddr.equals(deviceList.get(i).getMac()))
                return true;
        }
        return false;
    }

    /**
     * Rebuilds the missing-permission list on each call. Below API 23 nothing is added, so the
     * method returns true.
     */
    private boolean checkPermission() {
        if (permissionsList == null) {
            permissionsList = new ArrayList<>();
        } else {
            permissionsList.clear();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//如果 API level 是大于等于 23(Android 6.0) 时
            // 权限是否已经 授权 GRANTED---授权 DINIED---拒绝
            if (lacksPermission(PermissionManager.WRITE_EXTERNAL_STORAGE)) {
                permissionsList.add(PermissionManager.WRITE_EXTERNAL_STORAGE);
            }
            if (lacksPermission(PermissionManager.READ_PHONE_STATE)) {
                permissionsList.add(PermissionManager.READ_PHONE_STATE);
            }
            if (lacksPermission(PermissionManager.ACCESS_COARSE_LOCATION)) {
                permissionsList.add(PermissionManager.ACCESS_COARSE_LOCATION);
            }
            if (lacksPermission(PermissionManager.ACCESS_FINE_LOCATION)) {
                permissionsList.add(PermissionManager.ACCESS_FINE_LOCATION);
            }
        }
        return permissionsList.size() <= 0;
    }


    /**
     * With an empty list, it goes straight back to onResume.
     */
    private void requestPermission() {
        if (permissionsList != null && permissionsList.size() > 0) {
            final DeviceScanActivity theActivity = this;
            Acp.getInstance(this).request(new AcpOptions.Builder()
                            .setPermissions(permissionsList.toArray(new String[permissionsList.size()]))
                            .build(),
                    new AcpListener() {
                        // Rerunning onResume repeats the checks, so a grant leads on to the
                        // Bluetooth and location checks.
                        @Override
                        public void onGranted() {
                            onResume();
                        }

                        // Joins the description of each denied permission with ";" and drops the
                        // last one. Example: two denied permissions give "d1;d2;", which becomes
                        // "d1;d2" before the suffix is added. onResume then runs again, and it
                        // shows the tip dialog again if permissions are still missing.
                        @Override
                        public void onDenied(List<String> permissions) {
                            if (permissions != null && permissions.size() > 0) {
                                String msg = "";
                                for (String per : permissions) {
                                    msg += (PermissionManager.getPermissionDesc(per) + ";");
                                }
                                if (!TextUtils.isEmpty(msg) && msg.endsWith(";")) {
                                    msg = msg.substring(0, msg.length() - 1);
                                }
                                if (!TextUtils.isEmpty(msg)) {
                                    Toast.makeText(theActivity, msg + "权限被拒绝", Toast.LENGTH_LONG).show();
                                }
                                onResume();
                            }
                        }
                    });
        } else {
            onResume();
        }
    }


    /**
     * A device with no Bluetooth adapter counts as Bluetooth off.
     */
    private boolean checkBleOpen() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return bluetoothAdapter.isEnabled();
        }
    }


    /**
     * Below API 23, location is treated as on. On newer versions only the GPS provider is checked,
     * so location that is on without GPS reports false.
     */
    private boolean checkGPSOpen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return false;
            } else {
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } else {
            return true;
        }

    }

    /**
     * Cannot be cancelled: the positive button opens location settings, and the negative button
     * finishes this screen.
     */
    private void showDontSupportGPSDialog() {
        if (gpsDialog == null || !gpsDialog.isShowing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("提示:");
            builder.setMessage("需要位置信息支持,现在设置?");
            builder.setCancelable(false);
            builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToGPSSettingActivity();
                }
            });
            builder.setNegativeButton("不要了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeviceScanActivity.this.finish();
                }
            });
            gpsDialog = builder.create();
            gpsDialog.show();
        }
    }

    /**
     * checkGPSOpen returns true below API 23, so this path is only reached on API 23 and above.
     * NeedKillApp is set false while the settings screen is open.
     */
    private void goToGPSSettingActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //跳转GPS设置界面
            LocalDataUtil.setBoolValue(App.getAppLicationContext(), LocalDataUtil.NeedKillApp, false);
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 2768);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // NeedKillApp is restored to true for any request code or result.
        LocalDataUtil.setBoolValue(App.getAppLicationContext(), LocalDataUtil.NeedKillApp, true);
    }

    /**
     * The only button dismisses the dialog, and the dismiss listener finishes the screen, since
     * scanning cannot work without BLE.
     */
    private void showDontSupportBLEDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("提示:");
        builder.setMessage("你的移动设备不支持BLE,请更换设备再使用");
        builder.setCancelable(false);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.setNegativeButton("好的", null);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * An empty name shows a toast, and the dialog still closes. A new team starts with hasCode
     * "0". The row id returned by the insert is stored on the bean before it is added to the
     * adapter on the UI thread.
     */
    private void showHsBleTeamCreateDialog(final HsBleTeam originalHsBleTeam) {
        final EditText et = new EditText(this);
        new AlertDialog.Builder(this).setTitle("新建").setMessage("请输入创建的名称")
                .setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String input = et.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    Toast.makeText(getApplicationContext(), "名字不能为空！" + input, Toast.LENGTH_LONG).show();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (originalHsBleTeam == null) {
                                final HsBleTeam hsBleTeam = new HsBleTeam();
                                hsBleTeam.setHasCode("0");
                                hsBleTeam.setTeamName(input);
                                MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(DeviceScanActivity.this);
                                final SQLiteDatabase writableDatabase = myDatabaseHelper.getWritableDatabase();
                                long id = HsBleTeamDriver.add(writableDatabase, hsBleTeam);
                                writableDatabase.close();
                                hsBleTeam.set_id(id);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        equipmentPairingAdapter.addBean(hsBleTeam);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * A null item returns without a dialog. On confirm, HsBlue24Manager.INSTANCE.clearCode is
     * called for the team and its row is removed from the adapter at the position captured at long
     * press. The database row is then deleted by _id on a worker thread, so the list updates
     * before the delete finishes.
     */
    private void showHsBleTeamDeleteDialog(final int position, final HsBleTeam hsBleTeam) {
        if (hsBleTeam == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示:");
        builder.setMessage("确定删除?");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (equipmentPairingAdapter != null) {
                    HsBlue24Manager.INSTANCE.clearCode(hsBleTeam, null);
                    equipmentPairingAdapter.removeBean(position);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(DeviceScanActivity.this);
                            final SQLiteDatabase writableDatabase = myDatabaseHelper.getWritableDatabase();
                            long id = hsBleTeam.get_id();
                            HsBleTeamDriver.delete(writableDatabase, id);
                            writableDatabase.close();
                        }
                    }).start();
                }
            }
        });
        builder.setNegativeButton("取消", null);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

}
