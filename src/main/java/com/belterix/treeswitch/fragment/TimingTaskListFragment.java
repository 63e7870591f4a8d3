/*
 * Lists the timing tasks stored for the BLE device that the remote-control screen has connected,
 * and turns each task on or off on that device. initData reads the connected device from
 * RemoteControlFragment, queries the local database on a worker thread, and hands the rows to the
 * main-thread handler, which fills the list and switches between the list and the empty view.
 * Handler messages 2 and 3 carry a row position and lead to sendOpenOrCloseToDevice. That method
 * builds either a five-byte frame or an ASCII command, picking one by a stored device grade, and
 * writes it over BLE. On a successful write the row's status changes and is saved back to the
 * database on another thread.
 */
package com.belterix.treeswitch.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.belterix.treeswitch.activity.EditTimingTaskActivity;
import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.adapter.TimingTaskDataAdapter;
import com.belterix.treeswitch.bean.NameManagerBean;
import com.belterix.treeswitch.bean.TimeTaskBean;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.database.TimingTaskDriver;
import com.belterix.treeswitch.util.BitmapUtil;
import com.belterix.treeswitch.util.GattAttributes;
import com.belterix.treeswitch.util.LocalDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the timing-task tab; the bottom-bar entries switch to the other tabs through
 * MainActivity.
 */
public class TimingTaskListFragment extends BaseFragment implements View.OnClickListener {
    private ImageView
            bgImageView, // 背景图片
            backImageView, // 返回按钮
            dingshirenwuImageView, // 定时任务
            yaokongqiImageView, // 遥控器
            shezhiImageView, // 设置
            addImageView;

    private ListView timingtasklistView;

    private LinearLayout
            dingshirenwuLinearLayout, // 定时任务
            yaokongqiLinearLayout, // 遥控器
            shezhiLinearLayout; // 设置

    /**
     * Snapshot of the connected device (address, name, nickname, signal) built in initData; null
     * when no device is connected, and then the add button stays hidden.
     */
    private NameManagerBean nameManagerBean;

    /**
     * Backing list shared with the adapter; the handler refills it in place, so the same instance
     * is always the one the adapter holds.
     */
    private List<TimeTaskBean> timeTaskBeanList = new ArrayList<>();
    /**
     * Null until the first message 1 arrives; a new adapter is built on every reload.
     */
    private TimingTaskDataAdapter timingTaskDataAdapter;
    /**
     * Index of the row whose command is in flight, or -1 when none. Reset on resume and on every
     * hidden change, so a write that completes after either is ignored by the callbacks.
     */
    private int position = -1;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs on the UI thread even when initData's worker thread sends to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Database result: obj is the task list for the current device; a null list is
                // treated as empty.
                case 1: {
                    addImageView.setVisibility(View.VISIBLE);
                    List<TimeTaskBean> newdb = (List<TimeTaskBean>) msg.obj;
                    // Cleared and refilled rather than replaced, because the adapter and the write
                    // callbacks refer to this exact list object.
                    timeTaskBeanList.clear();
                    if (newdb != null) {
                        timeTaskBeanList.addAll(newdb);
                    }
                    // This handler is passed to the adapter, and the position-based messages 2 and
                    // 3 are read from msg.obj as an int row index.
                    timingTaskDataAdapter = new TimingTaskDataAdapter(timeTaskBeanList, getActivity(), nameManagerBean, handler);
                    timingtasklistView.setAdapter(timingTaskDataAdapter);
                    // With at least one task, the header tag and list are shown and the empty
                    // placeholder hidden; with zero tasks it is the other way round.
                    if (timeTaskBeanList.size() > 0) {
                        getActivity().findViewById(R.id.timingTag).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.timingtasklistView).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.timingtasknodata).setVisibility(View.GONE);
                    } else {
                        getActivity().findViewById(R.id.timingTag).setVisibility(View.GONE);
                        getActivity().findViewById(R.id.timingtasklistView).setVisibility(View.GONE);
                        getActivity().findViewById(R.id.timingtasknodata).setVisibility(View.VISIBLE);
                    }
                }
                break;
                // Turn the task at the given row on (oc = 1); case 3 below sends oc = 0 for the
                // same row index.
                case 2: {
                    //开启
                    position = (int) msg.obj;
                    sendOpenOrCloseToDevice(1, timeTaskBeanList.get(position));
                }
                break;
                case 3: {
                    //关闭
                    position = (int) msg.obj;
                    sendOpenOrCloseToDevice(0, timeTaskBeanList.get(position));
                }
                break;
                // No connected device: the add button is hidden and the list emptied. The adapter
                // is refreshed only if an earlier reload created one.
                case 4: {
                    addImageView.setVisibility(View.INVISIBLE);
                    if (timeTaskBeanList != null) {
                        timeTaskBeanList.clear();
                    }
                    if (timingTaskDataAdapter != null) {
                        timingTaskDataAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timingtaskfragment, container, false);
    }


    /**
     * Views are looked up through the activity, so this must run after the fragment's layout is
     * attached, which holds by the time onActivityCreated is called.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // The background image is decoded through BitmapUtil with an argument of 2 and ARGB_8888
        // before it is set.
        bgImageView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.mipmap.image_20, 2, Bitmap.Config.ARGB_8888));
    }

    /**
     * Exceptions from registering the receiver are swallowed, so a failed registration does not
     * stop the reload below.
     */
    @Override
    public void onResume() {
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
        }
        // Clearing the position means a write callback still pending from before the pause will
        // return early instead of updating a row that the reload may have changed.
        position = -1;
        initData();
        super.onResume();
    }

    /**
     * When the fragment is shown again it reloads its data and re-registers the receiver; when it
     * is hidden it only unregisters the receiver.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        position = -1;
        if (!hidden) {
            initData();
        }
        try {
            if (hidden) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGattUpdateReceiver);
            } else {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up every view and wires click handling; onClick sends the back and add buttons to
     * their own actions and everything else to onBottomBarItemClick.
     */
    private void initView() {
        bgImageView = (ImageView) getActivity().findViewById(R.id.fragment_timingtask_bg_ImageView);
        dingshirenwuLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_timingtask_dingshirenwu_LinearLayout);
        dingshirenwuImageView = (ImageView) getActivity().findViewById(R.id.fragment_timingtask_dingshirenwu_imageView);
        yaokongqiLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_timingtask_yaokongqi_LinearLayout);
        yaokongqiImageView = (ImageView) getActivity().findViewById(R.id.fragment_timingtask_yaokongqi_imageView);
        shezhiLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_timingtask_shezhi_LinearLayout);
        shezhiImageView = (ImageView) getActivity().findViewById(R.id.fragment_timingtask_shezhi_imageView);
        backImageView = (ImageView) getActivity().findViewById(R.id.timingtask_back);
        addImageView = (ImageView) getActivity().findViewById(R.id.timingtask_add);
        timingtasklistView = (ListView) getActivity().findViewById(R.id.timingtasklistView);
        backImageView.setOnClickListener(this);
        addImageView.setOnClickListener(this);
        // The back button is hidden, so in practice finishing the activity is only reachable if
        // something else makes it visible.
        backImageView.setVisibility(View.INVISIBLE);

        dingshirenwuLinearLayout.setOnClickListener(this);
        dingshirenwuImageView.setOnClickListener(this);
        yaokongqiLinearLayout.setOnClickListener(this);
        yaokongqiImageView.setOnClickListener(this);
        shezhiLinearLayout.setOnClickListener(this);
        shezhiImageView.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        //查询数据库
        if (RemoteControlFragment.getInstance() != null) {
            // Only a device reported by RemoteControlFragment yields a bean; a missing fragment or
            // no current device both lead to message 4.
            if (RemoteControlFragment.getInstance().getCurrentConnectedBleDevice() != null) {
                nameManagerBean = new NameManagerBean();
                BleDevice item = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
                nameManagerBean.setDevice(item.getDevice());
                nameManagerBean.setDeviceAddress(item.getMac());
                nameManagerBean.setDeviceName(item.getName());
                nameManagerBean.setNewdeviceName(item.getNickName());
                nameManagerBean.setSignal(item.getRssi());
            } else {
                nameManagerBean = null;
            }
        } else {
            nameManagerBean = null;
        }
        // The query runs off the UI thread and its result reaches the list only through message 1.
        if (nameManagerBean != null) {
            // Taken now: a later reload may set the field to null before the thread reads it.
            final String deviceAddress = nameManagerBean.getDeviceAddress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A new helper and connection are opened per query and closed before the
                    // result is posted.
                    MyDatabaseHelper helper = new MyDatabaseHelper(getActivity());
                    SQLiteDatabase db = helper.getWritableDatabase();
                    List<TimeTaskBean> newdb = TimingTaskDriver.find(db, deviceAddress);
                    // A null result from find is replaced by an empty list so the handler always
                    // receives a list.
                    if (newdb == null) {
                        newdb = new ArrayList<>();
                    }
                    db.close();
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = newdb;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            // Clears the screen for the no-device case without touching the database.
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Only the settings and remote-control tabs have cases; clicks on this screen's own
     * timing-task tab match none and do nothing.
     */
    private void onBottomBarItemClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_timingtask_shezhi_LinearLayout:
            case R.id.fragment_timingtask_shezhi_imageView:
                ((MainActivity) getActivity()).showFragment(MainActivity.THIRD);
                break;
            case R.id.fragment_timingtask_yaokongqi_LinearLayout:
            case R.id.fragment_timingtask_yaokongqi_imageView:
                ((MainActivity) getActivity()).showFragment(MainActivity.SECOND);
                break;
        }
    }

    /**
     * Back finishes the whole activity; add opens the editor; all other registered views are
     * bottom-bar items.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.timingtask_back: {
                getActivity().finish();
            }
            break;
            case R.id.timingtask_add: {
                // 添加
                Intent intent = new Intent(getActivity(), EditTimingTaskActivity.class);
                // The editor receives the current device snapshot and the action "add"; the add
                // button is visible only after message 1, which requires a device.
                intent.putExtra("NameManagerBean", nameManagerBean);
                intent.putExtra("action", "add");
                startActivity(intent);
            }
            break;

            default:
                onBottomBarItemClick(view);
                break;
        }
    }

    /**
     * Sends the on/off command for one task to the connected device. oc is 1 for on and 0 for off.
     * The wire format depends on the stored device grade: 1 uses a binary frame on the
     * clock-config characteristic, 0 uses an ASCII command. Any other grade sends nothing.
     */
    private void sendOpenOrCloseToDevice(int oc, TimeTaskBean timeTaskBean) {
        // Device grade comes from local storage and defaults to 0 when never stored.
        int device_type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
        if (device_type == 1) {
            if (oc == 1) {
                //开
                acton_sendOpenOrCloseToDevice = "open";
                //[设备id, 时, 分, 重复周期, 动作]
                // 开关控制
                byte[] onoff = new byte[5];
                // Each field is masked to one byte, so values above 255 wrap; for example a
                // firmware id of 260 is sent as 4.
                onoff[0] = (byte) (Integer.parseInt(timeTaskBean.getFirmware_id()) & 0xFF);
                String time = timeTaskBean.getStartTime(); //  11:30
                // The start time is expected as "HH:mm"; "11:30" gives hour 11 and minute 30. A
                // string without a colon makes times[1] throw.
                String[] times = time.split(":");
                int hour = Integer.parseInt(times[0]);
                int min = Integer.parseInt(times[1]);
                onoff[1] = (byte) (hour & 0xFF);
                onoff[2] = (byte) (min & 0xFF);
                String repeatDay = timeTaskBean.getRepeatDay();
                // Monday to Sunday set bits 1 to 7, so bit 0 is never used. For example, a repeat
                // string containing 一, 三 and 五 gives 2 + 8 + 32 = 42. A string with all seven days
                // gives 254. An empty string gives 0.
                byte repeat = 0;
                int repeat_int = 0;
                if (!TextUtils.isEmpty(repeatDay)) {
                    // 周一~周日 依次对应第1~7位
                    if (repeatDay.indexOf("一") != -1) { // /周1
                        // Math.pow returns a double, and the compound assignment casts the sum
                        // back to int.
                        repeat_int += Math.pow(2, 1);
                    }
                    if (repeatDay.indexOf("二") != -1) { // /周2
                        repeat_int += Math.pow(2, 2);
                    }
                    if (repeatDay.indexOf("三") != -1) { // /周3
                        repeat_int += Math.pow(2, 3);
                    }
                    if (repeatDay.indexOf("四") != -1) { // /周4
                        repeat_int += Math.pow(2, 4);
                    }
                    if (repeatDay.indexOf("五") != -1) { // /周5
                        repeat_int += Math.pow(2, 5);
                    }
                    if (repeatDay.indexOf("六") != -1) { // /周6
                        repeat_int += Math.pow(2, 6);
                    }
                    if (repeatDay.indexOf("日") != -1) { // /周日
                        repeat_int += Math.pow(2, 7);
                    }
                }
                // Sunday's bit is 128, which becomes negative as a signed Java byte but keeps the
                // same bit pattern on the wire.
                repeat = (byte) (repeat_int & 0xFF);
                onoff[3] = repeat;
                // The target action must parse as an integer; it is sent as the fifth byte.
                onoff[4] = (byte) (Integer.parseInt(timeTaskBean.getTargetAction()) & 0xFF);

                // The three nested checks (fragment present, device known, still connected) each
                // end in the same disconnected toast when they fail.
                if (RemoteControlFragment.getInstance() != null) {
                    if (RemoteControlFragment.getInstance().getCurrentConnectedBleDevice() != null) {
                        if (RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
                            BleDevice item = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
                            // The write is asynchronous; the callbacks run later and read the
                            // shared position and action fields rather than values captured now.
                            BleManager.getInstance().write(
                                    item, GattAttributes.SERVICE_UUID, GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG, onoff,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess() {
                                            // If position was reset by a resume or hide, the
                                            // success is not reflected locally and no toast is
                                            // shown.
                                            if (position < 0) return;
                                            // The action marker is cleared after one success, so a
                                            // second success callback for the same write returns
                                            // here.
                                            if (TextUtils.isEmpty(acton_sendOpenOrCloseToDevice)) return;
                                            if (acton_sendOpenOrCloseToDevice.equalsIgnoreCase("open")) {
                                                //设置 status
                                                timeTaskBeanList.get(position).setStatus("1");
                                            } else if (acton_sendOpenOrCloseToDevice.equalsIgnoreCase("delete")) {
                                                timeTaskBeanList.get(position).setStatus("0");
                                            }
                                            // The row's status has already been set in memory;
                                            // update then persists it on a worker thread.
                                            acton_sendOpenOrCloseToDevice = "";
                                            update(timeTaskBeanList.get(position));
                                            timingTaskDataAdapter.notifyDataSetChanged();
                                            showToast("发送指令成功");
                                        }

                                        // Failure leaves the status and the action marker
                                        // unchanged; the next send overwrites the marker anyway.
                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            showToast("发送指令失败");
                                        }
                                    });
                        } else {
                            Toast.makeText(getContext(), "设备已经断开连接", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "设备已经断开连接", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "设备已经断开连接", Toast.LENGTH_LONG).show();
                }
            } else {
                //关
                acton_sendOpenOrCloseToDevice = "delete";
                //[设备id, 0, 0, 0, 0]
                byte[] onoff = new byte[5];
                // Turning off sends the firmware id with four zero bytes, and the status becomes
                // "0" on success.
                onoff[0] = (byte) (Integer.parseInt(timeTaskBean.getFirmware_id()) & 0xFF);
                onoff[1] = 0;
                onoff[2] = 0;
                onoff[3] = 0;
                onoff[4] = 0;
                if (RemoteControlFragment.getInstance() != null) {
                    if (RemoteControlFragment.getInstance().getCurrentConnectedBleDevice() != null) {
                        if (RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
                            BleDevice item = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
                            // Same write target and callback logic as the on branch; only the
                            // marker value "delete" differs, so success sets the status to "0".
                            BleManager.getInstance().write(
                                    item, GattAttributes.SERVICE_UUID, GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG, onoff,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess() {
                                            if (position < 0) return;
                                            if (TextUtils.isEmpty(acton_sendOpenOrCloseToDevice)) return;
                                            if (acton_sendOpenOrCloseToDevice.equalsIgnoreCase("open")) {
                                                //设置 status
                                                timeTaskBeanList.get(position).setStatus("1");
                                            } else if (acton_sendOpenOrCloseToDevice.equalsIgnoreCase("delete")) {
                                                timeTaskBeanList.get(position).setStatus("0");
                                            }
                                            acton_sendOpenOrCloseToDevice = "";
                                            update(timeTaskBeanList.get(position));
                                            timingTaskDataAdapter.notifyDataSetChanged();
                                            showToast("发送指令成功");
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            showToast("发送指令失败");
                                        }
                                    });
                        } else {
                            Toast.makeText(getContext(), "设备已经断开连接", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "设备已经断开连接", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "设备已经断开连接", Toast.LENGTH_LONG).show();
                }
            }

        } else if (device_type == 0) {
            // The local row id, not the firmware id, is used here. Ids below 10 are zero-padded to
            // two digits; ids of 100 or more produce three.
            int id = Integer.valueOf(timeTaskBean.getId());
            String msg = "$CT";
            if (id < 10) {
                msg += "0" + id;
            } else {
                msg += id;
            }
            // oc is appended as its decimal digit, so on and off differ only in this character.
            msg += oc;
            // Removing the colon turns "07:05" into "0705".
            msg += timeTaskBean.getStartTime().replace(":", "");
            // 重复周期: 周日~周一 依次排列
            String cycle = "";
            // Order is Sunday first down to Monday last, the reverse of the bit order in the
            // binary frame; each day contributes "1" if its character appears and "0" otherwise.
            String repeatDay = timeTaskBean.getRepeatDay();
            if (!TextUtils.isEmpty(repeatDay)) {
                if (repeatDay.indexOf("日") != -1) { //周日
                    cycle += "1";
                } else {
                    cycle += "0";
                }
                if (repeatDay.indexOf("六") != -1) { // /周6
                    cycle += "1";
                } else {
                    cycle += "0";
                }
                if (repeatDay.indexOf("五") != -1) { // /周5
                    cycle += "1";
                } else {
                    cycle += "0";
                }
                if (repeatDay.indexOf("四") != -1) { // /周4
                    cycle += "1";
                } else {
                    cycle += "0";
                }
                if (repeatDay.indexOf("三") != -1) { // /周3
                    cycle += "1";
                } else {
                    cycle += "0";
                }
                if (repeatDay.indexOf("二") != -1) { // /周2
                    cycle += "1";
                } else {
                    cycle += "0";
                }
                if (repeatDay.indexOf("一") != -1) { // /周1
                    cycle += "1";
                } else {
                    cycle += "0";
                }
            } else {
                // With no repeat days, all seven positions are "0".
                cycle = "0000000";
            }
            msg += cycle;
            // The action string is appended as stored, with no length check.
            msg += timeTaskBean.getTargetAction();
            msg += "#";

            // As in the binary path, any failed connection check only shows the disconnected
            // toast.
            if (RemoteControlFragment.getInstance() != null) {
                if (RemoteControlFragment.getInstance().getCurrentConnectedBleDevice() != null) {
                    if (RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
                        BleDevice item = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
                        if (device_type == 1) {
                            BleManager.getInstance().write(
                                    item, GattAttributes.SERVICE_UUID, GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG, msg.getBytes(),
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess() {
                                            if (position < 0) return;
                                            String status = timeTaskBeanList.get(position).getStatus();
                                            if (!TextUtils.isEmpty(status)) {
                                                if ("0".equals(status)) {
                                                    //设置 status
                                                    timeTaskBeanList.get(position).setStatus("1");
                                                } else if ("1".equals(status)) {
                                                    timeTaskBeanList.get(position).setStatus("0");
                                                }
                                                update(timeTaskBeanList.get(position));
                                                timingTaskDataAdapter.notifyDataSetChanged();
                                            }
                                            showToast("发送指令成功");
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            showToast("发送指令失败");
                                        }
                                    });
                        } else if (device_type == 0) {
                            // The ASCII command goes to the general characteristic as the
                            // platform-default encoding of the string.
                            BleManager.getInstance().write(
                                    item, GattAttributes.SERVICE_UUID, GattAttributes.CHARACTER_UUID, msg.getBytes(),
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess() {
                                            // On success the stored status toggles between "0" and
                                            // "1" based on its current value rather than on oc.
                                            if (position < 0) return;
                                            String status = timeTaskBeanList.get(position).getStatus();
                                            // An empty status is left as is and not saved, but the
                                            // success toast is still shown.
                                            if (!TextUtils.isEmpty(status)) {
                                                if ("0".equals(status)) {
                                                    //设置 status
                                                    timeTaskBeanList.get(position).setStatus("1");
                                                } else if ("1".equals(status)) {
                                                    timeTaskBeanList.get(position).setStatus("0");
                                                }
                                                update(timeTaskBeanList.get(position));
                                                timingTaskDataAdapter.notifyDataSetChanged();
                                            }
                                            showToast("发送指令成功");
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            showToast("发送指令失败");
                                        }
                                    });
                        }
                    } else {
                        Toast.makeText(getContext(), "设备已经断开连接", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "设备已经断开连接", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), "设备已经断开连接", Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Marker shared between a send and its write callback: "open", "delete", or empty when no
     * binary-frame command is pending.
     */
    private String acton_sendOpenOrCloseToDevice = "";

    /**
     * The receiver only reads the action and reacts to nothing.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    };

    /**
     * The filter has no actions, and an IntentFilter with no actions matches no intents, so the
     * registered receiver is never called.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        return intentFilter;
    }

    /**
     * Unregistration mirrors the registration in onResume; exceptions are swallowed the same way.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Persists one task row on a worker thread with its own connection. Nothing waits for or
     * reports the result; the list on screen already shows the new status.
     */
    private void update(final TimeTaskBean timeTaskBean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyDatabaseHelper helper = new MyDatabaseHelper(getActivity());
                SQLiteDatabase db = helper.getWritableDatabase();
                TimingTaskDriver.update(db, timeTaskBean);
                db.close();
            }
        }).start();
    }
}
