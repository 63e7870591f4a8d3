/*
 * Shows the app's settings page and stores each choice through LocalDataUtil. onViewCreated binds
 * the rows, sends every click to onClick, and then initData copies the stored values into the
 * labels and icons. onClick uses the view id to pick an action: toggle a flag, open another
 * screen, switch a MainActivity page, or open a list dialog that writes the choice back. Only the
 * switch-function dialog also writes to the connected BLE device through BleManager, and it
 * updates the stored value when the write succeeds. A device_grade_type of 3 hides several rows,
 * and the BLE-mode dialog changes that value and restarts the app through WelcomeActivity.
 */
package com.belterix.treeswitch.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.belterix.treeswitch.activity.AboutMeActivity;
import com.belterix.treeswitch.activity.LogActivity;
import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.NameManageListActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.activity.WelcomeActivity;
import com.belterix.treeswitch.util.BitmapUtil;
import com.belterix.treeswitch.util.GattAttributes;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.belterix.treeswitch.util.Util;

public class SettingCenterFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Labels for the two BLE modes. They serve as both the label text and the dialog items, so
	 * showDialogOfLanYaMoShi can compare the shown label against its items.
	 */
	private static final String bleMode_commonble="普通蓝牙模式";
	private static final String bleMode_hsble="HsBle模式";
	
	/**
	 * Root view inflated in onCreateView and returned to the fragment manager.
	 */
	private View view;
	/**
	 * Host activity, assigned in onViewCreated; it is null before that.
	 */
	private Context mContext;

	/**
	 * Labels that show the current stored value next to each setting row.
	 */
	private TextView gujian_current_version_TextView, currentVersionTextView,kaiguangongnengshezhiTextView,gaojishengjioptionTextView
	,saomiaofangshiTextView,lanyamoshiTextView;
	/**
	 * Icons. The sound and background-BLE icons swap between the allow_sound and disallow_sound
	 * mipmaps to show an on or off state.
	 */
	private ImageView bgImageView, soundToggleImageView,dingshirenwuImageView,yaokongqiImageView,shezhiImageView
	,bleStstusWhenAppGoBackgroundImageView;
	/**
	 * Setting rows, each registered as a click target in initView.
	 */
	private LinearLayout logLinearLayout,mingchengguanliLinearLayout, banbenshengjiLinearLayout, gujianshengjiLinearLayout, 
	yuyanshezhiLinearLayout, guanyuwomenLinearLayout,soundToggleLinearLayout,kaiguangongnengshezhiLinearLayout
	,saomiaofangshiLinearLayout,lanyamoshiLinearLayout,gaojishengjioptionLinearLayout
	,dingshirenwuLinearLayout,yaokongqiLinearLayout,shezhiLinearLayout,bleStstusWhenAppGoBackgroundLinearLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.settingcenterfragment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Set before initData runs, because initData passes mContext to
		// Util.getAppVersionNameAndCode.
		mContext = getActivity();
		// initView must come first: initData writes into the fields that initView binds, and those
		// fields are still null before it.
		initView();
		initData();
		// Placed after initView so the field is bound. The row is hidden for every grade type, so
		// showDialogOfLanYaMoShi can only be reached if the row is made visible again.
		lanyamoshiLinearLayout.setVisibility(View.GONE);//隐藏蓝牙模式设置
	}

	/**
	 * Looks up every widget through the host activity and sets this fragment as the click
	 * listener. For grade type 3 it also hides five rows together with their divider lines.
	 */
	private void initView() {
		gujian_current_version_TextView = (TextView) getActivity().findViewById(R.id.fragment_shezhi_gujianshengji_value_TextView);
		bgImageView = (ImageView) getActivity().findViewById(R.id.fragment_shezhi_bg_ImageView);
		logLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_log_LinearLayout);
		mingchengguanliLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_mingchengguanli_LinearLayout);
		banbenshengjiLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_banbenshengji_LinearLayout);
		gujianshengjiLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_gujianshengji_LinearLayout);
		yuyanshezhiLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_yuyanshezhi_LinearLayout);
		guanyuwomenLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_guanyuwomen_LinearLayout);
		currentVersionTextView = (TextView) getActivity().findViewById(R.id.fragment_shezhi_banbenshengji_value_TextView);
		soundToggleImageView = (ImageView) getActivity().findViewById(R.id.fragment_shezhi_yinxiaoshezhi_soundtoggle_ImageView);
		soundToggleLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_yinxiaoshezhi_LinearLayout);
		kaiguangongnengshezhiLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout);
		kaiguangongnengshezhiTextView = (TextView) getActivity().findViewById(R.id.fragment_shezhi_kaiguangongnengshezhi_value_TextView);
		saomiaofangshiLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_saomiaofangshi_LinearLayout);
		saomiaofangshiTextView = (TextView) getActivity().findViewById(R.id.fragment_shezhi_saomiaofangshi_value_TextView);
		lanyamoshiLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_lanyamoshi_LinearLayout);
		lanyamoshiTextView = (TextView) getActivity().findViewById(R.id.fragment_shezhi_lanyamoshi_value_TextView);
		dingshirenwuLinearLayout= (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_dingshirenwu_LinearLayout);
		yaokongqiLinearLayout= (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_yaokongqi_LinearLayout);
		shezhiLinearLayout= (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_shezhi_LinearLayout);
		dingshirenwuImageView= (ImageView) getActivity().findViewById(R.id.fragment_shezhi_dingshirenwu_imageView);
		yaokongqiImageView= (ImageView) getActivity().findViewById(R.id.fragment_shezhi_yaokongqi_imageView);
		shezhiImageView= (ImageView) getActivity().findViewById(R.id.fragment_shezhi_shezhi_imageView);
		gaojishengjioptionLinearLayout= (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_gaojishengjioption_LinearLayout);
		gaojishengjioptionTextView = (TextView) getActivity().findViewById(R.id.fragment_shezhi_gaojishengjioption_value_TextView);
		bleStstusWhenAppGoBackgroundLinearLayout= (LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_lanyakaiguan_LinearLayout);
		bleStstusWhenAppGoBackgroundImageView= (ImageView) getActivity().findViewById(R.id.fragment_shezhi_lanyakaiguan_soundtoggle_ImageView);
		
		// Every row shares the single onClick below, which tells them apart by view id.
		logLinearLayout.setOnClickListener(this);
		mingchengguanliLinearLayout.setOnClickListener(this);
		banbenshengjiLinearLayout.setOnClickListener(this);
		gujianshengjiLinearLayout.setOnClickListener(this);
		yuyanshezhiLinearLayout.setOnClickListener(this);
		guanyuwomenLinearLayout.setOnClickListener(this);
		// Both the sound icon and its row are registered, so tapping either one flips the same
		// flag.
		soundToggleImageView.setOnClickListener(this);
		soundToggleLinearLayout.setOnClickListener(this);
		kaiguangongnengshezhiLinearLayout.setOnClickListener(this);
		bleStstusWhenAppGoBackgroundLinearLayout.setOnClickListener(this);
		
		dingshirenwuLinearLayout.setOnClickListener(this);
		yaokongqiLinearLayout.setOnClickListener(this);
		shezhiLinearLayout.setOnClickListener(this);
		
		// The icons are registered as well as their rows, and onClick handles each icon together
		// with its row.
		dingshirenwuImageView.setOnClickListener(this);
		yaokongqiImageView.setOnClickListener(this);
		shezhiImageView.setOnClickListener(this);
		
		gaojishengjioptionLinearLayout.setOnClickListener(this);
		saomiaofangshiLinearLayout.setOnClickListener(this);
		lanyamoshiLinearLayout.setOnClickListener(this);
		
		// device_grade_type为3时隐藏以下设置项
		if (LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, -1) == 3) {
			// 扫描方式
			saomiaofangshiLinearLayout.setVisibility(View.GONE);
			// Each divider line is hidden along with its row, so no separator is left without a
			// row.
			getActivity().findViewById(R.id.fragment_shezhi_saomiaofangshi_downline).setVisibility(View.GONE);

			// 固件更新隐藏
			gujianshengjiLinearLayout.setVisibility(View.GONE);
			getActivity().findViewById(R.id.fragment_shezhi_gujianshengji_down_line).setVisibility(View.GONE);

			// BLE状态
			bleStstusWhenAppGoBackgroundLinearLayout.setVisibility(View.GONE);
			getActivity().findViewById(R.id.fragment_shezhi_lanyakaiguan_downline).setVisibility(View.GONE);
			
			//开关功能
			kaiguangongnengshezhiLinearLayout.setVisibility(View.GONE);
			getActivity().findViewById(R.id.fragment_shezhi_kaiguangongnengshezhi_down_line).setVisibility(View.GONE);
			
			//高级升级option
			gaojishengjioptionLinearLayout.setVisibility(View.GONE);
			getActivity().findViewById(R.id.fragment_shezhi_gaojishengjioption_down_line).setVisibility(View.GONE);
		}
	}

	private void initData() {
		// A missing firmware version is shown as an empty string.
		String gujian_current_version = LocalDataUtil.getStringValue(getActivity(), LocalDataUtil.CURRENT_FIRMWARE_VERSION);
		gujian_current_version_TextView.setText(gujian_current_version == null ? "" : gujian_current_version);

		// Element 0 of the returned array is the version name, shown with a leading "V".
		String appVersionNameStr = Util.getAppVersionNameAndCode(mContext)[0];
		currentVersionTextView.setText("当前版本:V" + appVersionNameStr);
		
		//设置声音图标
		boolean alllowSound=LocalDataUtil.getBoolValue(getActivity(), LocalDataUtil.ALLOWSOUND, true);
		// ALLOWSOUND defaults to true. Writing the value just read back to storage makes the
		// default explicit on first run, so onClick later reads the same value.
		if(alllowSound){
			LocalDataUtil.setBoolValue(getActivity(), LocalDataUtil.ALLOWSOUND, true);
			soundToggleImageView.setImageResource(R.mipmap.allow_sound);
		}else{
			LocalDataUtil.setBoolValue(getActivity(), LocalDataUtil.ALLOWSOUND, false);
			soundToggleImageView.setImageResource(R.mipmap.disallow_sound);
		}
		
		//设置高级固件升级模式
		String UpdateGuJianModestr=LocalDataUtil.getStringValue(getActivity(), LocalDataUtil.UpdateGuJianMode);
		// A stored "common" shows the normal-mode label. Any other value, such as a MODEID saved
		// by showGaoJIMoShiReason, shows the advanced-mode label.
		gaojishengjioptionTextView.setText(UpdateGuJianModestr.equals("common")?"普通模式":"高级模式");
		
		bgImageView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.mipmap.image_19, 2, Bitmap.Config.ARGB_8888));
		// Shows the switch-function label and normalises its stored code.
		setSWITCHFUNCTION();
		
		//设置APP后台蓝牙状态保持模式
		boolean allowUpdateBleStateWhenAPPgoBack=LocalDataUtil.getBoolValue(getActivity(), "bleStstusWhenAppGoBackground",false);
		if(allowUpdateBleStateWhenAPPgoBack){
			bleStstusWhenAppGoBackgroundImageView.setImageResource(R.mipmap.allow_sound);
		}else{
			bleStstusWhenAppGoBackgroundImageView.setImageResource(R.mipmap.disallow_sound);
		}
		
		//扫描方式设置
		String saomiaofangshistr=LocalDataUtil.getStringValue(getActivity(), LocalDataUtil.saomiaofangshi);
		// An empty value falls back to "UUID", the first item of the scan dialog. The fallback is
		// only shown, not stored.
		if (TextUtils.isEmpty(saomiaofangshistr))
			saomiaofangshistr= "UUID";
		saomiaofangshiTextView.setText(saomiaofangshistr);
		
		//蓝牙模式设置
		if (LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, -1) == 3) {
			lanyamoshiTextView.setText(bleMode_hsble);
		}else{
			lanyamoshiTextView.setText(bleMode_commonble);
		}
		
		//日志
		boolean can_see_log=LocalDataUtil.getBoolValue(getActivity(), LocalDataUtil.can_see_log,false);
		// The log row and its divider appear only when can_see_log is stored as true; the default
		// false hides both.
		if(can_see_log){
			logLinearLayout.setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.fragment_shezhi_log_downline).setVisibility(View.VISIBLE);
		}else{
			logLinearLayout.setVisibility(View.GONE);
			getActivity().findViewById(R.id.fragment_shezhi_log_downline).setVisibility(View.GONE);
		}
	}
	/**
	 * Turns the stored code into a label and writes the code back. An empty value or "0" gives
	 * "变光" and stores "0", "1" gives "记忆", and "2" gives "保持50%亮度". Any other stored text, such as
	 * the label "变光" saved by the dialog, is shown as it is and not rewritten.
	 */
	private void setSWITCHFUNCTION() {
		String  switchFunction= LocalDataUtil.getStringValue(getActivity(), LocalDataUtil.SWITCHFUNCTION);
		// equalsIgnoreCase on digit strings works like equals; the empty check places first-run
		// values in the "0" case.
		if(TextUtils.isEmpty(switchFunction)||"0".equalsIgnoreCase(switchFunction)){
			switchFunction="变光";
			LocalDataUtil.setValue(getActivity(), LocalDataUtil.SWITCHFUNCTION, "0");
		}else if("1".equalsIgnoreCase(switchFunction)){
			switchFunction="记忆";
			LocalDataUtil.setValue(getActivity(), LocalDataUtil.SWITCHFUNCTION, "1");
		}else if("2".equalsIgnoreCase(switchFunction)){
			switchFunction="保持50%亮度";
			LocalDataUtil.setValue(getActivity(), LocalDataUtil.SWITCHFUNCTION, "2");
		}
		kaiguangongnengshezhiTextView.setText(switchFunction);
	}
	@Override
	public void onResume() {
		//device_grade_type为3时隐藏定时任务
		boolean hideTimingTask=LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, -1) == 3 ;
		// Checked on every resume, so the timing-task row follows the grade type stored at that
		// moment. Unset (-1) keeps the row visible.
		if(hideTimingTask){
			dingshirenwuLinearLayout.setVisibility(View.GONE);
		}else{
			dingshirenwuLinearLayout.setVisibility(View.VISIBLE);
		}
		try {
			// The receiver is registered here and removed in onPause, so it only receives while
			// the fragment is resumed. Any exception during registration is swallowed.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		} catch (Exception e) {
		}
		
		// super.onResume is called last, after the row visibility and receiver are set up.
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Pairs with the registration in onResume; an exception here is swallowed the same
			// way.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each case matches one view id registered in initView; ids with no case do nothing.
		switch (v.getId()) {
		case R.id.fragment_shezhi_banbenshengji_LinearLayout:
			showToast("版本升级");
			break;
			
		case R.id.fragment_shezhi_gujianshengji_LinearLayout:
			showToast("请下载dodo固件升级小助手进行升级");
			break;
			
		case R.id.fragment_shezhi_yuyanshezhi_LinearLayout:
			showToast("目前只支持中文");
			break;
			
		case R.id.fragment_shezhi_guanyuwomen_LinearLayout:
			startActivity(new Intent(getActivity(), AboutMeActivity.class));
			break;
			
		// Reads ALLOWSOUND with default true, stores the opposite, and swaps the icon to match.
		// For example, stored true becomes false and shows disallow_sound.
		case R.id.fragment_shezhi_yinxiaoshezhi_LinearLayout://声音
		case R.id.fragment_shezhi_yinxiaoshezhi_soundtoggle_ImageView:
			boolean sound=LocalDataUtil.getBoolValue(getActivity(), LocalDataUtil.ALLOWSOUND, true);
			if(sound){
				LocalDataUtil.setBoolValue(getActivity(), LocalDataUtil.ALLOWSOUND, false);
				soundToggleImageView.setImageResource(R.mipmap.disallow_sound);
			}else{
				LocalDataUtil.setBoolValue(getActivity(), LocalDataUtil.ALLOWSOUND, true);
				soundToggleImageView.setImageResource(R.mipmap.allow_sound);
			}
			break;
		case R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout://开关功能设置
			// Opens the dialog only when RemoteControlFragment has an instance, a current device,
			// and reports that device connected; otherwise it shows a toast. The dialog method
			// checks the same conditions again.
			if (RemoteControlFragment.getInstance() != null && RemoteControlFragment.getInstance().getCurrentConnectedBleDevice() != null
					&& RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
				showDialogOfSetSwitchFunction();
			}else{
				Toast.makeText(getActivity(), "设备未连接,请先连接设备!", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.fragment_shezhi_saomiaofangshi_LinearLayout://扫描方式设置
			showDialogOfSaoMiaoFangShi();
			break;
			
		case R.id.fragment_shezhi_dingshirenwu_LinearLayout:
		case R.id.fragment_shezhi_dingshirenwu_imageView:
			((MainActivity)getActivity()).showFragment(MainActivity.FIRST);
			break;
			
		case R.id.fragment_shezhi_yaokongqi_LinearLayout:
		case R.id.fragment_shezhi_yaokongqi_imageView:
			((MainActivity)getActivity()).showFragment(MainActivity.SECOND);
			break;
			
		case R.id.fragment_shezhi_lanyamoshi_LinearLayout:
			showDialogOfLanYaMoShi();
			break;
		case R.id.fragment_shezhi_gaojishengjioption_LinearLayout:
			showChooseUpdateGuJiainMode();
			break;
			
		case R.id.fragment_shezhi_lanyakaiguan_LinearLayout:
			// APP后台蓝牙状态保持
			LocalDataUtil.setBoolValue(getActivity(), "bleStstusWhenAppGoBackground", !LocalDataUtil.getBoolValue(getActivity(), "bleStstusWhenAppGoBackground", false));
			if (LocalDataUtil.getBoolValue(getActivity(),"bleStstusWhenAppGoBackground", false)) {
				bleStstusWhenAppGoBackgroundImageView.setImageResource(R.mipmap.allow_sound);
			} else {
				bleStstusWhenAppGoBackgroundImageView.setImageResource(R.mipmap.disallow_sound);
			}
			break;
		case R.id.fragment_shezhi_log_LinearLayout://日志
			startActivity(new Intent(getActivity(), LogActivity.class));
			break;
		case R.id.fragment_shezhi_mingchengguanli_LinearLayout://名称
			startActivity(new Intent(getActivity(), NameManageListActivity.class));
			break;
		}
	}

	/**
	 * <p>
	 * 描述: 开关功能设置
	 * </p>
	 */
	private void showDialogOfSetSwitchFunction() {
		// Returns without a dialog when no RemoteControlFragment or current device exists, and
		// does nothing either when the device is not connected.
		if (RemoteControlFragment.getInstance() == null || RemoteControlFragment.getInstance().getCurrentConnectedBleDevice() == null) 
		{
			return;
		} 
		else if(RemoteControlFragment.getInstance().isCurrentDeviceConnected())
		{
			// Captures the label shown when the dialog opens; choosing that same item later does
			// nothing.
			final String text = kaiguangongnengshezhiTextView.getText().toString();
			String[] kaiguangongnengshezhiItems = null;
			// Here an unset grade type defaults to 0, unlike the -1 default elsewhere. Grade 1
			// gets three items and grade 0 gets two, so which == 2 can only come from a grade 1
			// device.
			int devicetype=LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
			if (devicetype==1) 
				kaiguangongnengshezhiItems = new String[] { "变光", "记忆","保持50%亮度" };
			else if (devicetype==0) 
				kaiguangongnengshezhiItems = new String[] { "变光", "记忆"};

			final String[] items = kaiguangongnengshezhiItems;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("开关功能设置");
			builder.setItems(kaiguangongnengshezhiItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reselecting the option already shown sends nothing. For example,
							// with the label at "记忆", tapping "记忆" returns at once.
							if (text.equals(items[which]))
								return;
							if (which == 0) {
								// Stores the label text before any BLE write. For grade 1, a
								// successful write overwrites it with "0". If the write fails,
								// "变光" stays stored, and setSWITCHFUNCTION later shows it
								// unchanged.
								LocalDataUtil.setValue(getActivity(), LocalDataUtil.SWITCHFUNCTION, "变光");
								int gradeType = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
								if (gradeType==1) {
									BleDevice bleDevice = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
									// Grade 1 devices take a single ASCII digit on
									// CHARACTER_UUID_MODE_CONFIG. The digit is the same code that
									// setSWITCHFUNCTION maps to a label.
									BleManager.getInstance().write(bleDevice, GattAttributes.SERVICE_UUID,GattAttributes.CHARACTER_UUID_MODE_CONFIG, "0".getBytes(),
													new BleWriteCallback() {
														@Override
														public void onWriteSuccess() {
															LocalDataUtil.setValue(getActivity(),LocalDataUtil.SWITCHFUNCTION, "0");
															// Re-runs setSWITCHFUNCTION so the label is rebuilt
															// from the code just stored.
															setSWITCHFUNCTION();
														}
														@Override
														public void onWriteFailure(BleException exception) {
														}
													});
								}
								else if (gradeType==0) {
									BleDevice bleDevice = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
									// Grade 0 devices receive a fixed text command on
									// CHARACTER_UUID instead of a digit. On success, the label and
									// stored value are set to the label text itself, not a code.
									BleManager.getInstance().write(bleDevice, GattAttributes.SERVICE_UUID,
											GattAttributes.CHARACTER_UUID,
											"$FD,,,,,,,,,,,,,,,#".getBytes(), new BleWriteCallback() {
												@Override
												public void onWriteSuccess() {
													showToast("设置变光成功");
													kaiguangongnengshezhiTextView.setText("变光");
													LocalDataUtil.setValue(getActivity(),LocalDataUtil.SWITCHFUNCTION, "变光");
												}
												@Override
												public void onWriteFailure(BleException exception) {
												}
											});
								}
							} else if (which == 1) {
								// The same sequence for the second item: store the label first,
								// then write digit "1" for grade 1 or the fixed command for grade
								// 0.
								LocalDataUtil.setValue(getActivity(), LocalDataUtil.SWITCHFUNCTION, "记忆");
								int gradeType = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
								if (gradeType==1) {
									BleDevice bleDevice = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
									BleManager.getInstance().write(bleDevice, GattAttributes.SERVICE_UUID,GattAttributes.CHARACTER_UUID_MODE_CONFIG, "1".getBytes(),
													new BleWriteCallback() {
														@Override
														public void onWriteSuccess() {
															LocalDataUtil.setValue(getActivity(),LocalDataUtil.SWITCHFUNCTION, "1");
															setSWITCHFUNCTION();
														}
														@Override
														public void onWriteFailure(BleException exception) {
														}
													});
								}
								else if (gradeType==0) {
									BleDevice bleDevice = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
									BleManager.getInstance().write(bleDevice, GattAttributes.SERVICE_UUID,
											GattAttributes.CHARACTER_UUID, "$JY,,,,,,,,,,,,,,,#".getBytes(),
											new BleWriteCallback() {
												@Override
												public void onWriteSuccess() {
													showToast("设置记忆成功");
													kaiguangongnengshezhiTextView.setText("记忆");
													LocalDataUtil.setValue(getActivity(),LocalDataUtil.SWITCHFUNCTION, "记忆");
												}
												@Override
												public void onWriteFailure(BleException exception) {
												}
											});
								}
							} else {
								// The third item stores nothing beforehand. Only grade 1 sends
								// "2", and the stored code changes only after the write succeeds.
								int gradeType = LocalDataUtil.getIntValue(getActivity(), LocalDataUtil.device_grade_type, 0);
								if (gradeType==1) {
									BleDevice bleDevice = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
									BleManager.getInstance().write(bleDevice, GattAttributes.SERVICE_UUID,GattAttributes.CHARACTER_UUID_MODE_CONFIG, "2".getBytes(),
											new BleWriteCallback() {
												@Override
												public void onWriteSuccess() {
													LocalDataUtil.setValue(getActivity(),LocalDataUtil.SWITCHFUNCTION, "2");
													setSWITCHFUNCTION();
												}
												@Override
												public void onWriteFailure(BleException exception) {
												}
											});
								}
							}
						}
					});
			builder.create().show();
		}
	}

	/**
	 * GATT Broadcast Action
	 * 
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * 广播过滤器
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		return intentFilter;
	}
	
	/**
	 * 创建固件升级模式列表对话框
	 */
	private void showChooseUpdateGuJiainMode() {
		// Index 0 stores "common", which initData maps to the normal label; index 1 asks for a
		// MODEID instead.
		String[] module = { "普通模式","高级模式(需要申请MODEID)" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("开关功能设置");
		builder.setItems(module, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							gaojishengjioptionTextView.setText("普通模式");
							LocalDataUtil.setValue(getActivity(), LocalDataUtil.UpdateGuJianMode, "common");
							// The toast says the change takes effect the next time the app starts.
							showToast("下次启动应用开始有效");
						}else{
							showGaoJIMoShiReason();
						}
					}
				});
		builder.create().show();
	}
	
	private void showGaoJIMoShiReason() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("输入MODEID(未知请联系管理员进行申请)");
		// The EditText is the dialog's only content view, and its text is read when the positive
		// button is pressed.
		final EditText editText=new EditText(getActivity());
		editText.setHint("请输入申请到的输入MODEID,如发生错误请恢复至普通升级");
		builder.setView(editText);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String leixinginput=editText.getText().toString();
						// Rejects both empty and whitespace-only input and stores the trimmed
						// text. For example, " abc " is stored as "abc" and reads back as advanced
						// mode, while an input of "common" reads back as normal mode.
						if(!TextUtils.isEmpty(leixinginput)&&!TextUtils.isEmpty(leixinginput.trim())){
							gaojishengjioptionTextView.setText("高级模式");
							LocalDataUtil.setValue(getActivity(), LocalDataUtil.UpdateGuJianMode, leixinginput.trim());
							showToast("下次启动应用开始有效");
						}else{
							showToast("设置失败");
						}
					}
				});
		// A null listener means "取消" only dismisses the dialog.
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}
	
	/**
	 * 显示扫描模式列表对话框
	 */
	private void showDialogOfSaoMiaoFangShi() {
		// Captures the shown label so reselecting it returns without writing.
		final String text = saomiaofangshiTextView.getText().toString();
		final String[] items = { "UUID", "广播名"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("扫描方式设置");
		builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (text.equals(items[which]))
							return;
						// Stores the item text itself ("UUID" or "广播名"), the same strings that
						// initData reads back into the label.
						LocalDataUtil.setValue(getActivity(), LocalDataUtil.saomiaofangshi, items[which]);
						saomiaofangshiTextView.setText(items[which]);
					}
				});
		builder.create().show();
	}
	
	/**
	 * 创建蓝牙模式列表对话框
	 */
	private void showDialogOfLanYaMoShi() {
		final String text = lanyamoshiTextView.getText().toString();
		// HsBle comes first, so index 0 maps to grade type 3 and index 1 to grade type 1.
		final String[] items = {bleMode_hsble, bleMode_commonble };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("蓝牙模式设置");
		builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (text.equals(items[which]))
							return;
						switch (which) {
						case 0:
							// Only the switch to HsBle mode disconnects every device before
							// storing grade type 3.
							BleManager.getInstance().disconnectAllDevice();
							LocalDataUtil.setIntValue(getActivity(), LocalDataUtil.device_grade_type, 3);
							break;
						case 1:
							LocalDataUtil.setIntValue(getActivity(), LocalDataUtil.device_grade_type, 1);
							break;
						}
						// After either change, WelcomeActivity is started and the host activity
						// finished, so the screens opened from there are set up again under the
						// new device_grade_type.
						Intent intent = new Intent(getActivity(), WelcomeActivity.class);
						startActivity(intent);
						getActivity().finish();
					}
				});
		builder.create().show();
	}
}
