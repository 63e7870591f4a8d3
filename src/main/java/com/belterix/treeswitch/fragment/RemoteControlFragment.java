/*
 * Drives a Bluetooth lighting controller screen. Two seek bars set a channel pair from 1 to 999,
 * preset buttons pick fixed pairs, and a power button toggles between off and a remembered pair.
 * Each action branches on the stored device_grade_type: 0 writes text commands to one
 * characteristic, 1 writes binary data to dedicated characteristics, and 3 broadcasts to a stored
 * group through HsBlue24Manager with no connection. onSupportVisible checks support, permissions,
 * Bluetooth and location, then connects or scans; after a type 1 connect, each read or write
 * callback calls setActionAfterConnected for the next sync step. Photos, nicknames and schedules
 * are kept in files and SQLite.
 */
package com.belterix.treeswitch.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.huntersun.rf.hsblue24lib.HsBlue24;
import com.huntersun.rf.hsblue24lib.HsString;
import com.huntersun.rf.hsblue24lib.RxCallBack;
import com.huntersun.rf.hsblue24lib.RxFilter;
import com.huntersun.rf.hsblue24lib.RxResult;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.belterix.treeswitch.activity.DeviceScanActivity;
import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.adapter.TuAnAdapter;
import com.belterix.treeswitch.app.App;
import com.belterix.treeswitch.bean.HsBleTeam;
import com.belterix.treeswitch.bean.NameManagerBean;
import com.belterix.treeswitch.bean.TimeTaskBean;
import com.belterix.treeswitch.database.DeviceNameManagerDriver;
import com.belterix.treeswitch.database.HsBleTeamDriver;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.database.TimingTaskDriver;
import com.belterix.treeswitch.manage.FirmWareIDManage;
import com.belterix.treeswitch.manage.HandlerWhatsManage;
import com.belterix.treeswitch.manage.PermissionManager;
import com.belterix.treeswitch.util.BitmapUtil;
import com.belterix.treeswitch.util.ByteUtil;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.DateUtil;
import com.belterix.treeswitch.util.DensityUtil;
import com.belterix.treeswitch.util.DialogUtil;
import com.belterix.treeswitch.util.FileUtil;
import com.belterix.treeswitch.util.GattAttributes;
import com.belterix.treeswitch.util.HsBlue24Manager;
import com.belterix.treeswitch.util.IntegerUtil;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.belterix.treeswitch.util.MediaPlayerUtil;
import com.belterix.treeswitch.util.NetWorkUtil;
import com.belterix.treeswitch.util.RequestCode;
import com.belterix.treeswitch.util.UriUtils;
import com.belterix.treeswitch.util.Util;
import com.belterix.treeswitch.util.YMUtil;
import com.tencent.download.Downloader;
import com.tencent.download.core.DownloadResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Other screens reach the live fragment through getInstance. The fragment is also the click, seek
 * bar and group-pager listener for every view wired in initView.
 */
public class RemoteControlFragment extends BaseFragment implements View.OnClickListener,SeekBar.OnSeekBarChangeListener,TuAnAdapter.TuAnAdapterListener{
	/**
	 * Scan timeout in milliseconds, handed to the scan rule in scanBle, so a scan that finds
	 * nothing stops after 10 seconds.
	 */
	private final static long SCAN_PERIOD_LONG=10000;
	
	/**
	 * Missing runtime permissions collected by checkPermission. requestPermission asks for exactly
	 * this list, so checkPermission must run before it.
	 */
	private List<String> permissionsList;

	private static int currentDevicePosition;
	/**
	 * Set in onLazyInitView, so getInstance returns null until this fragment has been lazily
	 * initialised once.
	 */
	private static RemoteControlFragment instance;
	public static RemoteControlFragment getInstance(){
		return instance;
	}

	private ImageView bgImageView;
	
	private LinearLayout dingshirenwuLinearLayout;
	private ImageView dingshirenwuImageView;

	private LinearLayout yaokongqiLinearLayout;
	private ImageView yaokongqiImageView;

	private LinearLayout shezhiLinearLayout;
	private ImageView shezhiImageView;
	
	
	private View include_disconnected_view;
	private View include_wuji_connected_view;
	
	
	private ImageView disconnected_search_ImageView;
	
	
	private RelativeLayout wuji_connected_photo_RelativeLayout;
	private ImageView wuji_connected_photo_ImageView;
	private LinearLayout wuji_connected_camera_LinearLayout;
	private ImageView wuji_connected_search_ImageView;
	private TextView wuji_connected_deviceName_TextView;
	private TextView wuji_connected_deviceSignal_TextView;
	private ImageView wuji_connected_signal_1_ImageView;
	private ImageView wuji_connected_signal_2_ImageView;
	private ImageView wuji_connected_signal_3_ImageView;
	private ImageView wuji_connected_signal_4_ImageView;
	private ImageView wuji_connected_signal_5_ImageView;
	private SeekBar wuji_connected_seekBar_up_SeekBar;
	private SeekBar wuji_connected_seekBar_down_SeekBar;
	/**
	 * Both seek bars run from 0 to 999*multiple = 99900, and the device value is
	 * progress/multiple, so progress 49950 maps to 499.
	 */
	private int multiple=100;//seek进度增倍
	private ImageView wuji_connected_power_ImageView;
	private TextView wuji_connected_nuanguang_TextView;
	private TextView wuji_connected_zhongxingguang_TextView;
	private TextView wuji_connected_lengguang_TextView;
	
	private TextView receiveDataTextView;
	private Button receiveDataStopButton;
	private Button receiveDataStartButton;
	
	/**
	 * Set only by the type 0 write callback. sendSeDuLiangDu resets it to 0 when a drag replaces a
	 * preset, and clears that preset's highlight.
	 */
	private int wuji_switch_status = 0;//0什么都不选择,1:暖,2:中,3:冷
	/**
	 * Updated from status reads, write echoes and reSetUIAction. For types 0 and 1 it decides
	 * whether power sends off or on, and slider moves are dropped while it is false.
	 */
	private boolean currentDeviceOpen=false;//当前设备是否是开
	
	private BleDevice mCurrentConnectedBleDevice;
	/**
	 * The group that type 3 commands go to. It is null when no group is stored or matched, and
	 * then the broadcast methods only show a toast.
	 */
	private HsBleTeam mCurrentHsBleTeam;
	
	/**
	 * Label of the last type 0 action. The write callback uses it to pick the UI update for an
	 * echoed $CP or $CL command, then clears it, so an empty value means no UI change.
	 */
	private String currentAction = "";
	/**
	 * Firmware generation for type 0 devices: 2 when the status reply's first field is 11
	 * characters long, else 1. Generation 2 keeps the last command in CURRENT_ZHILING so power-on
	 * can replay it.
	 */
	private int currentFirmWareVisition = 1;
	private boolean can_readrssi = true;
	private LinkedBlockingDeque<String> linkedBlockingDeque = new LinkedBlockingDeque<String>(Integer.MAX_VALUE);
	/**
	 * Each flag lets its step fire once per sync: the first device status triggers the clock
	 * write, and the version read runs once. startSynData clears both.
	 */
	private boolean hasGetCurrentDeviceStatus = false;
	private boolean hasGetCurrentDeviceVersion = false;
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout. Views are looked up later through the activity in initView,
		// during the lazy init callback.
		return inflater.inflate(R.layout.remotecontrolfragment, container,false);
	}
	
	@Override
	public void onLazyInitView(@Nullable Bundle savedInstanceState) {
		super.onLazyInitView(savedInstanceState);
		// instance is published first. initView must run before initData, because initData uses
		// bgImageView and tuAnViewPager found there.
		instance=this;
		initView();
		initData();
	}
	
	@Override
	public void onSupportVisible() {
		super.onSupportVisible();
		App.getApp().cancelkillProcess();
		int deviceGradeType=LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, -1);
		if(deviceGradeType==3){
			dingshirenwuLinearLayout.setVisibility(View.GONE);
			final HsBleTeam select_hsBleTeam;
			// The group chosen on another screen arrives as the select_HsBleTeam extra. Clearing
			// the intent consumes it, so a later showing does not force the same selection again.
			if(getActivity()!=null&&getActivity().getIntent()!=null){
				select_hsBleTeam=(HsBleTeam) getActivity().getIntent().getSerializableExtra("select_HsBleTeam");
				getActivity().setIntent(null);
			}else{
				select_hsBleTeam=null;
			}
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Groups are loaded off the UI thread, and the helper is closed before the
					// results are applied on the UI thread.
					MyDatabaseHelper helper=new MyDatabaseHelper(getActivity());
					final List<HsBleTeam> hsBleTeams=HsBleTeamDriver.findAll(helper.getReadableDatabase(),true);
					helper.close();
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// With no stored groups the pager gets one bean flagged as empty so it
							// still has a page. mCurrentHsBleTeam stays null, so commands are
							// refused.
							mCurrentHsBleTeam=null;
							final List<HsBleTeam> beanList=new ArrayList<HsBleTeam>();
							if(hsBleTeams!=null&&hsBleTeams.size()>0){
								beanList.addAll(hsBleTeams);
							}else{
								HsBleTeam hsBleTeam=new HsBleTeam();
								hsBleTeam.setEmptyModel(true);
								beanList.add(hsBleTeam);
							}

							if(tuAnAdapter!=null){
								tuAnAdapter.clear();
								tuAnAdapter.addBeanList(beanList);
							}
							// The pager's index is clamped into the new list, e.g. index 4 with
							// two beans becomes 1. If only the placeholder exists, hsBleTeams is
							// empty and no group is chosen.
							int currentItem=tuAnViewPager.getCurrentItem();
							if(currentItem<0){
								currentItem=0;
							}else if(currentItem>=beanList.size()){
								currentItem=beanList.size()-1;
							}
							// Without a selection, the group under the clamped index becomes
							// current.
							if(select_hsBleTeam==null){
								mCurrentHsBleTeam=hsBleTeams!=null&&hsBleTeams.size()>0?hsBleTeams.get(currentItem):null;
							}else{
								// A selection is matched by _id. If none matches, the pager goes
								// to position 0 and mCurrentHsBleTeam keeps the null set above.
								int newPosition=0;
								if(hsBleTeams!=null){
									for(int i=0;i<hsBleTeams.size();i++){
										if(select_hsBleTeam.get_id()==hsBleTeams.get(i).get_id()){
											mCurrentHsBleTeam=hsBleTeams.get(i);
											newPosition=i;
											break;
										}
									}
								}
								currentItem=newPosition;
							}

							if(tuAnViewPager!=null){
								tuAnViewPager.setCurrentItem(currentItem);
							}
							showDeviceInfo();
						}
					});
				}
			}).start();

		}else{
			// Checks run in order: BLE support, permissions, Bluetooth on, location on. The first
			// that fails shows its own dialog and stops, so canScan is true only when all four
			// pass.
			dingshirenwuLinearLayout.setVisibility(View.VISIBLE);
			boolean canScan=false;
			if(BleManager.getInstance().isSupportBle()){
				if(checkPermission()){
					if(checkBleOpen()){
						if(checkGPSOpen()){
							canScan=true;
						}else{
							showDontSupportGPSDialog();
						}
					}else{
						showDontOpenBleDialog();
					}
				}else{
					// The tip dialog is given mHandler, whose Hander_code_request_permission case
					// calls requestPermission, which comes back here after the user answers.
					DialogUtil.showMustPermissionRequestTipDialog(getActivity(),mHandler);
				}
			}else{
				showDontSupportBLEDialog();
			}
			if(canScan){
				if(getActivity()!=null&&getActivity().getIntent()!=null){
					// A device chosen in DeviceScanActivity arrives as the select_device extra. It
					// replaces the current one only when the MAC differs, ignoring case, and the
					// intent is then cleared.
					BleDevice bleDevice=getActivity().getIntent().getParcelableExtra("select_device");
					if(bleDevice!=null){
						if(mCurrentConnectedBleDevice==null||!mCurrentConnectedBleDevice.getMac().equalsIgnoreCase(bleDevice.getMac())){
							mCurrentConnectedBleDevice=bleDevice;
						}
					}
					getActivity().setIntent(null);
				}
				// With no known device, the first device BleManager already holds connected is
				// adopted. Only when there is none does a scan start.
				if(mCurrentConnectedBleDevice==null){
					List<BleDevice> connectedDeviceList=BleManager.getInstance().getAllConnectedDevice();
					if(connectedDeviceList!=null&&connectedDeviceList.size()>0){
						mCurrentConnectedBleDevice=connectedDeviceList.get(0);
						showDeviceInfo();
					}else{
						scanBle();
					}
				}else{
					// A known device is shown if still connected; otherwise a direct connect is
					// tried without scanning.
					if(BleManager.getInstance().isConnected(mCurrentConnectedBleDevice)){
						showDeviceInfo();
					}else{
						connect(mCurrentConnectedBleDevice);
					}
				}
			}
		}
	}

	private void initData() {
		// BleManager is set up only when HsBlue24 is not supported. It then allows at most 7
		// connections and a 5000 ms timeout for each operation.
		boolean supportHSBlue = HsBlue24Manager.INSTANCE.isSupportHSBlue();
        if (!supportHSBlue) {
			BleManager.getInstance().init(getActivity().getApplication());
			BleManager.getInstance()
					.enableLog(false)
					.setMaxConnectCount(7)
					.setOperateTimeout(5000);
		}

		wuji_switch_status = 0;
		bgImageView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(),R.mipmap.image_1,2,Bitmap.Config.ARGB_8888));
		int deviceGradeType=LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, -1);
		// Type 3 shows groups in a pager with 50 dp between pages. An offscreen limit of 3 keeps
		// up to three pages alive on each side.
		if(deviceGradeType==3){
			tuAnAdapter=new TuAnAdapter(getActivity(), null);
			tuAnAdapter.setTuAnAdapterListener(this);
			tuAnViewPager.setAdapter(tuAnAdapter);
			tuAnViewPager.setPageMargin(DensityUtil.dip2px(getActivity(), 50));
			tuAnViewPager.setOffscreenPageLimit(3);
		}
	}
	
	@Override
	public void onDestroy() {
		// Tears down the shared BleManager: every device is disconnected, not only the one shown
		// here.
		super.onDestroy();
		BleManager.getInstance().disconnectAllDevice();
		BleManager.getInstance().destroy();
	}

	private void initView() {
		// Lookups go through the activity, not the inflated root, so the fragment's layout must
		// already be attached to the activity when onLazyInitView runs.
		bgImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_bg_ImageView);
		
		dingshirenwuLinearLayout=(LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_dingshirenwu_LinearLayout);
		dingshirenwuImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_dingshirenwu_imageView);

		yaokongqiLinearLayout=(LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_yaokongqi_LinearLayout);
		yaokongqiImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_yaokongqi_imageView);

		shezhiLinearLayout=(LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_shezhi_LinearLayout);
		shezhiImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_shezhi_imageView);
		
		include_disconnected_view=getActivity().findViewById(R.id.remotecontrolfragment_disconnected);
		include_wuji_connected_view=getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected);
		
		disconnected_search_ImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_disconnected_sousuo_ImageView);
	
		
		wuji_connected_photo_RelativeLayout=(RelativeLayout) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_tuan_RelativeLayout);
		wuji_connected_photo_ImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_tuan_ImageView);
		wuji_connected_camera_LinearLayout=(LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_dianjituandetag_LinearLayout);
		wuji_connected_search_ImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_sousuo_ImageView);
		wuji_connected_deviceName_TextView=(TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_deviceName_TextView);
		wuji_connected_deviceSignal_TextView=(TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signalvalue_TextView);
		wuji_connected_signal_1_ImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_1);
		wuji_connected_signal_2_ImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_2);
		wuji_connected_signal_3_ImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_3);
		wuji_connected_signal_4_ImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_4);
		wuji_connected_signal_5_ImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_5);
		wuji_connected_seekBar_up_SeekBar=(SeekBar) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_seekbar_up);
		wuji_connected_seekBar_down_SeekBar=(SeekBar) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_seekbar_down);
		// Both bars start at half of 99900, i.e. progress 49950, which divides to device value
		// 499. The lower bar reuses the upper bar's maximum, which is the same number.
		wuji_connected_seekBar_up_SeekBar.setMax(multiple*999);
		wuji_connected_seekBar_up_SeekBar.setProgress(wuji_connected_seekBar_up_SeekBar.getMax()/2);
		wuji_connected_seekBar_down_SeekBar.setMax(multiple*999);
		wuji_connected_seekBar_down_SeekBar.setProgress(wuji_connected_seekBar_up_SeekBar.getMax()/2);
		wuji_connected_power_ImageView=(ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_power_ImageView);
		wuji_connected_nuanguang_TextView=(TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_nuanguang_TextView);
		wuji_connected_zhongxingguang_TextView=(TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_zhongxingguang_TextView);
		wuji_connected_lengguang_TextView=(TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_lengguang_TextView);
	
		receiveDataTextView=(TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_dataReceive_TextView);
		receiveDataStopButton=(Button) getActivity().findViewById(R.id.remotecontrolfragment_wuji_dataReceive_stopButton);
		receiveDataStartButton=(Button) getActivity().findViewById(R.id.remotecontrolfragment_wuji_dataReceive_startButton);
		tuAnViewPager=(ViewPager) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_tuanViewPager);
		
		// Paging changes mCurrentHsBleTeam through MyPageChangeListener, so type 3 commands follow
		// the visible page.
		tuAnViewPager.addOnPageChangeListener(new MyPageChangeListener());
		
		dingshirenwuLinearLayout.setOnClickListener(this);
		dingshirenwuImageView.setOnClickListener(this);
		
		yaokongqiLinearLayout.setOnClickListener(this);
		yaokongqiImageView.setOnClickListener(this);
		
		shezhiLinearLayout.setOnClickListener(this);
		shezhiImageView.setOnClickListener(this);
		
		disconnected_search_ImageView.setOnClickListener(this);
		
		wuji_connected_photo_RelativeLayout.setOnClickListener(this);
		wuji_connected_search_ImageView.setOnClickListener(this);
		wuji_connected_seekBar_up_SeekBar.setOnSeekBarChangeListener(this);
		wuji_connected_seekBar_down_SeekBar.setOnSeekBarChangeListener(this);
		wuji_connected_power_ImageView.setOnClickListener(this);
		wuji_connected_nuanguang_TextView.setOnClickListener(this);
		wuji_connected_zhongxingguang_TextView.setOnClickListener(this);
		wuji_connected_lengguang_TextView.setOnClickListener(this);
		
		receiveDataStopButton.setOnClickListener(this);
		receiveDataStartButton.setOnClickListener(this);
		
		int deviceGradeType=LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, -1);
		// Type 3 hides the single photo and shows the group pager. Touches on the surrounding
		// layout are fed to the pager, so a swipe outside the narrow page still turns it.
		if(deviceGradeType==3){
			wuji_connected_photo_RelativeLayout.setVisibility(View.GONE);
			tuAnViewPager.setVisibility(View.VISIBLE);
			
			getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_tuanallRelativeLayout).setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return tuAnViewPager.dispatchTouchEvent(event);
				}
			});
			
		}else{
			wuji_connected_photo_RelativeLayout.setVisibility(View.VISIBLE);
			tuAnViewPager.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// NeedKillApp is set true for every result. It is set back to false only on the paths that
		// go on to launch the crop activity.
		LocalDataUtil.setBoolValue(App.getAppLicationContext(), LocalDataUtil.NeedKillApp, true);
		// Camera result: the camera wrote the image to Constant.images plus photoName, the same
		// path goToCamera passed as EXTRA_OUTPUT, so only that file's presence is checked.
		if (requestCode == RequestCode.RequestCode_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				File tempFile = new File(Constant.images + photoName);
				if (tempFile.exists()) {
					LocalDataUtil.setBoolValue(App.getAppLicationContext(), LocalDataUtil.NeedKillApp, false);
					Uri uri= UriUtils.fromFile(getActivity(),tempFile);
					startPhotoZoom(uri);
				}
			}
			return;
		}

		// Gallery result: the picked image's Uri is cropped directly. A null Uri ends here with
		// NeedKillApp left true.
		if (requestCode == RequestCode.RequestCode_IMG) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				if (uri == null) {
					return;
				}
				LocalDataUtil.setBoolValue(App.getAppLicationContext(), LocalDataUtil.NeedKillApp, false);
				startPhotoZoom(uri);
			}
			return;
		}
		
		// The crop returns a small bitmap in the data extra because return-data was requested.
		// When the extras are missing, nothing is saved and a toast is shown.
		if(requestCode==RequestCode.RequestCode_CROP){
			if (data == null){
				return;
			}
			Bundle extras = data.getExtras();
			if (extras != null) {
				final Bitmap photo = extras.getParcelable("data");
				if(photo!=null){
					final int device_grade_type= LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, -1);
					
					// Type 3 photos are keyed by group, e.g. group id 7 gives HsBleTeam7.jpg.
					// Other types keep the MAC-based photoName from showDeviceInfo and show the
					// bitmap at once.
					if(device_grade_type==3){
						if ( mCurrentHsBleTeam == null){
							return;
						}
						String teamKey="HsBleTeam"+mCurrentHsBleTeam.get_id();
						photoName = teamKey+".jpg";
					}else{
						setDeviceImageShow(mCurrentConnectedBleDevice==null?null:mCurrentConnectedBleDevice.getName(), photo);
					}

					// Saving runs on a worker thread. The view is then refreshed on the UI thread,
					// from the saved file or, for type 3, through the adapter.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							BitmapUtil.saveBitmap(Constant.images+photoName, photo);
							if(mCurrentConnectedBleDevice!=null||device_grade_type==3){
								if(getActivity()==null)return;
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String key=null;
										if(device_grade_type==3){
											if ( mCurrentHsBleTeam == null){
												return;
											}
											String teamKey="HsBleTeam"+mCurrentHsBleTeam.get_id();
											key = teamKey;
										}else{
											key=mCurrentConnectedBleDevice==null?null:mCurrentConnectedBleDevice.getName();
										}
										setDeviceImageShow(key,null);
									}
								});
							}
						}
					}).start();
				}
			}else{
				showToast("裁剪图片失败");
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Default photo file name, replaced by the MAC-based name in showDeviceInfo or by the group
	 * key after a type 3 crop. Camera, crop result and image display all read the current value.
	 */
	private String photoName = "photo.jpg";
	
	/**
	 * Asks the platform crop activity for a square 250 by 250 image returned inline.
	 * onActivityResult handles the result under RequestCode_CROP.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RequestCode.RequestCode_CROP);
	}

	/**
	 * Renames only when the MAC matches the current device, ignoring case. The nickname is shown
	 * only for the two known device names.
	 */
	public void setNewName(String mac,String nickName) {
		if (mCurrentConnectedBleDevice == null || !mCurrentConnectedBleDevice.getMac().equalsIgnoreCase(mac)) {
			return;
		}
		mCurrentConnectedBleDevice.setNickName(nickName);
		setDeviceNameShow(mCurrentConnectedBleDevice.getName(),nickName);
	}

	public void setHsBLENewName(int BLTeamID,String nickName) {

	}
	
	/**
	 * Switches the host to the dingshirenwu or shezhi tab. Any other id, including yaokongqi, does
	 * nothing.
	 */
	private void onBottomBarItemClick(View v){
		switch (v.getId()) {
			case R.id.remotecontrolfragment_dingshirenwu_LinearLayout:
			case R.id.remotecontrolfragment_dingshirenwu_imageView:
			((MainActivity)getActivity()).showFragment(MainActivity.FIRST);
			break;
			case R.id.remotecontrolfragment_shezhi_LinearLayout:
			case R.id.remotecontrolfragment_shezhi_imageView:
			((MainActivity)getActivity()).showFragment(MainActivity.THIRD);
			break;
			default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		if(getActivity()==null)return;
		// The type defaults to 0 here, unlike the -1 used in onSupportVisible, so a device with no
		// stored type takes the text-command path.
		int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
		switch (v.getId()) {
			case R.id.remotecontrolfragment_disconnected_sousuo_ImageView:
			case R.id.remotecontrolfragment_wuji_connected_sousuo_ImageView:
			// The chosen device comes back through the select_device intent extra, read in
			// onSupportVisible.
			currentAction = "搜索";
			Intent intent = new Intent(getActivity(), DeviceScanActivity.class);
			getActivity().startActivity(intent);
			break;
			case R.id.remotecontrolfragment_wuji_connected_tuan_RelativeLayout:
			currentAction = "";
			showPohtoMenu();
			break;
			case R.id.remotecontrolfragment_wuji_connected_lengguang_TextView:
			// Presets and power set this flag so that reSetUIAction moves the bars to the echoed
			// or local values.
			needToResetSeekBarValue = true;
			// The lengguang preset sends 80,80 for type 3 but 25,25 for types 0 and 1. Type 3 gets
			// no reply, so the UI is updated at once; type 1 waits for the write echo.
			if (type == 3) {
				LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_ZHILING_NEW, "80,80");
				mHsBlue24_startTx_ForClick(80, 80);
				reSetUIAction(new int[]{80, 80});
			} else if(type==2){
				doWidthLinkedBlockingDeque(ByteUtil.get_device_grade_type_2_value(25),true,false);
			}else{
				if(type==1){
					LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_ZHILING_NEW, "25,25");
					final byte[] data=ByteUtil.getByteArray(25, 25);
					BleManager.getInstance().write(mCurrentConnectedBleDevice,
							GattAttributes.SERVICE_UUID,
							GattAttributes.CHARACTER_UUID_PWM_CONFIG,
							data,
							new CustomBleWriteCallback(0, GattAttributes.CHARACTER_UUID_PWM_CONFIG, data));
				}else if(type==0){
					if(mCurrentConnectedBleDevice!=null){
						// onActionClick writes only when connected. The label lets the write
						// callback set the bars to 25 and highlight this button.
						onActionClick(mCurrentConnectedBleDevice.getName(),"无极_冷光","$CP025025"+",,,,,,,,,#");
					}
				}
			}
			break;
			case R.id.remotecontrolfragment_wuji_connected_nuanguang_TextView:
			needToResetSeekBarValue = true;
			// The nuanguang preset is 999,999 on every type. The stored "999,999" is what power-on
			// replays for types 1 and 3.
			if (type == 3) {
				LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_ZHILING_NEW, "999,999");
				mHsBlue24_startTx_ForClick(999, 999);
				reSetUIAction(new int[]{999, 999});
			} else if(type == 2){
				doWidthLinkedBlockingDeque(ByteUtil.get_device_grade_type_2_value(999),true,false);
			}else{
				if(type==1){
					LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_ZHILING_NEW, "999,999");
					final byte[] data=ByteUtil.getByteArray(999, 999);
					BleManager.getInstance().write(mCurrentConnectedBleDevice,
							GattAttributes.SERVICE_UUID,
							GattAttributes.CHARACTER_UUID_PWM_CONFIG,
							data,
							new CustomBleWriteCallback(0,GattAttributes.CHARACTER_UUID_PWM_CONFIG,data));
				}else if(type==0){
					if(mCurrentConnectedBleDevice!=null){
						onActionClick(mCurrentConnectedBleDevice.getName(),"无极_暖光","$CP999999"+",,,,,,,,,#");
					}
				}
			}

			break;
			case R.id.remotecontrolfragment_wuji_connected_zhongxingguang_TextView:
			needToResetSeekBarValue = true;
			// The zhongxingguang preset is the uneven pair 10,499 on every type. reSetUIAction
			// highlights this button only for exactly that pair.
			if (type == 3) {
				LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_ZHILING_NEW, "10,499");
				mHsBlue24_startTx_ForClick(10, 499);
				reSetUIAction(new int[]{10, 499});
			} else if(type==2){
				doWidthLinkedBlockingDeque(ByteUtil.get_device_grade_type_2_value(499),true,false);
			}else{
				if(type==1){
					LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_ZHILING_NEW, "10,499");
					final byte[] data=ByteUtil.getByteArray(10, 499);
					BleManager.getInstance().write(mCurrentConnectedBleDevice,
							GattAttributes.SERVICE_UUID,
							GattAttributes.CHARACTER_UUID_PWM_CONFIG,
							data,
							new CustomBleWriteCallback(0,GattAttributes.CHARACTER_UUID_PWM_CONFIG,data));
				}else if(type==0){
					if(mCurrentConnectedBleDevice!=null){
						onActionClick(mCurrentConnectedBleDevice.getName(),"无极_中性光","$CP010499"+",,,,,,,,,#");
					}
				}
			}
			break;
			case R.id.remotecontrolfragment_wuji_connected_power_ImageView:
			needToResetSeekBarValue = true;
			// Type 3 has no status feedback, so currentDeviceOpen comes from the last
			// reSetUIAction. Turning on replays CURRENT_ZHILING_NEW as "a,b", or 499,499 when
			// nothing valid is stored.
			if (type == 3) {
				if (currentDeviceOpen) {
					mHsBlue24_startTx_ForClick(0, 0);
					reSetUIAction(new int[]{0, 0});
				} else {
					String currentZhilingString = LocalDataUtil.getStringValue(getActivity(), LocalDataUtil.CURRENT_ZHILING_NEW);
					int[] data2 = LocalDataUtil.getSplitValue(currentZhilingString);
					if(data2 == null){
						mHsBlue24_startTx_ForClick(499, 499);
						reSetUIAction(new int[]{499, 499});
					} else {
						mHsBlue24_startTx_ForClick(data2[0], data2[1]);
						reSetUIAction(data2);
					}
				}
			} else if(type==2){

			}else{
				// Types 0 and 1 turn off by sending 0,0. The off state is applied when the write
				// echo arrives.
				if (currentDeviceOpen) {
					if(type==1){
						final byte[] data=ByteUtil.getByteArray(0, 0);
						BleManager.getInstance().write(mCurrentConnectedBleDevice,
								GattAttributes.SERVICE_UUID,
								GattAttributes.CHARACTER_UUID_PWM_CONFIG,
								data,
								new CustomBleWriteCallback(0,GattAttributes.CHARACTER_UUID_PWM_CONFIG,data));
					}else if(type==0){
						if(mCurrentConnectedBleDevice!=null){
							onActionClick(mCurrentConnectedBleDevice.getName(),"无极_电源","$CP000000"+",,,,,,,,,#");
						}
					}
				}else{
					// Firmware generation 1: type 1 replays the stored pair or 499,499, while type
					// 0 always sends $CP499499.
					if (currentFirmWareVisition == 1) {
						if(type==1){
							String currentZhilingString = LocalDataUtil.getStringValue(getActivity(), LocalDataUtil.CURRENT_ZHILING_NEW);
							int[] data = LocalDataUtil.getSplitValue(currentZhilingString);
							final byte[] data2;
							if(data==null){
								data2=ByteUtil.getByteArray(499, 499);
							}else{
								data2=ByteUtil.getByteArray(data[0], data[1]);
							}
							BleManager.getInstance().write(mCurrentConnectedBleDevice,
									GattAttributes.SERVICE_UUID,
									GattAttributes.CHARACTER_UUID_PWM_CONFIG,
									data2,
									new CustomBleWriteCallback(0, GattAttributes.CHARACTER_UUID_PWM_CONFIG, data2));
						}else if(type == 0){
							if(mCurrentConnectedBleDevice!=null){
								onActionClick(mCurrentConnectedBleDevice.getName(),"无极_电源","$CP499499"+",,,,,,,,,#");
							}
						}
					}else if(currentFirmWareVisition == 2){
						if(type==1){
							
							String currentZhilingString = LocalDataUtil.getStringValue(getActivity(), LocalDataUtil.CURRENT_ZHILING_NEW);
							int[] data = LocalDataUtil.getSplitValue(currentZhilingString);
							final byte[] data2;
							if(data==null){
								data2=ByteUtil.getByteArray(499, 499);
							}else{
								data2=ByteUtil.getByteArray(data[0], data[1]);
							}
							BleManager.getInstance().write(mCurrentConnectedBleDevice,
									GattAttributes.SERVICE_UUID,
									GattAttributes.CHARACTER_UUID_PWM_CONFIG,
									data2,
									new CustomBleWriteCallback(0,GattAttributes.CHARACTER_UUID_PWM_CONFIG,data2));
						}else if(type==0){
							String currentZhilingString = LocalDataUtil.getStringValue(getActivity(), LocalDataUtil.CURRENT_ZHILING);
							if (TextUtils.isEmpty(currentZhilingString)){
								currentZhilingString = "$CP499499"+",,,,,,,,,#";
							} else {
								if(currentZhilingString.equals("$CP000000"+",,,,,,,,,#")){
									currentZhilingString = "$CP499499"+",,,,,,,,,#";
								}
							}
							if(mCurrentConnectedBleDevice!=null){
								onActionClick(mCurrentConnectedBleDevice.getName(),"无极_电源",currentZhilingString);
							}
						}
					}
				}
			}
			
			break;
			// HsBlue24 receive mode shows each received packet in receiveDataTextView until it is
			// stopped.
			case R.id.remotecontrolfragment_wuji_dataReceive_startButton:
			mHsBlue24_startRx();
			break;
			case R.id.remotecontrolfragment_wuji_dataReceive_stopButton:
			mHsBlue24_stopRx();
			break;
			default:
			// Other clicks clear currentAction and go to the bottom bar tabs.
			currentAction = "";
			onBottomBarItemClick(v);
			break;
		}
	}
	
	/**
	 * Writes only for the two known names, and for them only while on or for the 无极_电源 action, so
	 * a preset tapped while off is dropped. When a command does go out, its label is kept for the
	 * write callback.
	 */
	private void onActionClick(String deviceName,String currentAction,String vlue) {
		if(!checkIsLinked())return;
		if(!(deviceName.equalsIgnoreCase(Constant.deviceNames[0])||deviceName.equalsIgnoreCase(Constant.deviceNames[1]))||currentDeviceOpen||"无极_电源".equals(currentAction)){
			// The click sound plays on its own thread and is also subject to the ALLOWSOUND
			// setting checked in playSound.
			if (Constant.playSound){
				playSound(getActivity());
			}
			this.currentAction = currentAction;
			if((deviceName.equalsIgnoreCase(Constant.deviceNames[0])||deviceName.equalsIgnoreCase(Constant.deviceNames[1]))){
				// Generation 2 keeps every non-power command so power-on can replay it. Power
				// commands are not stored, so off never becomes the remembered state.
				if (!currentAction.equals("无极_电源") && currentFirmWareVisition == 2) {
					LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_ZHILING,vlue);
				}
				BleManager.getInstance().write(mCurrentConnectedBleDevice,
						GattAttributes.SERVICE_UUID,
						GattAttributes.CHARACTER_UUID,
						vlue.getBytes(),
						new CustomBleWriteCallback(0,GattAttributes.CHARACTER_UUID, vlue.getBytes()));
			}
		}
	}
	
	/**
	 * Offers camera or gallery. Both need mounted external storage, because the photo file lives
	 * under Constant.images.
	 */
	private void showPohtoMenu(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("选择获取图片方式");
		builder.setItems(new String[] { "拍照", "从相册获取" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case 0:
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						// The camera permission is requested only when missing. goToCamera runs on
						// grant, or directly when already held.
						if(lacksPermission(PermissionManager.CAMERA)){
							Acp.getInstance(getActivity()).request(new AcpOptions.Builder()
									.setPermissions(PermissionManager.CAMERA)
									.build(),
									new AcpListener() {
										@Override
										public void onGranted() {
											goToCamera();
										}

										@Override
										public void onDenied(List<String> permissions) {
											showToast(PermissionManager.getPermissionDesc(PermissionManager.CAMERA) + "权限被拒绝");
										}
									});
						}else{
							goToCamera();
						}
					}else{
						showToast("SDCard不存在，无法拍照");
					}
					break;

					case 1:
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						// NeedKillApp is cleared before leaving for the gallery, as goToCamera
						// does for the camera.
						LocalDataUtil.setBoolValue(App.getAppLicationContext(), LocalDataUtil.NeedKillApp, false);
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						startActivityForResult(intent,RequestCode.RequestCode_IMG);
					} else {
						showToast("SDCard不存在，无法选择文件");
					}
					break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The camera writes the full image to the photoName file, and onActivityResult reads it back
	 * from the same path before cropping.
	 */
	private void goToCamera() {
		LocalDataUtil.setBoolValue(App.getAppLicationContext(), LocalDataUtil.NeedKillApp, false);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File tempFile = new File(Constant.images + photoName);
		Uri uri = UriUtils.fromFile(getActivity(),tempFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
		startActivityForResult(intent,RequestCode.RequestCode_PHOTO);
	}
	
	private void doWidthLinkedBlockingDeque(final String command, final boolean canSetUI, final boolean showBleName){
	}
	
	
	/*************************************定时任务*******************************************************************/
	
	private List<String> getTimingOpenAndCloseFromDeviceList = new ArrayList<String>();
	/**
	 * While this flag is true, schedule entries read one at a time from a type 1 device are
	 * collected in getTimingOpenAndCloseFromDeviceList. The list is set to null when collection
	 * ends and is created again on the next collect.
	 */
	private boolean getTimingOpenAndCloseFromDeviceList_boolean=false;
	/**
	 * Cleared while the user drags, so device echoes do not pull the bars away. Presets and power
	 * set it so their values are shown.
	 */
	private boolean needToResetSeekBarValue=true;
	
	/**
	 * Raised while reSetUIAction moves the bars itself, so onProgressChanged and
	 * onStopTrackingTouch do not send those values back.
	 */
	private boolean do_not_deal_seekBar_value_change = false;
	
	
	/**
	 * Each entry is 10 hex chars for 5 bytes: id, hour, minute, repeat bits, action. E.g.
	 * "03071E3E01" gives id 3, 07:30, Monday to Friday, action 1, matching what
	 * sendTimingOpenAndCloseToDeviceHandler writes. Entries of any other length are skipped.
	 */
	private void saveScheduleToDB(final List<String> getTimingOpenAndCloseFromDeviceList){
		if(getTimingOpenAndCloseFromDeviceList==null||getTimingOpenAndCloseFromDeviceList.size()<=0)return;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(mCurrentConnectedBleDevice==null)return;
				for(String hexString:getTimingOpenAndCloseFromDeviceList){
					if (TextUtils.isEmpty(hexString)||hexString.length()!=10){
						continue;
					}
					String firmwareIDHex=hexString.substring(0,2);
					String startTimeHour=hexString.substring(2,4);
					String startTimeMinute = hexString.substring(4, 6);
					String repeatDayWeek=hexString.substring(6,8);
					String operateKeyHex=hexString.substring(8,10);
					// Each pair is read as high digit times 16 plus low digit, e.g. "1E" is
					// 1*16+14 = 30.
					int firmwareID=ByteUtil.indexOf(firmwareIDHex.substring(0,1))*16+ByteUtil.indexOf(firmwareIDHex.substring(1,2));
					int startTimeHour_int=ByteUtil.indexOf(startTimeHour.substring(0,1))*16+ByteUtil.indexOf(startTimeHour.substring(1,2));
					int startTimeMinute_int=ByteUtil.indexOf(startTimeMinute.substring(0,1))*16+ByteUtil.indexOf(startTimeMinute.substring(1,2));
					// The repeat byte's binary string is read from its first char: Sunday first,
					// down to Monday at index 6. This mirrors the 2^1 to 2^7 weights used when
					// writing; e.g. 3E is 00111110, Monday to Friday.
					String repeatDayWeek_binaryString=ByteUtil.hexString2binaryString(repeatDayWeek);
					int weekDayOne=Integer.parseInt(repeatDayWeek_binaryString.substring(0,1)); //周日
					int weekDayTwo=Integer.parseInt(repeatDayWeek_binaryString.substring(1,2)); //周六
					int weekDayThree=Integer.parseInt(repeatDayWeek_binaryString.substring(2,3)); //周五
					int weekDayFour=Integer.parseInt(repeatDayWeek_binaryString.substring(3,4)); //周四
					int weekDayFive=Integer.parseInt(repeatDayWeek_binaryString.substring(4,5)); //周三
					int weekDaySix=Integer.parseInt(repeatDayWeek_binaryString.substring(5,6)); //周二
					int weekDaySeven=Integer.parseInt(repeatDayWeek_binaryString.substring(6,7)); //周一
					int operateKey=ByteUtil.indexOf(operateKeyHex.substring(0,1))*16+ByteUtil.indexOf(operateKeyHex.substring(1,2));
					// A new writable database is opened for every entry, and closed after it.
					SQLiteDatabase db=new MyDatabaseHelper(getActivity()).getWritableDatabase();
					
					// Rows are keyed by the firmware id padded to two digits, so id 3 looks up
					// "03" and id 12 looks up "12".
					TimeTaskBean model=TimingTaskDriver.findByFirmwareId(db, (firmwareID<10?"0"+firmwareID:""+firmwareID));
					if(model==null){
						 model=new TimeTaskBean();
						 model.setDeviceaddress(mCurrentConnectedBleDevice.getMac());
						 model.setAddtime(Util.getTime());
						 
						 // Day names are appended Monday first, each with a leading comma, and the
						 // first comma is then cut, e.g. Monday and Wednesday give ",一,三" then
						 // "一,三".
						 String repeatDay="";
						 if(weekDaySeven==1){
							 repeatDay=",一";
						 }
						 if(weekDaySix==1){
							 repeatDay=repeatDay+",二";
						 }
						 if(weekDayFive==1){
							 repeatDay=repeatDay+",三";
						 }
						 if(weekDayFour==1){
							 repeatDay=repeatDay+",四";
						 }
						 if(weekDayThree==1){
							 repeatDay=repeatDay+",五";
						 }
						 if(weekDayTwo==1){
							 repeatDay=repeatDay+",六";
						 }
						 if(weekDayOne==1){
							 repeatDay=repeatDay+",日";
						 }
						 if(!TextUtils.isEmpty(repeatDay)){
							 if(repeatDay.startsWith(",")){
								 repeatDay=repeatDay.substring(1, repeatDay.length());
							 }
							 if(repeatDay.endsWith(",")){
								 repeatDay=repeatDay.substring(0, repeatDay.length()-1);
							 }
						 }
						 model.setRepeatDay(repeatDay);
						 // Hour and minute are zero-padded into "HH:MM", e.g. 7 and 5 give
						 // "07:05", the format the writer splits on ':'.
						 model.setStartTime(((startTimeHour_int<10?"0"+startTimeHour_int:""+startTimeHour_int)+":")+(startTimeMinute_int<10?"0"+startTimeMinute_int:startTimeMinute_int+""));
						 model.setStatus("1");
						 model.setUpdatetime(Util.getTime());
						 model.setTargetAction(""+operateKey);
						 model.setFirmware_id(firmwareID<10?"0"+firmwareID:""+firmwareID);
						 // A new row belongs to the current device's MAC, so
						 // sendTimingOpenAndCloseToDevice later finds it by that MAC.
						 // FirmWareIDManage records the id.
						 int id=TimingTaskDriver.add(db, model);
						 Log.i("ZSS", ""+id);
						 FirmWareIDManage.INSTANCE.putValue(getActivity(),model.getFirmware_id(),model.getFirmware_id());
					}else{
						// An existing row with this id takes the device's days, time and action,
						// with status "1". Its MAC and firmware id stay as stored.
						String repeatDay="";
						 if(weekDaySeven==1){
							 repeatDay=",一";
						 }
						 if(weekDaySix==1){
							 repeatDay=repeatDay+",二";
						 }
						 if(weekDayFive==1){
							 repeatDay=repeatDay+",三";
						 }
						 if(weekDayFour==1){
							 repeatDay=repeatDay+",四";
						 }
						 if(weekDayThree==1){
							 repeatDay=repeatDay+",五";
						 }
						 if(weekDayTwo==1){
							 repeatDay=repeatDay+",六";
						 }
						 if(weekDayOne==1){
							 repeatDay=repeatDay+",日";
						 }
						 if(!TextUtils.isEmpty(repeatDay)){
							 if(repeatDay.startsWith(",")){
								 repeatDay=repeatDay.substring(1, repeatDay.length());
							 }
							 if(repeatDay.endsWith(",")){
								 repeatDay=repeatDay.substring(0, repeatDay.length()-1);
							 }
						 }
						 model.setRepeatDay(repeatDay);
						 model.setStartTime(((startTimeHour_int<10?"0"+startTimeHour_int:""+startTimeHour_int)+":")+(startTimeMinute_int<10?"0"+startTimeMinute_int:startTimeMinute_int+""));
						 model.setStatus("1");
						 model.setUpdatetime(Util.getTime());
						 model.setTargetAction(""+operateKey);
						 TimingTaskDriver.update(db, model);
						 FirmWareIDManage.INSTANCE.putValue(getActivity(),model.getFirmware_id(),model.getFirmware_id());
					}
					db.close();
				}
			}
		}).start();
		
	}
	
	//逐条读取设备中的定时任务,读到重复的一条时结束并保存到数据库
	private void doWithReadCloseTimeResponse(String response){
		// While collecting, the loop ends on an empty reply, on null from a failed read, or on a
		// repeat of an entry already seen: the list is copied, saved, and the chain moves on to
		// the version read. Any new entry is added and the characteristic is read again.
		if(getTimingOpenAndCloseFromDeviceList_boolean){
			if(TextUtils.isEmpty(response)){
				setActionAfterConnected(ActionAfterConnectedType.sendRequestCurrentDeviceVersion);
				List<String> responseList=new ArrayList<String>();
				if(getTimingOpenAndCloseFromDeviceList!=null){
					responseList.addAll(getTimingOpenAndCloseFromDeviceList);
				}
				getTimingOpenAndCloseFromDeviceList=null;
				getTimingOpenAndCloseFromDeviceList_boolean=false;
				saveScheduleToDB(responseList);
			}else if(getTimingOpenAndCloseFromDeviceList.contains(response)){
				setActionAfterConnected(ActionAfterConnectedType.sendRequestCurrentDeviceVersion);
				List<String> responseList=new ArrayList<String>();
				responseList.addAll(getTimingOpenAndCloseFromDeviceList);
				getTimingOpenAndCloseFromDeviceList=null;
				getTimingOpenAndCloseFromDeviceList_boolean=false;
				saveScheduleToDB(responseList);
			}else{
				if(getTimingOpenAndCloseFromDeviceList==null){
					getTimingOpenAndCloseFromDeviceList=new ArrayList<String>();
				}
				getTimingOpenAndCloseFromDeviceList.add(response);
				setActionAfterConnected(ActionAfterConnectedType.getTimingOpenAndCloseFromDevice);
			}
			return;
		}
		// Outside collection, a real entry on the first read of a sync starts collection. Later
		// reads are write confirmations, compared with last_naozhong_String, the entry just
		// written; a mismatch resends it.
		if(!TextUtils.isEmpty(response)&&!response.contains("00000000")&&!"0000000000".equalsIgnoreCase(response)){
			if(isFrist_getTimingOpenAndCloseFromDevice){
				isFrist_getTimingOpenAndCloseFromDevice=false;
				getTimingOpenAndCloseFromDeviceList_boolean=true;
				if(getTimingOpenAndCloseFromDeviceList==null){
					getTimingOpenAndCloseFromDeviceList=new ArrayList<String>();
				}else{
					getTimingOpenAndCloseFromDeviceList.clear();
				}
				getTimingOpenAndCloseFromDeviceList.add(response);
				setActionAfterConnected(ActionAfterConnectedType.getTimingOpenAndCloseFromDevice);
			}else{
				getTimingOpenAndCloseFromDeviceList_boolean=false;
				if(TextUtils.isEmpty(last_naozhong_String)){
					setActionAfterConnected(ActionAfterConnectedType.sendTimingOpenAndCloseToDevice);
				}else if(last_naozhong_String.equalsIgnoreCase(response)){
					doWithClockTimeResponse(response);
				}else{
					setActionAfterConnected(ActionAfterConnectedType.sendTimingOpenAndCloseToDevice);
				}
			}
		}else if(!TextUtils.isEmpty(response)&&response.contains("00000000")&&!response.substring(0, 2).equalsIgnoreCase("00")){
			setActionAfterConnected(ActionAfterConnectedType.getTimingOpenAndCloseFromDevice);
		}else{
			isFrist_getTimingOpenAndCloseFromDevice=false;
			getTimingOpenAndCloseFromDeviceList_boolean=false;
			setActionAfterConnected(ActionAfterConnectedType.sendTimingOpenAndCloseToDevice);
		}
	}
	
	/**
	 * Hex of the schedule entry most recently written to the device, compared with the read-back.
	 * It is cleared when confirmed and set again before each write.
	 */
	private String last_naozhong_String="";
	
	/**
	 * With entries left, an empty read resends the head entry. A confirming read removes the
	 * matching entry and reads again, which leads to the next entry being written. An empty list
	 * moves on to the version read.
	 */
	private void doWithClockTimeResponse(String response){
		if(scheduleByteList!=null&&scheduleByteList.size()>0){
			if(TextUtils.isEmpty(response)){
				//发送定时任务
				BleManager.getInstance().write(mCurrentConnectedBleDevice,
						GattAttributes.SERVICE_UUID,
						GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG,
						scheduleByteList.get(0),
						new CustomBleWriteCallback(0,GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG,scheduleByteList.get(0)));
			}else{
				int index=getIndex(response,scheduleByteList);
				if(index!=-1){
					scheduleByteList.remove(index);
				}
				last_naozhong_String="";
				setActionAfterConnected(ActionAfterConnectedType.getTimingOpenAndCloseFromDevice);
			}
		}else{
			setActionAfterConnected(ActionAfterConnectedType.sendRequestCurrentDeviceVersion);
		}
	}
	
	/**
	 * Returns the first index whose bytes, as hex, equal the response ignoring case, or -1 for
	 * empty input, an empty list or no match.
	 */
	private int getIndex(String response,ArrayList<byte[]> list){
		if(TextUtils.isEmpty(response)||list==null||list.size()<=0){
			return -1;
		}
		for(int i=0;i<list.size();i++){
			if(ByteUtil.bytesToHexString(list.get(i)).equalsIgnoreCase(response)){
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Dispatches read results by the characteristic that was read and by the stored device type,
	 * which decides how the bytes are decoded.
	 */
	class CustomBleReadCallback extends BleReadCallback {
		private int actionTag;
		private String cha_uuid;

		public CustomBleReadCallback(int actionTag, String cha_uuid) {
			this.actionTag = actionTag;
			this.cha_uuid = cha_uuid;
		}

		@Override
		public void onReadSuccess(byte[] data) {
			int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
			if(type==1){
				// The PWM pair goes through reSetUI, whose first call in a sync starts the clock
				// write.
				if(GattAttributes.CHARACTER_UUID_PWM_CONFIG.equalsIgnoreCase(cha_uuid)){
					String result=ByteUtil.bytesToHexString(data);
					int[] data2=ByteUtil.getIntValue(result);
					reSetUI(data2);
				}else if(GattAttributes.CHARACTER_UUID_MODE_CONFIG.equalsIgnoreCase(cha_uuid)){
					String result=new String(data);
					if(TextUtils.isEmpty(result)){
						resetMode(-1);
					}else{
						if(!TextUtils.isEmpty(result)){
							if(result.equalsIgnoreCase("1")){
								resetMode(1);
							}else if(result.equalsIgnoreCase("0")){
								resetMode(0);
							}else{
								resetMode(-1);
							}
						}else{
							resetMode(-1);
						}
					}
				}else if(GattAttributes.CHARACTER_UUID_VERSION_CONFIG.equalsIgnoreCase(cha_uuid)){
					setActionAfterConnected(ActionAfterConnectedType.getCurrentDeviceMode);
					String currentFirmWareVersion=new String(data);
					try {
						LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_FIRMWARE_VERSION,currentFirmWareVersion);
						checkUpdate(currentFirmWareVersion,mCurrentConnectedBleDevice.getName());
					} catch (Exception e) {
					}
				}else if(GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG.equalsIgnoreCase(cha_uuid)){
					// The clock characteristic is handed on as hex; an empty result is passed as
					// an empty string so the read loop treats it as the end of the list.
					String response=ByteUtil.bytesToHexString(data);
					if(TextUtils.isEmpty(response)){
						doWithReadCloseTimeResponse("");
					}else{
						doWithReadCloseTimeResponse(response);
					}
				}
			}else{
				// Type 0 devices answer on one characteristic: text starting with A or B is a
				// version string, and anything else is a $SL status reply.
				String result=new String(data);
				if(!TextUtils.isEmpty(result)){
					if(result.startsWith("A")||result.startsWith("B")){
						setActionAfterConnected(ActionAfterConnectedType.getCurrentDeviceMode);
						try {
							LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_FIRMWARE_VERSION,result);
							checkUpdate(result,mCurrentConnectedBleDevice.getName());
						} catch (Exception e) {
						}
					}else{
						if(TextUtils.isEmpty(result)){
							result = "$SL00000000,,,,,,,#";
						}
						String deviceName=mCurrentConnectedBleDevice.getName();
						if(TextUtils.isEmpty(deviceName))return;
						// An 11-char first field marks generation 2, with two 3-digit values at
						// chars 5 to 10. E.g. "$SL11025999,,,,,,,#" sets the bars to 2500 and
						// 99900 and stores "$CP025999,,,,,,,,,#"; nothing is stored when both
						// values are 000.
						if (result.split(",")[0].length() == 11){
							currentFirmWareVisition = 2;
							String data0 = result.substring(5, 8);
							String data1 = result.substring(8, 11);
							int data_0 = Integer.parseInt(data0);
							int data_1 = Integer.parseInt(data1);
							wuji_connected_seekBar_up_SeekBar.setProgress(data_0*multiple);
							wuji_connected_seekBar_down_SeekBar.setProgress(data_1*multiple);
							
							if (!(data0.equals("000") && data1.equals("000"))) {
								LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_ZHILING, "$CP"+data0+data1+",,,,,,,,,#");
							}
							
						}else{
							currentFirmWareVisition = 1;
						}
						// Chars 3 and 4 give the power state: $SL00 and $SL10 mean off, $SL11 and
						// $SL01 mean on, and any other reply counts as off.
						if(result.startsWith("$SL00")||result.startsWith("$SL10")){
							result = "0";
						}else if(result.startsWith("$SL11")||result.startsWith("$SL01")){
							result = "1";
						}
						if(!TextUtils.isEmpty(result)&&"1".equals(result)){
							currentDeviceOpen=true;
							setPowerImageShow(deviceName,true);
						}else{
							currentDeviceOpen=false;
							setPowerImageShow(deviceName,false);
						}
						// After a type 0 status reply, the clock is set with a $TC command and the
						// version characteristic is read directly, not through
						// setActionAfterConnected.
						sendCurrentTimeToDevice();
						sendRequestCurrentDeviceVersion();
					}
				}
			}
		}

		/**
		 * Only type 1 failures are handled, and each one moves the chain on so a failed step
		 * cannot stall the sync. reSetUI(null) still starts the clock write on the first status
		 * failure.
		 */
		@Override
		public void onReadFailure(BleException e) {
			int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
			if(type==1){
				if(GattAttributes.CHARACTER_UUID_PWM_CONFIG.equalsIgnoreCase(cha_uuid)){
					reSetUI(null);
				}else if(GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG.equalsIgnoreCase(cha_uuid)){
					doWithReadCloseTimeResponse(null);
				}else if(GattAttributes.CHARACTER_UUID_VERSION_CONFIG.equalsIgnoreCase(cha_uuid)){
					setActionAfterConnected(ActionAfterConnectedType.getCurrentDeviceMode);
				}else if(GattAttributes.CHARACTER_UUID_MODE_CONFIG.equalsIgnoreCase(cha_uuid)){
					resetMode(-1);
				}
			}
		}
	}
	
	
	/**
	 * The written bytes are kept so the success handler can act on what was sent. For type 1 the
	 * PWM echo is decoded from the request itself, not from a device reply.
	 */
	class CustomBleWriteCallback extends BleWriteCallback{
		private int actionTag;
		private byte[] data;
		private String cha_uuid;

		public CustomBleWriteCallback(int actionTag, String cha_uuid, byte[] data) {
			this.actionTag = actionTag;
			this.cha_uuid = cha_uuid;
			this.data = data;
		}

		@Override
		public void onWriteSuccess() {
			int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
			
			if(type==1){
				// A successful PWM write is shown as if it had been read back. A written mode of
				// "1" or "0" is stored as is, and any other value as 2.
				if(GattAttributes.CHARACTER_UUID_PWM_CONFIG.equalsIgnoreCase(cha_uuid)){
					String result=ByteUtil.bytesToHexString(data);
					int[] data2=ByteUtil.getIntValue(result);
					if(data2!=null){						
						reSetUI(data2);
					}
				}else if(GattAttributes.CHARACTER_UUID_MODE_CONFIG.equalsIgnoreCase(cha_uuid)){
					String result=new String(data);
					if(!TextUtils.isEmpty(result)){
						if(result.equalsIgnoreCase("1")){
							resetMode(1);
						}else if(result.equalsIgnoreCase("0")){
							resetMode(0);
						}else{
							resetMode(2);
						}
					}else{
						resetMode(-1);
					}
				}else if(GattAttributes.CHARACTER_UUID_CURRENTTIME_CONFIG.equalsIgnoreCase(cha_uuid)){
					setActionAfterConnected(ActionAfterConnectedType.getTimingOpenAndCloseFromDevice);
				}else if(GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG.equalsIgnoreCase(cha_uuid)){
					setActionAfterConnected(ActionAfterConnectedType.getTimingOpenAndCloseFromDevice);
				}
				
			}else if(type==0){
				
				String result=new String(data);
				// $CT schedule echoes need no UI change. $CL and $CP echoes are applied only when
				// currentAction was set by a click.
				if(result.startsWith("$CT")){//定时任务
				}else if(result.startsWith("$CL")||result.startsWith("$CP")){//控制LED
					if(TextUtils.isEmpty(currentAction))
						return;
					String response = new String(data);
					String deviceName=mCurrentConnectedBleDevice.getName();
					if(!TextUtils.isEmpty(deviceName)){
						if((deviceName.equalsIgnoreCase(Constant.deviceNames[0])||(deviceName.equalsIgnoreCase(Constant.deviceNames[1])))){
							if("无极_电源".equals(currentAction)){
								if (!TextUtils.isEmpty(response)) {
									// An off echo clears the power state and zeroes the bars.
									// Other power commands are parsed at chars 3 to 8, e.g.
									// "$CP499499,,,,,,,,,#" gives 499 and 499 and moves both bars
									// to 49900.
									if(("$CP000000"+",,,,,,,,,#").equals(response)){
										currentDeviceOpen = false;
										wuji_connected_power_ImageView.setImageResource(R.mipmap.power_off);
										//圈圈拖到0位置
										wuji_connected_seekBar_up_SeekBar.setProgress(0);
										wuji_connected_seekBar_down_SeekBar.setProgress(0);
									} else {
										currentDeviceOpen = true;
										wuji_connected_power_ImageView.setImageResource(R.mipmap.power_on);
										String CL_Str = response;
										String CLLLLL_Str = CL_Str.substring(3, 6);
										String WWWWWW_Str = CL_Str.substring(6, 9);
										int CLLLLL = Integer.parseInt(CLLLLL_Str);
										int WWWWWW = Integer.parseInt(WWWWWW_Str);
										wuji_connected_seekBar_up_SeekBar.setProgress(CLLLLL*multiple);
										wuji_connected_seekBar_down_SeekBar.setProgress(WWWWWW*multiple);
									}
								}
							}else if("无极_暖光".equals(currentAction)){
								wuji_switch_status = 1;

								//圈圈拖到999位置
								wuji_connected_seekBar_up_SeekBar.setProgress(999*multiple);
								wuji_connected_seekBar_down_SeekBar.setProgress(999*multiple);
								
								wuji_connected_nuanguang_TextView.setBackgroundColor(getResources().getColor(R.color.lanse));
								wuji_connected_zhongxingguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
								wuji_connected_lengguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
							}else if("无极_中性光".equals(currentAction)){
								wuji_switch_status = 2;
								//圈圈拖到10 499位置
								wuji_connected_seekBar_up_SeekBar.setProgress(10*multiple);
								wuji_connected_seekBar_down_SeekBar.setProgress(499*multiple);
								
								wuji_connected_nuanguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
								wuji_connected_zhongxingguang_TextView.setBackgroundColor(getResources().getColor(R.color.lanse));
								wuji_connected_lengguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
							}else if("无极_冷光".equals(currentAction)){
								wuji_switch_status = 3;
								//圈圈拖到25位置
								wuji_connected_seekBar_up_SeekBar.setProgress(25*multiple);
								wuji_connected_seekBar_down_SeekBar.setProgress(25*multiple);
								
								wuji_connected_nuanguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
								wuji_connected_zhongxingguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
								wuji_connected_lengguang_TextView.setBackgroundColor(getResources().getColor(R.color.lanse));
							}
						}
					}
					// Cleared so later echoes with no click behind them leave the UI alone.
					currentAction="";
				}else if(result.startsWith("$FD")){
					
				}else if(result.startsWith("$JY")){
					
				}else if(result.startsWith("$TC")){
					// A $TC clock echo starts the schedule send for type 0.
					sendTimingOpenAndCloseToDevice();
				}else if(result.startsWith("$TVER")){
					String response=result;
					// The version is the text left after removing $TVER, commas and #, e.g.
					// "$TVER1.2,#" becomes "1.2".
					String currentFirmWareVersion=response.replace("$TVER", "").replace(",", "").replace("#", "");
					setActionAfterConnected(ActionAfterConnectedType.getCurrentDeviceMode);
					
					try {
						LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_FIRMWARE_VERSION,currentFirmWareVersion);
						checkUpdate(currentFirmWareVersion,mCurrentConnectedBleDevice.getName());
					} catch (Exception e) {
					}
				}
			}
		}
		
		@Override
		public void onWriteFailure(BleException e) {
			int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
			if(type==1){
				if(GattAttributes.CHARACTER_UUID_CURRENTTIME_CONFIG.equalsIgnoreCase(cha_uuid)){
					setActionAfterConnected(ActionAfterConnectedType.getTimingOpenAndCloseFromDevice);
				}else if(GattAttributes.CHARACTER_UUID_PWM_CONFIG.equalsIgnoreCase(cha_uuid)){
					reSetUI(null);
				}else if(GattAttributes.CHARACTER_UUID_MODE_CONFIG.equalsIgnoreCase(cha_uuid)){
					resetMode(-1);
				}else if(GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG.equalsIgnoreCase(cha_uuid)){
					setActionAfterConnected(ActionAfterConnectedType.getTimingOpenAndCloseFromDevice);
				}
			}
		}
	}
	
	
	/**
	 * Null means schedules have not been loaded for this sync, so sendTimingOpenAndCloseToDevice
	 * reads them from the database. Entries are removed as the device confirms them.
	 */
	private ArrayList<byte[]> scheduleByteList = null;
	/**
	 * Receives the loaded schedules with what 1 and the task list in obj, on the thread that
	 * created the fragment, and encodes and writes them there.
	 */
	private Handler sendTimingOpenAndCloseToDeviceHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				if (!checkIsLinked()){
					return;
				}
				if (LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0) == 1) {
					List<TimeTaskBean> taskBeans = (List<TimeTaskBean>)msg.obj;
					if(scheduleByteList==null){
						scheduleByteList=new ArrayList<byte[]>();
					} else {
						scheduleByteList.clear();
					}
					if(taskBeans!=null&&taskBeans.size()>0){
						for (TimeTaskBean timeTaskBean : taskBeans) {
							// Entry bytes are id, hour, minute, repeat bits and action; the repeat
							// bits weigh Monday 2 up to Sunday 128. E.g. id "03", "07:30", Monday
							// to Friday (2+4+8+16+32 = 62) and action "1" give 03 07 1E 3E 01.
							byte[] scheduleByte = new byte[5];
							scheduleByte[0] = (byte)(Integer.parseInt(timeTaskBean.getFirmware_id()) & 0xff);//定时ID
							String[] startTimes_start = timeTaskBean.getStartTime().split(":");
							int startHour = Integer.parseInt(startTimes_start[0]);
							int startMinute = Integer.parseInt(startTimes_start[1]);
							scheduleByte[1] = (byte)(startHour & 0xff);//开始时间的时
							scheduleByte[2] = (byte)(startMinute & 0xff);//开始时间的分
							String repeatDay=timeTaskBean.getRepeatDay();
							int repeatDay_00 = 0;
							if (!TextUtils.isEmpty(repeatDay)) {
								double dayWeight = 0;
								if (repeatDay.indexOf("一") != -1) {
									dayWeight = Math.pow(2, 1);
									repeatDay_00 += dayWeight;
								}
								if (repeatDay.indexOf("二") != -1) {
									dayWeight = Math.pow(2, 2);
									repeatDay_00 += dayWeight;
								}
								if (repeatDay.indexOf("三") != -1) {
									dayWeight = Math.pow(2, 3);
									repeatDay_00 += dayWeight;
								}
								if (repeatDay.indexOf("四") != -1) {
									dayWeight = Math.pow(2, 4);
									repeatDay_00 += dayWeight;
								}
								if (repeatDay.indexOf("五") != -1) {
									dayWeight = Math.pow(2, 5);
									repeatDay_00 += dayWeight;
								}
								if (repeatDay.indexOf("六") != -1) {
									dayWeight = Math.pow(2, 6);
									repeatDay_00 += dayWeight;
								}
								if (repeatDay.indexOf("日") != -1) {
									dayWeight = Math.pow(2, 7);
									repeatDay_00 += dayWeight;
								}
							}
							scheduleByte[3] = (byte)(repeatDay_00 & 0xff);//重复日期
							scheduleByte[4] = (byte)(Integer.parseInt(timeTaskBean.getTargetAction()) & 0xff);//操作
							scheduleByteList.add(scheduleByte);
						}
						if(scheduleByteList!=null&&scheduleByteList.size()>0){
							// Only the head entry is written. Its hex is kept so the read-back in
							// doWithReadCloseTimeResponse can confirm it before the next entry
							// goes out.
							last_naozhong_String=ByteUtil.bytesToHexString(scheduleByteList.get(0));
							//发送定时任务
							BleManager.getInstance().write(mCurrentConnectedBleDevice,
									GattAttributes.SERVICE_UUID,
									GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG,
									scheduleByteList.get(0),
									new CustomBleWriteCallback(ActionAfterConnectedType.sendTimingOpenAndCloseToDevice.ordinal(),GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG,scheduleByteList.get(0)));
						}else{
							setActionAfterConnected(ActionAfterConnectedType.sendRequestCurrentDeviceVersion);
						}
					}else{
						setActionAfterConnected(ActionAfterConnectedType.sendRequestCurrentDeviceVersion);
					}
				}else if (LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0) == 0) {
					// Type 0 gets one text command per task, written back to back without waiting
					// for echoes. E.g. id 3, status "1", "07:30", Monday to Friday and action "1"
					// give "$CT031073000111111#".
					List<TimeTaskBean> taskBeans = (List<TimeTaskBean>)msg.obj;
					for (int i = 0 ; i < taskBeans.size() ; i++) {
						// The command id comes from getId, not from the firmware id used for type
						// 1.
						int firmwareID_int = Integer.valueOf(taskBeans.get(i).getId());//定时ID
						String firmwareID_String = "" ;
						String lastString = "";
						if (firmwareID_int < 10) {
							firmwareID_String = "$CT0"+firmwareID_int;
						} else {
							firmwareID_String = "$CT"+firmwareID_int;
						}
						lastString += firmwareID_String ;
						lastString += taskBeans.get(i).getStatus();//开关
						String stringString_02 = lastString;
						stringString_02 += taskBeans.get(i).getStartTime().replace(":", "");
						String repeatDay=taskBeans.get(i).getRepeatDay();
						// Day flags run from Sunday first to Monday last, one digit each, and are
						// all zeros when no days are set.
						if (!TextUtils.isEmpty(repeatDay)) {
							if (repeatDay.indexOf("日") != -1) {
								stringString_02 += "1";
							} else {
								stringString_02 += "0";
							}
							if (repeatDay.indexOf("六") != -1) {
								stringString_02 += "1";
							} else {
								stringString_02 += "0";
							}
							if (repeatDay.indexOf("五") != -1) {
								stringString_02 += "1";
							} else {
								stringString_02 += "0";
							}
							if (repeatDay.indexOf("四") != -1) {
								stringString_02 += "1";
							} else {
								stringString_02 += "0";
							}
							if (repeatDay.indexOf("三") != -1) {
								stringString_02 += "1";
							} else {
								stringString_02 += "0";
							}
							if (repeatDay.indexOf("二") != -1) {
								stringString_02 += "1";
							} else {
								stringString_02 += "0";
							}
							if (repeatDay.indexOf("一") != -1) {
								stringString_02 += "1";
							} else {
								stringString_02 += "0";
							}
						} else {
							stringString_02 += "0000000";
						}
						stringString_02 += taskBeans.get(i).getTargetAction();
						stringString_02 += "#";
						final String data1 = stringString_02;
						//发送定时任务
						BleManager.getInstance().write(
								mCurrentConnectedBleDevice,
								GattAttributes.SERVICE_UUID,
								GattAttributes.CHARACTER_UUID,
								data1.getBytes(),
								new CustomBleWriteCallback(ActionAfterConnectedType.sendTimingOpenAndCloseToDevice.ordinal(), GattAttributes.CHARACTER_UUID, data1.getBytes()));
					}
				}
			}
		}
	};
	
	/**
	 * The reply goes through CustomBleReadCallback to doWithReadCloseTimeResponse.
	 */
	private void getTimingOpenAndCloseFromDevice() {
		if(checkIsLinked()){
			BleManager.getInstance().read(mCurrentConnectedBleDevice,
					GattAttributes.SERVICE_UUID,
					GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG,
					new CustomBleReadCallback(ActionAfterConnectedType.getTimingOpenAndCloseFromDevice.ordinal(), GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG));
		}
	}
	
	/**
	 * The first call in a sync loads this device's schedules by MAC on a worker thread and hands
	 * them to the handler; later calls just resend the head entry. With no device, no schedules or
	 * an empty list, the chain moves on to the version read.
	 */
	private void sendTimingOpenAndCloseToDevice() {
		if (scheduleByteList == null) {
			scheduleByteList = new ArrayList<byte[]>();
			if (mCurrentConnectedBleDevice != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						SQLiteDatabase db=new MyDatabaseHelper(getActivity()).getWritableDatabase();
						List<TimeTaskBean> taskBeans=TimingTaskDriver.find(db, mCurrentConnectedBleDevice.getMac());
						db.close();
						if(taskBeans!=null&&taskBeans.size()>0){
							Message message = new Message();
							message.obj = taskBeans;
							message.what = 1;
							sendTimingOpenAndCloseToDeviceHandler.sendMessage(message);
						}else{
							setActionAfterConnected(ActionAfterConnectedType.sendRequestCurrentDeviceVersion);
						}
					}
				}).start();
			} else {
				setActionAfterConnected(ActionAfterConnectedType.sendRequestCurrentDeviceVersion);
			}
		} else {
			if(scheduleByteList!=null&&scheduleByteList.size()>0){
				last_naozhong_String=ByteUtil.bytesToHexString(scheduleByteList.get(0));
				//发送定时任务
				BleManager.getInstance().write(
						mCurrentConnectedBleDevice,
						GattAttributes.SERVICE_UUID,
						GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG,
						scheduleByteList.get(0),
						new CustomBleWriteCallback(ActionAfterConnectedType.sendTimingOpenAndCloseToDevice.ordinal(), GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG, scheduleByteList.get(0)));
			}else{
				setActionAfterConnected(ActionAfterConnectedType.sendRequestCurrentDeviceVersion);
			}
		}
	}
	
	/**
	 * Type 1 reads the binary PWM pair and type 0 reads the text status; other types read nothing.
	 */
	private void getCurrentDeviceStatus() {
		if(checkIsLinked()){
			int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
			if(type==1){
				BleManager.getInstance().read(mCurrentConnectedBleDevice,
						GattAttributes.SERVICE_UUID,
						GattAttributes.CHARACTER_UUID_PWM_CONFIG,
						new CustomBleReadCallback(ActionAfterConnectedType.getCurrentDeviceStatus.ordinal(), GattAttributes.CHARACTER_UUID_PWM_CONFIG));
			}else if(type==0){
				BleManager.getInstance().read(mCurrentConnectedBleDevice,
						GattAttributes.SERVICE_UUID,
						GattAttributes.CHARACTER_UUID,
						new CustomBleReadCallback(ActionAfterConnectedType.getCurrentDeviceStatus.ordinal(), GattAttributes.CHARACTER_UUID));
			}
		}
	}
	
	/**
	 * Only type 1 has a mode characteristic. Its reply ends the sync through resetMode.
	 */
	private void getCurrentDeviceMode() {
		int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
		if(type==1){
			BleManager.getInstance().read(mCurrentConnectedBleDevice,
					GattAttributes.SERVICE_UUID,
					GattAttributes.CHARACTER_UUID_MODE_CONFIG,
					new CustomBleReadCallback(ActionAfterConnectedType.getCurrentDeviceMode.ordinal(), GattAttributes.CHARACTER_UUID_MODE_CONFIG));
		}
	}
	
	/**
	 * Type 1 writes Util.getCurrentTimeNew to its clock characteristic, and type 0 sends a $TC
	 * command. The write callbacks then start the schedule phase.
	 */
	private void sendCurrentTimeToDevice() {
		if(checkIsLinked()){
			int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
			if(type==1){
				final String data=Util.getCurrentTimeNew();
				BleManager.getInstance().write(mCurrentConnectedBleDevice,
						GattAttributes.SERVICE_UUID,
						GattAttributes.CHARACTER_UUID_CURRENTTIME_CONFIG,
						data.getBytes(),
						new CustomBleWriteCallback(ActionAfterConnectedType.sendCurrentTimeToDevice.ordinal(), GattAttributes.CHARACTER_UUID_CURRENTTIME_CONFIG, data.getBytes()));
			}else if(type==0){
				String vlue="$TC"+ Util.getCurrentTime()+",,,,,,,,#";
				BleManager.getInstance().write(mCurrentConnectedBleDevice,
						GattAttributes.SERVICE_UUID,
						GattAttributes.CHARACTER_UUID,
						vlue.getBytes(),
						new CustomBleWriteCallback(ActionAfterConnectedType.sendCurrentTimeToDevice.ordinal(),GattAttributes.CHARACTER_UUID, vlue.getBytes()));
			}
		}
	}
	
	/**
	 * The reply stores the firmware version, starts the mode read and runs the update check.
	 */
	private void sendRequestCurrentDeviceVersion() {
		if(checkIsLinked()){
			BleManager.getInstance().read(mCurrentConnectedBleDevice,
					GattAttributes.SERVICE_UUID,
					GattAttributes.CHARACTER_UUID_VERSION_CONFIG,
					new CustomBleReadCallback(ActionAfterConnectedType.sendRequestCurrentDeviceVersion.ordinal(), GattAttributes.CHARACTER_UUID_VERSION_CONFIG));
		}
	}
	
	
	/**
	 * Sends the two bar values, each floored to 1 so a slider never sends 0,0, the power-off pair;
	 * e.g. progress 50 gives 0, which is sent as 1. synchronized keeps the pair and the
	 * previousResult fields consistent across callers.
	 */
	private synchronized void sendSeDuLiangDu(boolean needSaveSeekbarValueToDb) {
		if(getActivity()==null)return;
		if(!checkIsLinked())return;
		int[] result=new int[2];
		result[0]=(wuji_connected_seekBar_up_SeekBar.getProgress()/multiple);
		result[1]=(wuji_connected_seekBar_down_SeekBar.getProgress()/multiple);
		if(result[0]<=1){
			result[0]=1;
		}
		if(result[1]<=1){
			result[1]=1;
		}
		previousResult0=result[0];
		previousResult1=result[1];
		int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
		// Type 3 has no echo, so the UI is updated directly from the sent pair.
		if(type==3){
			mHsBlue24_startTx_ForSilder(previousResult0, previousResult1);
			reSetUIAction(new int[]{previousResult0, previousResult1});
		} else if(type==1){
			// Type 1 remembers the pair as "a,b" for power-on, and shows it when the write
			// succeeds.
			LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_ZHILING_NEW, previousResult0 + "," + previousResult1);
			final byte[] data=ByteUtil.getByteArray(previousResult0, previousResult1);
			BleManager.getInstance().write(mCurrentConnectedBleDevice,
					GattAttributes.SERVICE_UUID,
					GattAttributes.CHARACTER_UUID_PWM_CONFIG,
					data,
					new CustomBleWriteCallback(0,GattAttributes.CHARACTER_UUID_PWM_CONFIG,data));
		}else if(type==0){
			// Values are zero-padded to three digits, e.g. 7 and 45 give "007" and "045", so 7,499
			// becomes "$CP007499,,,,,,,,,#". Longer values become 999.
			String data1=result[0]+"";
			String data2=result[1]+"";
			if(data1.length()<=0){
				data1="000";
			}else{
				if(data1.length()<=1){
					data1="00"+data1;
				}else if(data1.length()<=2){
					data1="0"+data1;
				}else if(data1.length()<=3){
					
				}else{
					data1="999";
				}
			}
			if(data2.length()<=0){
				data2="000";
			}else{
				if(data2.length()<=1){
					data2="00"+data2;
				}else if(data2.length()<=2){
					data2="0"+data2;
				}else if(data2.length()<=3){
					
				}else{
					data2="999";
				}
			}
			
			final String command="$CP"+data1+data2+",,,,,,,,,#";
			// An empty action means the echo of this command changes no UI. Any lit preset is
			// cleared, because the pair no longer matches it.
			currentAction = "";
			if (wuji_switch_status == 1) {
				wuji_switch_status = 0;
				//无极_暖光
				wuji_connected_nuanguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
			} else if (wuji_switch_status == 2) {
				wuji_switch_status = 0;
				//无极_中性光
				wuji_connected_zhongxingguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
			} else if (wuji_switch_status == 3) {
				wuji_switch_status = 0;
				//无极_冷光
				wuji_connected_lengguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
			}
			
			if (currentFirmWareVisition == 2) {
				LocalDataUtil.setValue(getActivity(), LocalDataUtil.CURRENT_ZHILING,command);
			}
			BleManager.getInstance().write(mCurrentConnectedBleDevice, 
					GattAttributes.SERVICE_UUID,
					GattAttributes.CHARACTER_UUID,
					command.getBytes(),
					new CustomBleWriteCallback(0,GattAttributes.CHARACTER_UUID, command.getBytes()));
		}
	}

	/**
	 * The pair last sent by sendSeDuLiangDu; -1 before the first send.
	 */
	private int previousResult0=-1;
	private int previousResult1=-1;
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		if(do_not_deal_seekBar_value_change)return;
		int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
		if(type==3){
			needToResetSeekBarValue=false;
            sendSeDuLiangDu(false);
		}else if(type == 2){
			doWidthLinkedBlockingDeque(ByteUtil.get_device_grade_type_2_value(seekBar.getProgress()/multiple), true, false);
		}else{
			if(!checkIsLinked())return;
			if(!currentDeviceOpen)return;
			int result0=(seekBar.getProgress()/multiple);
			if(result0<=0){
				return;
			}
			if(!fromUser){//不是用户自己触发的
				return;
			}
            needToResetSeekBarValue=false;
            sendSeDuLiangDu(false);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		if(do_not_deal_seekBar_value_change)return;
		int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
		if(type==3){
			sendSeDuLiangDu(true);
		}else if(type == 2){
			doWidthLinkedBlockingDeque(ByteUtil.get_device_grade_type_2_value(seekBar.getProgress()/multiple), true, false);
		}else{
			// Types 0 and 1 need the same link, power and nonzero-value conditions as
			// onProgressChanged, but a release is always treated as user input.
			if(!checkIsLinked())return;
			if(!currentDeviceOpen)return;
			int result0=(seekBar.getProgress()/multiple);
			if(result0<=0){
				return;
			}
			// The released value is written five times: now, then at 100, 200, 300 and 400 ms on
			// the UI thread, each only while still attached. So the final writes come after any
			// writes queued during the drag. One timer runs the four, and its thread ends after
			// the last.
			needToResetSeekBarValue=false;
            sendSeDuLiangDu(true);
            final Timer sendTimer = new Timer();
            sendTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendSeDuLiangDu(true);
							}
						});
					}
				}
			}, 100);
            sendTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendSeDuLiangDu(true);
							}
						});
					}
				}
			}, 200);
            sendTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendSeDuLiangDu(true);
							}
						});
					}
				}
			}, 300);
            sendTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendTimer.cancel();
					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendSeDuLiangDu(true);
							}
						});
					}
				}
			}, 400);
		}
	}
	
	/**
	 * The first status of a sync, even a failed one with null data, starts the clock write. Later
	 * calls only update the UI.
	 */
	private void reSetUI(int[] data){
		if(!hasGetCurrentDeviceStatus){
			hasGetCurrentDeviceStatus=true;
			//只有连接上之后,第一次读取到状态的时候才会发送发送当前时间给设备
			setActionAfterConnected(ActionAfterConnectedType.sendCurrentTimeToDevice);
		}
		reSetUIAction(data);
	}
	
	/**
	 * Anything but a pair is ignored. E.g. 0,0 shows off, 999,999 lights nuanguang, 10,499 lights
	 * zhongxingguang and 80,80 lights lengguang; any other pair shows on with no preset lit.
	 */
	private void reSetUIAction(int[] data){
		if(data==null||data.length!=2){
			return;
		}
		if(needToResetSeekBarValue){
			do_not_deal_seekBar_value_change=true;
			wuji_connected_seekBar_up_SeekBar.setProgress(data[0]*multiple);
			wuji_connected_seekBar_down_SeekBar.setProgress(data[1]*multiple);
			do_not_deal_seekBar_value_change=false;
		}
		if(data[0]==0&&data[1]==0){
			currentDeviceOpen=false;
			wuji_connected_power_ImageView.setImageResource(R.mipmap.power_off);
			wuji_connected_lengguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
			wuji_connected_nuanguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
			wuji_connected_zhongxingguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
		}else{
			currentDeviceOpen=true;
			wuji_connected_power_ImageView.setImageResource(R.mipmap.power_on);
			if(data[0]==999&&data[1]==999){
				//暖光
				wuji_connected_nuanguang_TextView.setBackgroundColor(getResources().getColor(R.color.lanse));
				wuji_connected_zhongxingguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
				wuji_connected_lengguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
			}else if(data[0]==10&&data[1]==499){
				//中性光
				wuji_connected_nuanguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
				wuji_connected_zhongxingguang_TextView.setBackgroundColor(getResources().getColor(R.color.lanse));
				wuji_connected_lengguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
			}else if(data[0]==80&&data[1]==80){
				//冷光
				wuji_connected_nuanguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
				wuji_connected_zhongxingguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
				wuji_connected_lengguang_TextView.setBackgroundColor(getResources().getColor(R.color.lanse));
			}else{
				wuji_connected_lengguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
				wuji_connected_nuanguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
				wuji_connected_zhongxingguang_TextView.setBackgroundColor(getResources().getColor(R.color.alltransparent));
			}
		}
	}
	
	
	/**
	 * Ends the sync in every case, closing the progress dialog and cancelling the timeout. Modes
	 * 0, 1 and 2 are stored as SWITCHFUNCTION, and -1 stores nothing.
	 */
	private void resetMode(int mode) {
		dismissSynDataProgressDialog();
		cancelSynDataTimeOut();
		if (mode==-1) {
			return ;
		} else if (mode==0) {
			LocalDataUtil.setValue(getActivity(),LocalDataUtil.SWITCHFUNCTION, "0");
		}else if (mode==1){
			LocalDataUtil.setValue(getActivity(),LocalDataUtil.SWITCHFUNCTION, "1");
		}else if (mode==2){
			LocalDataUtil.setValue(getActivity(),LocalDataUtil.SWITCHFUNCTION, "2");
		}
	}
	
	/**
	 * Builds a filter for Constant.moveTaskToBack_action only.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.moveTaskToBack_action);
		return intentFilter;
	}
	
	/**
	 * Type 3 has no link, so it always counts as linked. Otherwise a lost link resets the screen
	 * to the disconnected view, closes progress dialogs and offers a reconnect, so callers just
	 * return on false.
	 */
	public boolean checkIsLinked(){
		int type = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
		if(type==3){
			return true;
		}
		if(!isCurrentDeviceConnected()){
			dismissSynDataProgressDialog();
			cancelSynDataTimeOut();
			setIncludeViewVisible("");
			dismissCustomProgressDialog();
			onConnectFail();
			Log.i("onConnectFail", "checkIsLinked");
			return false;
		}else{
			return true;
		}
	}

	public boolean isCurrentDeviceConnected(){
		return mCurrentConnectedBleDevice != null&&BleManager.getInstance().isConnected(mCurrentConnectedBleDevice);
	}
	

	/**
	 * Opens Bluetooth settings, or general settings when no activity can handle the Bluetooth
	 * action.
	 */
	private void showBlueErrorDialog() {
		AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
		builder.setTitle("提示:");
		builder.setMessage("蓝牙未开启,是否设置蓝牙?");
		builder.setPositiveButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});
		
		
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
				boolean canResolveIntent = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
				if (!canResolveIntent) {
					intent.setAction(Settings.ACTION_SETTINGS);
				}
				startActivity(intent);
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	/**
	 * Plays only when the ALLOWSOUND setting is on, which is the default, and plays on a new
	 * thread so the UI thread is not held.
	 */
	public void playSound(final Context mContext) {
		if (!LocalDataUtil.getBoolValue(getActivity(), LocalDataUtil.ALLOWSOUND, true)) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				MediaPlayerUtil.playRaw(mContext, R.raw.global);
			}
		}).start();
	}
	
	/**
	 * Sends within the app through LocalBroadcastManager; the byte overload below does the same
	 * for binary content.
	 */
	private void sendBroadCast(String action,String key,String content){
		final Intent intent = new Intent(action);
		intent.putExtra(key, content);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	private void sendBroadCast(String action,String key,byte[] content){
		final Intent intent = new Intent(action);
		intent.putExtra(key, content);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	
	/**
	 * Photos of BLE devices are named after the MAC with .jpg appended.
	 */
	private void setPhotoName(String deviceMac){
		this.photoName = deviceMac+".jpg";
	}

	
	/**
	 * An empty name shows the disconnected view. Only the two known names switch to the connected
	 * view; any other name leaves both views as they are.
	 */
	private void setIncludeViewVisible(final String originDeviceName){
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(TextUtils.isEmpty(originDeviceName)){
					include_disconnected_view.setVisibility(View.VISIBLE);
					include_wuji_connected_view.setVisibility(View.GONE);
				}else{
					if((Constant.deviceNames[0].equalsIgnoreCase(originDeviceName)||Constant.deviceNames[1].equalsIgnoreCase(originDeviceName))){
						include_disconnected_view.setVisibility(View.GONE);
						include_wuji_connected_view.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
	}
	
	/**
	 * Type 3 only refreshes the pager adapter. Otherwise a given bitmap is shown at once; with
	 * none, the photoName file is decoded, or a placeholder with the camera hint is shown when no
	 * file exists. Only the two known names are drawn.
	 */
	private synchronized void setDeviceImageShow(final String originDeviceName,final Bitmap tempBitmap){
		int type= LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, -1);
		if(type==3){
			if(tuAnAdapter!=null){
				tuAnAdapter.notifyDataSetChanged();
			}
		}else{
			if(tempBitmap!=null){
				if(!TextUtils.isEmpty(originDeviceName)&&((Constant.deviceNames[0].equalsIgnoreCase(originDeviceName)||Constant.deviceNames[1].equalsIgnoreCase(originDeviceName)))){
					wuji_connected_photo_ImageView.setImageBitmap(tempBitmap);
					wuji_connected_camera_LinearLayout.setVisibility(View.GONE);
				}
			}else{
				String path = Constant.images + photoName;
	    		File file = new File(path);
	    		if (file.exists()) {
	    			Bitmap bt = BitmapFactory.decodeFile(path);
	    			if(!TextUtils.isEmpty(originDeviceName)&&((Constant.deviceNames[0].equalsIgnoreCase(originDeviceName)||Constant.deviceNames[1].equalsIgnoreCase(originDeviceName))))
	    			{
	    				wuji_connected_photo_ImageView.setImageBitmap(bt);
	        			wuji_connected_camera_LinearLayout.setVisibility(View.GONE);
	    			}
				} else {
					if(!TextUtils.isEmpty(originDeviceName)&&((Constant.deviceNames[0].equalsIgnoreCase(originDeviceName)||Constant.deviceNames[1].equalsIgnoreCase(originDeviceName)))){
						wuji_connected_photo_ImageView.setImageResource(R.drawable.photobackground);
						wuji_connected_camera_LinearLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Type 3 always shows the name; other types show it only for the two known device names.
	 */
	private void setDeviceNameShow(final String originDeviceName,final String nickName){
		final int type= LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, -1);
		if(type==3){
			wuji_connected_deviceName_TextView.setText(nickName);
		}else{
			if(!TextUtils.isEmpty(originDeviceName)){
				if(Constant.deviceNames[0].equalsIgnoreCase(originDeviceName)||Constant.deviceNames[1].equalsIgnoreCase(originDeviceName)){
					wuji_connected_deviceName_TextView.setText(nickName);
				}
			}
		}
	}
	
	/**
	 * Each successful read starts the next one, so RSSI keeps refreshing while connected. A
	 * failure arrives as 0, hides every bar and ends the polling.
	 */
	private void setDeviceSignalShow(final int rssi){
		if(mCurrentConnectedBleDevice!=null&&rssi!=0){
			readRssi(mCurrentConnectedBleDevice);
			String originDeviceName=mCurrentConnectedBleDevice==null?"":mCurrentConnectedBleDevice.getName();
			if((!TextUtils.isEmpty(originDeviceName)&&(Constant.deviceNames[0].equalsIgnoreCase(originDeviceName)||Constant.deviceNames[1].equalsIgnoreCase(originDeviceName)))){
				wuji_connected_deviceSignal_TextView.setText("("+rssi+")");
				// Level 0 hides all five bars and level n shows the first n; a level outside 0 to
				// 5 changes nothing.
				int level=Util.getLevelBySignal(rssi);
				if(level==0){
					wuji_connected_signal_1_ImageView.setVisibility(View.GONE);
					wuji_connected_signal_2_ImageView.setVisibility(View.GONE);
					wuji_connected_signal_3_ImageView.setVisibility(View.GONE);
					wuji_connected_signal_4_ImageView.setVisibility(View.GONE);
					wuji_connected_signal_5_ImageView.setVisibility(View.GONE);
				}else{
					if(1==level){
						wuji_connected_signal_1_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_2_ImageView.setVisibility(View.GONE);
						wuji_connected_signal_3_ImageView.setVisibility(View.GONE);
						wuji_connected_signal_4_ImageView.setVisibility(View.GONE);
						wuji_connected_signal_5_ImageView.setVisibility(View.GONE);
					}else if(2==level){
						wuji_connected_signal_1_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_2_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_3_ImageView.setVisibility(View.GONE);
						wuji_connected_signal_4_ImageView.setVisibility(View.GONE);
						wuji_connected_signal_5_ImageView.setVisibility(View.GONE);
					}else if(3==level){
						wuji_connected_signal_1_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_2_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_3_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_4_ImageView.setVisibility(View.GONE);
						wuji_connected_signal_5_ImageView.setVisibility(View.GONE);
					}else if(4==level){
						wuji_connected_signal_1_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_2_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_3_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_4_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_5_ImageView.setVisibility(View.GONE);
					}else if(5==level){
						wuji_connected_signal_1_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_2_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_3_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_4_ImageView.setVisibility(View.VISIBLE);
						wuji_connected_signal_5_ImageView.setVisibility(View.VISIBLE);
					}
				}
			}
		}else{
			wuji_connected_signal_1_ImageView.setVisibility(View.GONE);
			wuji_connected_signal_2_ImageView.setVisibility(View.GONE);
			wuji_connected_signal_3_ImageView.setVisibility(View.GONE);
			wuji_connected_signal_4_ImageView.setVisibility(View.GONE);
			wuji_connected_signal_5_ImageView.setVisibility(View.GONE);
		}
	}
	
	
	private void setPowerImageShow(String originDeviceName,boolean isOpen){
		if(!TextUtils.isEmpty(originDeviceName)&&(Constant.deviceNames[0].equalsIgnoreCase(originDeviceName)||Constant.deviceNames[1].equalsIgnoreCase(originDeviceName))){
			if(isOpen){
				wuji_connected_power_ImageView.setImageResource(R.mipmap.power_on);
			}else{
				wuji_connected_power_ImageView.setImageResource(R.mipmap.power_off);
			}
		}
	}
	
	
	/**
	 * Needs a network and a device name. The config address is built from the name, lowercased
	 * with '-' and '_' removed (e.g. "Tree_Switch-1" gives "treeswitch1"), plus the stored
	 * UpdateGuJianMode folder.
	 */
	private void checkUpdate(final String current_gujian_Version,String deviceName){
		if(getActivity()==null)return;
		boolean netState=NetWorkUtil.netState(getActivity());
		if(!netState){
			return;
		}
		if(TextUtils.isEmpty(deviceName)){
			return;
		}
		String defaultUrl="http://DEVICENAME-YOUR_COS_APP_ID.cos.myqcloud.com/";
		String url=defaultUrl.replace("DEVICENAME", deviceName.replace("_", "").toLowerCase(Locale.CHINA).replace("-","").replace("_",""))+
				LocalDataUtil.getStringValue(getActivity(), LocalDataUtil.UpdateGuJianMode)+
				"/config/bin_config_file.txt";
		Downloader downloader = new Downloader(getActivity(), "YOUR_COS_APP_ID", "config");
		downloader.setMaxConcurrent(10);
		downloader.enableHTTPRange(true);
		downloader.enableKeepAlive(true);
		downloader.download(url, new Downloader.DownloadListener() {
			
			@Override
			public void onDownloadSucceed(String url, DownloadResult result) {
				// The download is copied to a fixed file under external storage, replacing any old
				// copy. It is then parsed as JSON and handed to HandlerAppUpdate on the main
				// thread through mHandler.
				final String path=result.getPath();
				if(TextUtils.isEmpty(path)){
					return;
				}
				File destinationFile=new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name)+"/YOUR_COS_APP_ID_Bin_File_Name/bin_config_file.txt");
				if(destinationFile.exists()){
					destinationFile.delete();
				}
				FileUtil.copyFile(path, destinationFile.getAbsolutePath());
				String contentString=FileUtil.getContentStringFromTxt(destinationFile.getAbsolutePath());
				if(TextUtils.isEmpty(contentString)){
					return;
				}
				try {
					final JSONObject object=JSONObject.parseObject(contentString);
					if(mHandler!=null){
						mHandler.post(new Runnable() {
							public void run() {
								HandlerAppUpdate(object,current_gujian_Version);
							}
						});
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onDownloadProgress(String url, long receivedLen, float speed) {
				
			}
			
			@Override
			public void onDownloadFailed(String url, DownloadResult result) {
				
			}
			
			@Override
			public void onDownloadCanceled(String url) {
			}
		});
	}
	
	
	private void goToBleSettingActivity(){
	}
	
	
	/**
	 * Both "go" buttons finish the activity. A forced update offers only that button and cannot be
	 * cancelled; for an optional app update, cancelling goes on to the firmware check.
	 */
	private void showUpdateResultDialog(final JSONObject object,String message,boolean mustUpdate,final String type,final String current_gujian_Version){
		AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
		builder.setTitle("提示:");
		builder.setMessage(message);
		if(mustUpdate){
			builder.setPositiveButton("去吧",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			builder.setCancelable(false);
		}else{
			builder.setPositiveButton("去吧",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(!TextUtils.isEmpty(type)&&"app".equalsIgnoreCase(type)){
						HandlerGuJianUpdate(object,current_gujian_Version);
					}
				}
			});
		}
		builder.create().show();
	}
	
	/**
	 * The app_version number is compared with the second value from Util.getAppVersionNameAndCode,
	 * parsed with 0 as fallback. If the app is current or the value is unavailable, the firmware
	 * check runs instead.
	 */
	private void HandlerAppUpdate(final JSONObject object,final String current_gujian_Version) {
		if(object==null)return;
		try {
			double app_version=object.getDouble("app_version");
			String[] nameVersion=Util.getAppVersionNameAndCode(getActivity());
			if(nameVersion!=null){
				if(app_version>IntegerUtil.parseInt(nameVersion[1], 0)){
					final int app_mustUpdate=object.getIntValue("app_mustUpdate");
					if(mHandler!=null){
						mHandler.post(new Runnable() {
							public void run() {
								showUpdateResultDialog(object,"请去应用宝升级APP",app_mustUpdate==1,"app",current_gujian_Version);
							}
						});
					}
				}else{
					HandlerGuJianUpdate(object,current_gujian_Version);
				}
			}else{
				HandlerGuJianUpdate(object,current_gujian_Version);
			}
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Versions are compared as numbers once '-' and '.' are removed, plus A and B on the device
	 * side. E.g. bin "1.2.3" gives 123 and device "A1.2.2" gives 122, so a prompt appears. Parse
	 * errors are ignored.
	 */
	private void HandlerGuJianUpdate(final JSONObject object,final String current_gujian_Version){
		if(object==null)return;
			try {
			String bin_version=object.getString("bin_version");
			if(!TextUtils.isEmpty(bin_version)&&!TextUtils.isEmpty(bin_version.replace("-", "").replace(".", ""))&&!TextUtils.isEmpty(current_gujian_Version)&&!TextUtils.isEmpty(current_gujian_Version.replace("-", "").replace("A", "").replace("B", "").replace(".", ""))){
				double binVersionNumber=Double.parseDouble(bin_version.replace("-", "").replace(".", ""));
				double currentVersionNumber=Double.parseDouble(current_gujian_Version.replace("-", "").replace("A", "").replace("B", "").replace(".", ""));
				if(binVersionNumber>currentVersionNumber){
					String message="请使用dodo助手升级固件";
					int bin_mustUpdate=object.getIntValue("bin_mustUpdate");
					showUpdateResultDialog(object,message,bin_mustUpdate==1,"",current_gujian_Version);
				}
			}
		} catch (Exception e) {
		}
	}

	private void mHsBlue24_stopRx(){
		HsBlue24.getInstance(App.getAppLicationContext()).stopRx();
	}


    /**
     * An empty filter list is passed to startRx. Each result is shown on the UI thread as name,
     * address, user id, RSSI and user data in hex.
     */
    private void mHsBlue24_startRx(){
        ArrayList<RxFilter> filters = new ArrayList<>();
        HsBlue24.getInstance(App.getAppLicationContext()).startRx(filters, new RxCallBack(){
            @Override
            public void onRxResult(final RxResult result) {
                super.onRxResult(result);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String rxInfo;
						rxInfo = result.getDeviceName() + "\n";
						rxInfo += HsString.getHexString(result.getDeviceAddress(), ":").toUpperCase() + String.format("        UserId: %s",
								result.getUserId() == null ? "    " : HsString.getHexString(result.getUserId(), "").toUpperCase())
								+ "        Rssi: " + result.getRssi() + "\nUserData: " + HsString.getHexString(result.getUserData(), " ");
						receiveDataTextView.setText(rxInfo);
					}
				});

            }
        });
    }
	
	
	/**
	 * Type 3 commands need a selected group, whose code addresses the broadcast. Clicks and slider
	 * moves use separate manager calls.
	 */
	private void mHsBlue24_startTx_ForClick(int wdLiangdu, int zwLiangdu) {
		if (mCurrentHsBleTeam==null){
			Toast.makeText(getActivity(), "请先选择分组",Toast.LENGTH_LONG).show();
			return;
		}
		HsBlue24Manager.INSTANCE.controlDeviceForClick(mCurrentHsBleTeam.getCode(),wdLiangdu, zwLiangdu);
	}
	
	private void mHsBlue24_startTx_ForSilder(int wdLiangdu, int zwLiangdu) {
		if (mCurrentHsBleTeam==null){
			Toast.makeText(getActivity(), "请先选择分组",Toast.LENGTH_LONG).show();
			return;
		}
		HsBlue24Manager.INSTANCE.controlDeviceForSlider(mCurrentHsBleTeam.getCode(),wdLiangdu, zwLiangdu);
	}


	/*********************************************Android6.0权限兼容***************************************************/
	private boolean checkPermission(){
		// The list is rebuilt on every call. Below Android M nothing is requested and the result
		// is always true.
		if(permissionsList==null){
			permissionsList = new ArrayList<String>();
		}else{
			permissionsList.clear();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(lacksPermission(PermissionManager.WRITE_EXTERNAL_STORAGE)){
				permissionsList.add(PermissionManager.WRITE_EXTERNAL_STORAGE);
			}
			if(lacksPermission(PermissionManager.READ_PHONE_STATE)){
				permissionsList.add(PermissionManager.READ_PHONE_STATE);
			}
			if(lacksPermission(PermissionManager.ACCESS_COARSE_LOCATION)){
				permissionsList.add(PermissionManager.ACCESS_COARSE_LOCATION);
			}
			if(lacksPermission(PermissionManager.ACCESS_FINE_LOCATION)){
				permissionsList.add(PermissionManager.ACCESS_FINE_LOCATION);
			}
		}
		return permissionsList.size()<=0;
	}

	/**
	 * Both grant and denial re-enter onSupportVisible, which checks again, so a denied permission
	 * leads back to the tip dialog. Denials are first listed in one toast, joined with ';'.
	 */
	private void requestPermission(){
		final Activity theActivity=getActivity();
		if(permissionsList==null||permissionsList.size()<=0){
			onSupportVisible();
		}else{
			Acp.getInstance(theActivity).request(new AcpOptions.Builder()
							.setPermissions(permissionsList.toArray(new String[permissionsList.size()]))
							.build(),
					new AcpListener() {
						@Override
						public void onGranted() {
							onSupportVisible();
						}

						@Override
						public void onDenied(List<String> permissions) {
							if(permissions==null||permissions.size()<=0)return;
							String denied_permission="";
							for(String permission:permissions){
								denied_permission=denied_permission+PermissionManager.getPermissionDesc(permission)+";";
							}
							if(!TextUtils.isEmpty(denied_permission)&&denied_permission.endsWith(";")){
								denied_permission=denied_permission.substring(0, denied_permission.length()-1);
							}
							if(!TextUtils.isEmpty(denied_permission)){
								Toast.makeText(theActivity, denied_permission+"权限被拒绝",Toast.LENGTH_LONG).show();
							}
							onSupportVisible();
						}
					});
		}
	}

	/*************************************************Handler***************************************************/
	private Handler mHandler=new Handler(){
		// Only HandlerWhatsManage.Hander_code_request_permission is handled. The handler is also used to post work to the
		// main thread.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case HandlerWhatsManage.Hander_code_request_permission:
					requestPermission();
					break;
				default:
					break;
			}
		}
	};
	/*************************************************Handler***************************************************/
	private void showDontSupportBLEDialog(){
		// Without BLE the app cannot work, so dismissing this dialog finishes the activity.
		AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
		b.setTitle("提示:");
		b.setMessage("你的移动设备不支持BLE,请更换设备再使用");
		b.setCancelable(false);
		b.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(getActivity()!=null){
					getActivity().finish();
				}
			}
		});
		b.setNegativeButton("好的", null);
		b.create().show();
	}

    /**
     * From Android M on, scans need the GPS provider enabled; older versions always pass.
     */
    private boolean checkGPSOpen(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return false;
            }
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return true;
        }
    }
    
    private Dialog  gpsDialog;
    /**
     * The stored dialog stops a second one from stacking while the first is still shown, since
     * onSupportVisible can run many times.
     */
    private void showDontSupportGPSDialog(){
    	if(gpsDialog==null||!gpsDialog.isShowing()){
    		AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
    		b.setTitle("提示:");
    		b.setMessage("需要位置信息支持,现在设置?");
    		b.setCancelable(false);
    		b.setPositiveButton("好的", new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				goToGPSSettingActivity();
    			}
    		});
    		b.setNegativeButton("不要了", new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				if(getActivity()!=null){
    					getActivity().finish();
    				}
    			}
    		});
    		gpsDialog=b.create();
    		gpsDialog.show();
    	}
    }
    
    private Dialog  bleDialog;
    /**
     * Returns false when the device has no Bluetooth adapter at all.
     */
    private boolean checkBleOpen(){
    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter!=null&&mBluetoothAdapter.isEnabled();
    }
    
    private void showDontOpenBleDialog(){
    	// Accepting asks BleManager to turn Bluetooth on; declining finishes the activity.
    	if(bleDialog==null||!bleDialog.isShowing()){
    		AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
    		b.setTitle("提示:");
    		b.setMessage("需要蓝牙支持,现在设置?");
    		b.setCancelable(false);
    		b.setPositiveButton("好的", new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				BleManager.getInstance().enableBluetooth();
    			}
    		});
    		b.setNegativeButton("不要了", new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				if(getActivity()!=null){
    					getActivity().finish();
    				}
    			}
    		});
    		bleDialog=b.create();
    		bleDialog.show();
    	}
    }

    /**
     * Request code 2768 matches no case in onActivityResult, which leaves NeedKillApp true and
     * passes the result to super.
     */
    private void goToGPSSettingActivity(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocalDataUtil.setBoolValue(App.getAppLicationContext(), LocalDataUtil.NeedKillApp, false);
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2768);
        }
    }

    
    
    /**
     * The filter mode comes from saomiaofangshi, UUID by default, which filters on the service
     * UUID; any other value filters on the first known device name. The scan is also limited to
     * the last connected MAC.
     */
    private void scanBle(){
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();
        String saomiaofangshi=LocalDataUtil.getStringValue(getActivity(), LocalDataUtil.saomiaofangshi);
    	if(TextUtils.isEmpty(saomiaofangshi)){
    		saomiaofangshi="UUID";
        }
        if("UUID".equalsIgnoreCase(saomiaofangshi)){
    		builder.setServiceUuids(new UUID[]{UUID.fromString(GattAttributes.SERVICE_UUID)}); //只扫描指定的服务的设备，可选
    	}else{
    		builder.setDeviceName(false, Constant.deviceNames[0]); //只扫描指定广播名的设备，可选
    	}
        builder.setAutoConnect(false); //连接时的autoConnect参数，可选，默认false
        builder.setScanTimeOut(SCAN_PERIOD_LONG); //扫描超时时间，可选，默认10秒
        builder.setDeviceMac(LocalDataUtil.getStringValue(getActivity(),LocalDataUtil.last_connected_device_mac)); //只扫描指定mac的设备，可选
        BleScanRuleConfig scanRuleConfig = builder.build();
        BleManager.getInstance().initScanRule(scanRuleConfig);//扫描策略
        // With HsBlue24 support the scan only finds a device and stops; otherwise the library
        // connects to the first match.
        if(HsBlue24Manager.INSTANCE.isSupportHSBlue()){
			BleManager.getInstance().scan(new CustomBleScanCallback());
        }else{
        	BleManager.getInstance().scanAndConnect(new CustomBleScanAndConnectCallback(false));
        }
    }
    
    
    
    /**
     * Type 3 always shows the connected view with the group name. A connected BLE device gets its
     * MAC-based photo, a nickname loaded from the database when unset, and RSSI polling. Anything
     * else shows the disconnected view.
     */
    private void showDeviceInfo(){
		if(LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0)==3){
			if(include_disconnected_view!=null){
				include_disconnected_view.setVisibility(View.GONE);
			}
			if(include_wuji_connected_view!=null){
				include_wuji_connected_view.setVisibility(View.VISIBLE);
			}
			setDeviceNameShow(null, mCurrentHsBleTeam==null?"":mCurrentHsBleTeam.getTeamName());
        }else if(mCurrentConnectedBleDevice!=null&&BleManager.getInstance().isConnected(mCurrentConnectedBleDevice)){
			include_disconnected_view.setVisibility(View.GONE);
    		include_wuji_connected_view.setVisibility(View.VISIBLE);
    		setPhotoName(mCurrentConnectedBleDevice.getMac());
    		setDeviceImageShow(mCurrentConnectedBleDevice==null?"":mCurrentConnectedBleDevice.getName(),null);
    		if(TextUtils.isEmpty(mCurrentConnectedBleDevice.getNickName())){
    			// A nickname missing in memory is looked up in the database off the UI thread;
    			// when none is found, the advertised name is shown.
    			new Thread(new Runnable() {
					
					@Override
					public void run() {
						SQLiteDatabase db=new MyDatabaseHelper(getActivity()).getWritableDatabase();
						NameManagerBean nameManagerBean=DeviceNameManagerDriver.find(db, mCurrentConnectedBleDevice.getMac());
						if(nameManagerBean!=null&&mCurrentConnectedBleDevice!=null){
							mCurrentConnectedBleDevice.setNickName(nameManagerBean.getDeviceName());
						}
						db.close();
						if(getActivity()==null)return;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(mCurrentConnectedBleDevice!=null){
									String nickName=TextUtils.isEmpty(mCurrentConnectedBleDevice.getNickName())?mCurrentConnectedBleDevice.getName():mCurrentConnectedBleDevice.getNickName();
									setDeviceNameShow(mCurrentConnectedBleDevice.getName(),nickName);
								}
							}
						});
					}
				}).start();
    		}else{
    			String nickName=TextUtils.isEmpty(mCurrentConnectedBleDevice.getNickName())?mCurrentConnectedBleDevice.getName():mCurrentConnectedBleDevice.getNickName();
				setDeviceNameShow(mCurrentConnectedBleDevice.getName(),nickName);
    		}
    		readRssi(mCurrentConnectedBleDevice);
        }else{
        	include_disconnected_view.setVisibility(View.VISIBLE);
    		include_wuji_connected_view.setVisibility(View.GONE);
        }
    }
    
    /**
     * The device type is chosen from the services: a PWM characteristic means type 1 and a full
     * sync; otherwise type 0 starts with a status read. A missing service shows a dialog and
     * nothing is synced.
     */
    private void getBleDeviceRemoteData(){
    	if(mCurrentConnectedBleDevice!=null){
			if(!checkService()){
				hasNoServiceDialog();
				return;
			}
			if(checkVersion_v2_0()){
				mCurrentConnectedBleDevice.setNewVersion(true);
				LocalDataUtil.setIntValue(getActivity(), LocalDataUtil.device_grade_type, 1);
			}else{
				mCurrentConnectedBleDevice.setNewVersion(false);
				LocalDataUtil.setIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
			}
			if(mCurrentConnectedBleDevice.isNewVersion()){
				startSynData();
			}else{
				// As startSynData does for type 1: this sync loads the stored schedules again.
				scheduleByteList=null;
				getCurrentDeviceStatus();
			}
    	}
    }
    
    
    /**
     * Counts consecutive connect failures; reset on success.
     */
    private int onConnectFailCount=0;
    private AlertDialog onConnectFailDialog;
    /**
     * Accepting retries through onSupportVisible; declining only refreshes the screen.
     */
    private void onConnectFail(){
    	if(onConnectFailDialog==null||!onConnectFailDialog.isShowing()){
    		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());  
    		builder.setTitle("提示:");  
    		builder.setMessage("连接失败,是否重新连接?");  
    		builder.setCancelable(false);
    		builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {  
    			@Override  
    			public void onClick(DialogInterface dialog, int which) {  
    				onSupportVisible();
    			}  
    		});
    		builder.setNegativeButton("不要了", new DialogInterface.OnClickListener() {  
    			@Override  
    			public void onClick(DialogInterface dialog, int which) {  
    				showDeviceInfo();
    			}  
    		});
    		onConnectFailDialog=builder.create();
    		onConnectFailDialog.show();
    	}
    }
    
    
    /**
     * Connects to a known device without scanning. Results go to the same callbacks as
     * scanAndConnect.
     */
    private void connect(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new CustomBleScanAndConnectCallback(true));
    }
    
    /**
     * Used when HsBlue24 is supported. The first device found stops the scan, and the first result
     * becomes current without connecting, so showDeviceInfo shows it only if it is already
     * connected.
     */
    class CustomBleScanCallback extends BleScanCallback{
    	@Override
        public void onScanStarted(boolean success) {
            showProgressDialog("正在扫描中...");
        }

        @Override
        public void onScanning(BleDevice result) {
        	if(result!=null){
        		BleManager.getInstance().cancelScan();
        	}
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
        	dismissProgressDialog();
            if(scanResultList!=null&&scanResultList.size()>0){
            	mCurrentConnectedBleDevice=scanResultList.get(0);
            	showDeviceInfo();
            }
        }
    }

    
    
    class CustomBleScanAndConnectCallback extends BleScanAndConnectCallback{

    	public CustomBleScanAndConnectCallback(boolean isOnlyConnect){
    		this.isOnlyConnect=isOnlyConnect;
    	}
    	
    	private boolean isOnlyConnect;

        @Override
        public void onScanStarted(boolean success) {
        	Log.i("scan_connect_event", "onScanStarted:"+DateUtil.formatToYYYYMMDDHHmmSS(Calendar.getInstance()));
            showProgressDialog("正在扫描中...");
        }

        @Override
        public void onScanFinished(BleDevice scanResult) {
        	Log.i("scan_connect_event", "onScanFinished:"+DateUtil.formatToYYYYMMDDHHmmSS(Calendar.getInstance()));
        	dismissProgressDialog();
        }

        @Override
        public void onStartConnect() {
        	Log.i("scan_connect_event", "onStartConnect:"+DateUtil.formatToYYYYMMDDHHmmSS(Calendar.getInstance()));
        	showProgressDialog("正在连接中...");
        }

        @Override
        public void onConnectFail(BleException exception) {
        	Log.i("scan_connect_event", "onConnectFail:"+DateUtil.formatToYYYYMMDDHHmmSS(Calendar.getInstance()));
        	dismissProgressDialog();
        	Log.i("onConnectFail", "onConnectFail");
        	// Failures with a count of 0 to 3 retry silently, so the dialog appears on the fifth
        	// failure in a row. E.g. failures one to four raise the count to 4, and the fifth sees
        	// 4 > 3.
        	if(onConnectFailCount>3){
        		RemoteControlFragment.this.onConnectFail();
        	}else{
        		onConnectFailCount++;
        		onSupportVisible();
        	}
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
			// Reports a device event with the MAC and name through YMUtil, using empty strings for
			// nulls.
			if(getActivity()!=null&&bleDevice!=null){
				HashMap<String,String> map=new HashMap<>();
				map.put("device_address",bleDevice.getMac()==null?"":bleDevice.getMac());
				map.put("originDeviceName",bleDevice.getName()==null?"":bleDevice.getName());
				YMUtil.MobclickAgent_onEventValue(getActivity().getApplicationContext(),"device",map,1);
			}
        	onConnectFailCount=0;
        	Log.i("scan_connect_event", "onConnectSuccess:"+DateUtil.formatToYYYYMMDDHHmmSS(Calendar.getInstance()));
            // The device is stored first, because getBleDeviceRemoteData and showDeviceInfo read
            // it. The MAC is saved last, for the next scan filter.
            mCurrentConnectedBleDevice=bleDevice;
            dismissProgressDialog();
            getBleDeviceRemoteData();
            showDeviceInfo();
            addBleCustomName(bleDevice);
            LocalDataUtil.setValue(getActivity(),LocalDataUtil.last_connected_device_mac,bleDevice.getMac());
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
        	Log.i("scan_connect_event", "onDisConnected:"+DateUtil.formatToYYYYMMDDHHmmSS(Calendar.getInstance()));
            // Matched by reference. An active disconnect only refreshes the screen; any other
            // disconnect re-enters onSupportVisible to find and connect a device again.
            if(mCurrentConnectedBleDevice==device){
            	mCurrentConnectedBleDevice=null;
            	if(isActiveDisConnected){
            		showDeviceInfo();
            	}else{
            		onSupportVisible();
            	}
            }
        }
    }
    
    
    /**
     * Stops two naming prompts from opening at once. Cleared when the prompt closes or when a name
     * already exists.
     */
    private boolean addBleCustomNameOnAction=false;
    private void addBleCustomName(final BleDevice bleDevice){
    	final Activity activity=getActivity();
    	if(activity==null||bleDevice==null){
    		return;
    	}
    	if(addBleCustomNameOnAction){
    		return;
    	}
    	addBleCustomNameOnAction=true;
    	new Thread(new Runnable() {
			@Override
			public void run() {
				// The database stays open while the dialog is up, for the save. It is closed at
				// once when a name already exists.
				final SQLiteDatabase database = new MyDatabaseHelper(activity).getReadableDatabase();
				NameManagerBean nameManagerBean=DeviceNameManagerDriver.find(database, bleDevice.getMac());
				if(nameManagerBean==null){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final Dialog dialog = new Dialog(activity);
			            	LayoutInflater inflater = LayoutInflater.from(activity);
			            	View view = inflater.inflate(R.layout.add_fri_msg_dialog, null);
			            	final EditText nameEditText=(EditText) view.findViewById(R.id.add_fri_dialog_edittext);
			            	
			            	view.findViewById(R.id.add_fri_dialog_saveTextView).setOnClickListener(new View.OnClickListener() {
			            		@Override
			            		public void onClick(View v) {
			            			final String strname = nameEditText.getText().toString();
			            			// Blank or whitespace-only names are refused. The save runs
			            			// off the UI thread, and the non-cancelable dialog closes only
			            			// when the insert returns a positive result.
			            			if(!TextUtils.isEmpty(strname)&&!TextUtils.isEmpty(strname.trim())){
			            				new Thread(new Runnable() {
											@Override
											public void run() {
												String currentTime=Util.getTime();
				            					final int result=DeviceNameManagerDriver.add(database, bleDevice.getMac(), strname, currentTime,currentTime);
				            					activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (result > 0) {
					            							bleDevice.setNickName(strname);
					            							setDeviceNameShow(bleDevice.getName(),strname);
					            							dialog.dismiss();
					            						}else{
					            							Toast.makeText(activity, "保存设备名称失败,请重试!",Toast.LENGTH_LONG).show();
					            						}
													}
												});
											}
			            				}).start();
			            			}else{
			            				Toast.makeText(activity, "请输入设备名称",Toast.LENGTH_LONG).show();
			            			}
			            		}
							});
			            	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    				@Override
			    				public void onDismiss(DialogInterface dialog) {
			    					addBleCustomNameOnAction=false;
			    					// The name is saved: the database is not needed any more.
			    					database.close();
			    				}
			    			});
			            	dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
			            	dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			            	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			            	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			            	dialog.getWindow().setContentView(view);
			            	dialog.setCancelable(false);
			            	dialog.show();
						}
					});
				}else{
					addBleCustomNameOnAction=false;
					database.close();
				}
			}
		}).start();
    	
    }
    
    
    /**
     * Routes RSSI results into setDeviceSignalShow, with failures passed as 0.
     */
    private class CustomBleReadRssiCallback extends BleRssiCallback{
    	@Override
        public void onRssiFailure(BleException exception) {
            setDeviceSignalShow(0);
        }

        @Override
        public void onRssiSuccess(int rssi) {
        	setDeviceSignalShow(rssi);
        }
    }
    
    /**
     * Starts an RSSI read; with no device, it clears the bars.
     */
    private void readRssi(BleDevice bleDevice){
    	if(bleDevice!=null){
    		BleManager.getInstance().readRssi(bleDevice,new CustomBleReadRssiCallback());
    	}else{
    		setDeviceSignalShow(0);
    	}
    }
    
    public BleDevice getCurrentConnectedBleDevice() {
		return mCurrentConnectedBleDevice;
	}
    
    
	/**
	 * Used only for type 3: the pager shows groups, and its adapter supplies the group for each
	 * page.
	 */
	private ViewPager tuAnViewPager;
	private TuAnAdapter tuAnAdapter;
    
    
    @Override
	public void onTuAnAdapterItemClickListener(HsBleTeam data, int position) {
    	int currentItem=tuAnViewPager.getCurrentItem();
		if(currentItem!=position){
			tuAnViewPager.setCurrentItem(position);
			mCurrentHsBleTeam=data;
			showDeviceInfo();
		}
		showPohtoMenu();
	}
    
    
    
    class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener{
    	@Override
    	public void onPageSelected(int position) {
    		super.onPageSelected(position);
    		if(tuAnAdapter!=null){
    			mCurrentHsBleTeam=tuAnAdapter.getBean(position);
        		showDeviceInfo();
    		}
    	}
    }
    
    /**
     * The flag keeps only one instance open; it is cleared on dismiss.
     */
    private void hasNoServiceDialog(){
    	if(hasNoServiceDialogAction)return;
    	hasNoServiceDialogAction=true;
    	AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle("提示:");
		builder.setMessage("没有正确获取需要的服务,请断开后重试或者联系供应商");
		builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hasNoServiceDialogAction=false;
			}
		});
		builder.setCancelable(false);
		builder.create().show();
    }
    
    
    private boolean hasNoServiceDialogAction=false;

    /**
     * Steps of the type 1 sync, in order. Their ordinals are passed to the callbacks as action
     * tags.
     */
    enum ActionAfterConnectedType {
		getCurrentDeviceStatus,
		sendCurrentTimeToDevice,
		getTimingOpenAndCloseFromDevice,
		sendTimingOpenAndCloseToDevice,
		sendRequestCurrentDeviceVersion,
		getCurrentDeviceMode,
	}
    
    /**
     * True at the start of a sync, so the first real schedule reply starts collection; later
     * replies are write confirmations.
     */
    private boolean isFrist_getTimingOpenAndCloseFromDevice=true;
    
	/**
	 * Resets all per-sync state, so schedules are reloaded from the database and the once-only
	 * steps can fire again. It then arms the 60-second timeout, shows progress and begins with the
	 * status read.
	 */
	private void startSynData(){
		scheduleByteList=null;
		last_naozhong_String="";
		hasGetCurrentDeviceStatus=false;
		hasGetCurrentDeviceVersion=false;
		isFrist_getTimingOpenAndCloseFromDevice=true;
		getTimingOpenAndCloseFromDeviceList_boolean=false;
		dismissSynDataProgressDialog();
		cancelSynDataTimeOut();
		synDataTimeOut();
		showSynDataProgressDialog("正在同步数据中...",0,false,null);
		setActionAfterConnected(ActionAfterConnectedType.getCurrentDeviceStatus);
	}
	
	/**
	 * Single dispatcher for the sync chain. The version read fires at most once per sync; the
	 * other steps fire every time.
	 */
	private void setActionAfterConnected(ActionAfterConnectedType actionType){
		if(actionType==ActionAfterConnectedType.getCurrentDeviceStatus){
			getCurrentDeviceStatus();
		}else if(actionType==ActionAfterConnectedType.sendCurrentTimeToDevice){
			sendCurrentTimeToDevice();
		}else if(actionType==ActionAfterConnectedType.getTimingOpenAndCloseFromDevice){
			getTimingOpenAndCloseFromDevice();
		}else if(actionType==ActionAfterConnectedType.sendTimingOpenAndCloseToDevice){
			sendTimingOpenAndCloseToDevice();
		}else if(actionType==ActionAfterConnectedType.sendRequestCurrentDeviceVersion){
			if(!hasGetCurrentDeviceVersion){
				hasGetCurrentDeviceVersion=true;
				sendRequestCurrentDeviceVersion();
			}
		}else if(actionType==ActionAfterConnectedType.getCurrentDeviceMode){
			getCurrentDeviceMode();
		}
	}
	
	private  Timer timeOutTimer;
	/**
	 * A cancelled Timer cannot schedule again, so cancelSynDataTimeOut drops it and a new one is
	 * created. After 60000 ms without resetMode, a dialog offers to restart the sync.
	 */
	private void synDataTimeOut(){
		cancelSynDataTimeOut();
		if(timeOutTimer==null){
			timeOutTimer=new Timer();
		}
		timeOutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(mHandler!=null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dismissSynDataProgressDialog();
							AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
							builder.setTitle("提示:");
							builder.setMessage("同步数据失败,请选择操作:\n1,重新同步\n2.取消同步(将可能影响你的使用)");
							builder.setPositiveButton("重新同步", new DialogInterface.OnClickListener() {  
								@Override  
								public void onClick(DialogInterface dialog, int which) {
									startSynData();
								}  
							});
							builder.setNegativeButton("取消同步", new DialogInterface.OnClickListener() {  
								@Override  
								public void onClick(DialogInterface dialog, int which) {
									Toast.makeText(getActivity(),"取消同步将可能影响你的使用",Toast.LENGTH_LONG).show();
								}  
							});
							builder.setCancelable(false);
							builder.create().show();
						}
					});
				}
			}
		}, 60000);
	}
	
	/**
	 * Called from resetMode, checkIsLinked and startSynData, so a finished or broken sync never
	 * shows the timeout dialog.
	 */
	private void cancelSynDataTimeOut(){
		if(timeOutTimer!=null){
			timeOutTimer.cancel();
			timeOutTimer=null;
		}
	}
	
	/**
	 * True for a connected device whose service has all five type 1 characteristics, or else has
	 * the single command characteristic of type 0.
	 */
	private boolean checkService(){
		if(checkIsLinked()){
			BluetoothGatt gatt=BleManager.getInstance().getBluetoothGatt(mCurrentConnectedBleDevice);
			if(gatt==null){
				return false;
			}
			BluetoothGattService service = gatt.getService(UUID.fromString(GattAttributes.SERVICE_UUID));
			if(service!=null){
				if(service.getCharacteristic(UUID.fromString(GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG))!=null&&
						service.getCharacteristic(UUID.fromString(GattAttributes.CHARACTER_UUID_MODE_CONFIG))!=null&&
						service.getCharacteristic(UUID.fromString(GattAttributes.CHARACTER_UUID_CURRENTTIME_CONFIG))!=null&&
						service.getCharacteristic(UUID.fromString(GattAttributes.CHARACTER_UUID_PWM_CONFIG))!=null&&
						service.getCharacteristic(UUID.fromString(GattAttributes.CHARACTER_UUID_VERSION_CONFIG))!=null){
					return true;
				}
				return service.getCharacteristic(UUID.fromString(GattAttributes.CHARACTER_UUID)) != null; 
			}
		}
		return false;
	}
	
	/**
	 * The PWM characteristic alone marks a type 1 device.
	 */
	private boolean checkVersion_v2_0(){
		if(checkIsLinked()){
			BluetoothGatt gatt=BleManager.getInstance().getBluetoothGatt(mCurrentConnectedBleDevice);
			if(gatt==null){
				return false;
			}
			BluetoothGattService service = gatt.getService(UUID.fromString(GattAttributes.SERVICE_UUID));
			if(service!=null){
				return service.getCharacteristic(UUID.fromString(GattAttributes.CHARACTER_UUID_PWM_CONFIG)) != null; 
			}
		}
		return false;
	}
}
