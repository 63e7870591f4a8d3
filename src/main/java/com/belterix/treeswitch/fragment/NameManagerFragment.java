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
import android.widget.ListView;

import com.clj.fastble.data.BleDevice;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.adapter.NameManagerDataAdapter;
import com.belterix.treeswitch.bean.HsBleTeam;
import com.belterix.treeswitch.bean.NameManagerBean;
import com.belterix.treeswitch.database.DeviceNameManagerDriver;
import com.belterix.treeswitch.database.HsBleTeamDriver;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.util.BitmapUtil;
import com.belterix.treeswitch.util.LocalDataUtil;

import java.util.ArrayList;
import java.util.List;

public class NameManagerFragment extends BaseFragment implements View.OnClickListener {


    private ImageView backImageView;
    private ImageView bgImageView;
    private ListView listView;
    private NameManagerDataAdapter nameManagerDataAdapter;
    private View emptyView;

    private List<NameManagerBean> nameManagerBeanList = new ArrayList<>();


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    List<NameManagerBean> list = (List<NameManagerBean>) msg.obj;
                    // The list is cleared and refilled instead of replaced, which keeps the same
                    // instance that initView passed to the adapter.
                    nameManagerBeanList.clear();
                    if (list != null) {
                        nameManagerBeanList.addAll(list);
                    }
                    if (nameManagerDataAdapter != null) {
                        nameManagerDataAdapter.notifyDataSetChanged();
                    }

                    // A null or empty result shows the empty view in place of the list.
                    if (nameManagerBeanList.size() <= 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    break;
            }
        }
    };


    /**
     * 广播接收器类
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.namemanagerfragment, container, false);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();

        /**
         * 加载背景图
         */
        bgImageView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.mipmap.image_19, 2, Bitmap.Config.ARGB_8888));


    }

    private void initView() {
        backImageView = (ImageView) getActivity().findViewById(R.id.namemanagerfragment_back);
        bgImageView = (ImageView) getActivity().findViewById(R.id.namemanagerfragment_bg_ImageView);
        listView = (ListView) getActivity().findViewById(R.id.namemanagerfragment_listview);
        emptyView = getActivity().findViewById(R.id.namemanagerfragment_emptyView);


        /**
         * 设置列表
         */
        nameManagerBeanList.clear();
        nameManagerDataAdapter = new NameManagerDataAdapter(nameManagerBeanList, getActivity());
        listView.setAdapter(nameManagerDataAdapter);

        backImageView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        /**
         *  1,加载数据
         *  2,注册广播
         */
        try {
            // Data is reloaded on a worker thread every time the fragment resumes. Exceptions from
            // loading or registering are ignored.
            initData();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        /**
         * 取消广播
         */
        try {
            // Unregisters in onPause to pair with the registration in onResume.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
        }
    }

    private void initData() {
        // Taken now: the fragment may be detached by the time the thread runs.
        final Context context = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = new MyDatabaseHelper(context).getReadableDatabase();
                List<NameManagerBean> list = null;
                // Grade type 3 lists teams instead of devices. The -1 default for a missing value
                // falls into the device branch.
                if (LocalDataUtil.getIntValue(context, LocalDataUtil.device_grade_type, -1) == 3) {
                    List<HsBleTeam> teamList = HsBleTeamDriver.findAll(database);
                    // With no teams the list stays null, and the handler treats null as empty.
                    if (teamList != null && teamList.size() > 0) {
                        list = new ArrayList<>();
                        for (HsBleTeam bean : teamList) {
                            NameManagerBean nameBean = new NameManagerBean();
                            nameBean.setDeviceName(bean.getTeamName());
                            // -100000 is the signal placeholder for entries with no live reading.
                            // In the device branch only the currently connected device gets its
                            // real RSSI below.
                            nameBean.setSignal(-100000);
                            nameBean.set_id(bean.get_id());
                            list.add(nameBean);
                        }
                    }
                } else {
                    list = DeviceNameManagerDriver.find(database);

                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).setSignal(-100000);
                    }
                    BleDevice bleDevice = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
                    String macAddress = "";
                    if (bleDevice != null) {
                        macAddress = bleDevice.getMac();
                    }
                    if (!TextUtils.isEmpty(macAddress)) {
                        for (int j = 0; j < list.size(); j++) {
                            NameManagerBean bean = list.get(j);
                            // Devices are matched by MAC address against the stored device
                            // address.
                            if (macAddress.equals(bean.getDeviceAddress())) {
                                bean.setSignal(bleDevice.getRssi());
                            }
                        }
                    }

                }
                // The database is closed on this worker thread before posting, so the handler
                // receives only the built list.
                database.close();
                Message message = Message.obtain();
                message.what = 1;
                message.obj = list;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 创建过滤器
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        return intentFilter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            //点击返回
            case R.id.namemanagerfragment_back:
                getActivity().finish();
                break;


        }
    }
}
