/*
 * Edits one timed task for the connected BLE device: a start time, a target action picked on a
 * spinner, and a set of repeat weekdays. The screen is filled from the TimeTaskBean passed in the
 * intent, or from the current clock for a new task. Save and delete first change the local SQLite
 * row on a worker thread, which posts its result to handler. On success, handler reserves or frees
 * the firmware slot in FirmWareIDManage and writes the task to the device through
 * sendOpenOrCloseToDevice; a successful write closes the activity. The seven state_ fields hold
 * the weekday selection that the click handler, getRepeatDay and the packet builders share. The
 * device gets either a 5-byte binary packet or a "$CT...#" text command, chosen by the stored
 * device_grade_type.
 */
package com.belterix.treeswitch.activity;

import android.app.TimePickerDialog;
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
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.belterix.treeswitch.bean.NameManagerBean;
import com.belterix.treeswitch.bean.TimeTaskBean;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.database.TimingTaskDriver;
import com.belterix.treeswitch.fragment.RemoteControlFragment;
import com.belterix.treeswitch.manage.FirmWareIDManage;
import com.belterix.treeswitch.util.AppManager;
import com.belterix.treeswitch.util.BitmapUtil;
import com.belterix.treeswitch.util.ByteUtil;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.GattAttributes;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.belterix.treeswitch.util.Util;
import com.belterix.treeswitch.util.YMUtil;

import java.util.Calendar;

public class EditTimingTaskActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private ImageView bgImageView;
	private ImageView backImageView;
	private TextView startTimeTextView;
	private Spinner spinner;
	private TextView oneTextView;
	private TextView twoTextView;
	private TextView threeTextView;
	private TextView fourTextView;
	private TextView fiveTextView;
	private TextView sixTextView;
	private TextView sevenTextView;
	private Button saveButton;
	private Button deleteButton;

	private TimeTaskBean timeTaskBean;

	/**
	 * Weekday toggles, 1 when selected and 0 when not. state_1 to state_7 follow the day markers
	 * 一, 二, 三, 四, 五, 六, 日 in that order, the same order getRepeatDay writes them.
	 */
	private int state_1 = 0;
	private int state_2 = 0;
	private int state_3 = 0;
	private int state_4 = 0;
	private int state_5 = 0;
	private int state_6 = 0;
	private int state_7 = 0;
	/**
	 * Intent extra. The value "add" means a new task; any other value, including null, is handled
	 * as editing the passed bean.
	 */
	private String action = "";

	private NameManagerBean nameManagerBean;

	private String currentAction = "";

	private Handler newHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Receives database results from the worker threads on the main thread. what 1 carries the
	 * delete count and what 2 the add or update result, each as an Integer in obj; only a positive
	 * value goes on to the device write.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				int delete_status = (Integer) msg.obj;//data_base local
				if (delete_status > 0) {
					//device
					sendOpenOrCloseToDevice(0,timeTaskBean);
					// The slot is freed right after the device write is started, without waiting
					// for its callback.
					FirmWareIDManage.INSTANCE.removeValue(EditTimingTaskActivity.this,timeTaskBean.getFirmware_id());
				} else {
					showToast("本地数据删除失败");
				}
				break;
			case 2:
				int save_status = (Integer) msg.obj;//data_base local
				if (save_status > 0) {
					//device
					if (TextUtils.isEmpty(timeTaskBean.getId())) {//add
						timeTaskBean.setId(save_status+"");
					}

					// Marks the firmware slot as taken before the write is started; the delete
					// branch frees it by the same key.
					FirmWareIDManage.INSTANCE.putValue(EditTimingTaskActivity.this,timeTaskBean.getFirmware_id(),timeTaskBean.getFirmware_id());
					sendOpenOrCloseToDevice(1,timeTaskBean);//0-删除 1-添加
				} else {
					showToast("本地数据保存失败");
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Views must be bound before initData, which writes into them. The receiver is registered
	 * last, and any exception from registering is ignored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edittimingtaskactivity);
		AppManager.getAppManager().addActivity(this);
		initView();
		initData();
		try {
			LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		} catch (Exception e) {

		}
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
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Binds the layout views, routes every click to onClick and sends spinner selections to
	 * onItemSelected.
	 */
	private void initView() {
		bgImageView = (ImageView)findViewById(R.id.edittimingtaskactivity_bg_ImageView);
		backImageView = (ImageView) findViewById(R.id.edittimingtaskactivity_back);
		startTimeTextView = (TextView) findViewById(R.id.edittimingtaskactivity_starttime);
		spinner = (Spinner) findViewById(R.id.edittimingtaskactivity_chooseTimeAction);
		oneTextView = (TextView) findViewById(R.id.edittimingtaskactivity_yi);
		twoTextView = (TextView) findViewById(R.id.edittimingtaskactivity_er);
		threeTextView = (TextView) findViewById(R.id.edittimingtaskactivity_san);
		fourTextView = (TextView) findViewById(R.id.edittimingtaskactivity_si);
		fiveTextView = (TextView) findViewById(R.id.edittimingtaskactivity_wu);
		sixTextView = (TextView) findViewById(R.id.edittimingtaskactivity_liu);
		sevenTextView = (TextView) findViewById(R.id.edittimingtaskactivity_qi);
		saveButton = (Button) findViewById(R.id.edittimingtaskactivity_save);
		deleteButton = (Button) findViewById(R.id.edittimingtaskactivity_delete);

		backImageView.setOnClickListener(this);
		startTimeTextView.setOnClickListener(this);
		spinner.setOnItemSelectedListener(this);
		oneTextView.setOnClickListener(this);
		twoTextView.setOnClickListener(this);
		threeTextView.setOnClickListener(this);
		fourTextView.setOnClickListener(this);
		fiveTextView.setOnClickListener(this);
		sixTextView.setOnClickListener(this);
		sevenTextView.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	/**
	 * Reads the intent extras. Target action "1" selects spinner position 0; any other value,
	 * including an empty one, selects position 1. The repeat days are split on commas, and each
	 * known marker sets its state_ flag and colors its label, so "一,三" selects the first and third
	 * toggles; unknown markers are ignored.
	 */
	private void initData() {
		action = getIntent().getStringExtra("action");
		nameManagerBean = getIntent().getParcelableExtra("NameManagerBean");
		timeTaskBean = (TimeTaskBean) getIntent().getSerializableExtra("TimeTaskBean");
		if (timeTaskBean != null) {
			startTimeTextView.setText(timeTaskBean.getStartTime());
			String targetAction = timeTaskBean.getTargetAction();
			if (TextUtils.isEmpty(targetAction)) {
				spinner.setSelection(1,true);
			}else{
				if ("1".equals(targetAction)) {
					spinner.setSelection(0,true);
				}else{
					spinner.setSelection(1,true);
				}
			}

			String repeatDay = timeTaskBean.getRepeatDay();
			if (!TextUtils.isEmpty(repeatDay)) {
				String[] temp = repeatDay.split(",");
				for (int i = 0; i < temp.length; i++) {
					if ("一".equals(temp[i])) {
						state_1 = 1;
						oneTextView.setTextColor(getResources().getColor(R.color.lvse));
					}else if ("二".equals(temp[i])) {
						state_2 = 1;
						twoTextView.setTextColor(getResources().getColor(R.color.lvse));
					}else if ("三".equals(temp[i])) {
						state_3 = 1;
						threeTextView.setTextColor(getResources().getColor(R.color.lvse));
					}else if ("四".equals(temp[i])) {
						state_4 = 1;
						fourTextView.setTextColor(getResources().getColor(R.color.lvse));
					}else if ("五".equals(temp[i])) {
						state_5 = 1;
						fiveTextView.setTextColor(getResources().getColor(R.color.lvse));
					}else if ("六".equals(temp[i])) {
						state_6 = 1;
						sixTextView.setTextColor(getResources().getColor(R.color.lvse));
					}else if ("日".equals(temp[i])) {
						state_7 = 1;
						sevenTextView.setTextColor(getResources().getColor(R.color.lvse));
					}
				}
			}
		}else{
			// A new task starts at the current time, zero-padded to HH:mm. For example, 9:05 gives
			// "09:05", the format that showDateChooseDialog and getPwmValue split on the colon.
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			String hour_String = hour < 10?"0"+hour:""+hour;
			String minute_String = minute < 10?"0"+minute:""+minute;
			startTimeTextView.setText(hour_String+":"+minute_String);
		}
		// set bg
		bgImageView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(),R.mipmap.image_20,2, Bitmap.Config.ARGB_8888));
	}

	/**
	 * Day labels toggle their state_ flag and color. Save and delete both need a connected device;
	 * without one they show a message and close the screen before anything is stored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edittimingtaskactivity_back:
			finish();
			break;
		case R.id.edittimingtaskactivity_starttime:
			showDateChooseDialog((TextView) v);
			break;
		case R.id.edittimingtaskactivity_yi:
			if (state_1 == 0) {
				state_1 = 1;
				((TextView)v).setTextColor(getResources().getColor(R.color.lvse));
			}else{
				state_1 = 0;
				((TextView)v).setTextColor(getResources().getColor(R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_er:
			if (state_2 == 0) {
				state_2 = 1;
				((TextView)v).setTextColor(getResources().getColor(R.color.lvse));
			}else{
				state_2 = 0;
				((TextView)v).setTextColor(getResources().getColor(R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_san:
			if (state_3 == 0) {
				state_3 = 1;
				((TextView)v).setTextColor(getResources().getColor(R.color.lvse));
			}else{
				state_3 = 0;
				((TextView)v).setTextColor(getResources().getColor(R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_si:
			if (state_4 == 0) {
				state_4 = 1;
				((TextView)v).setTextColor(getResources().getColor(R.color.lvse));
			}else{
				state_4 = 0;
				((TextView)v).setTextColor(getResources().getColor(R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_wu:
			if (state_5 == 0) {
				state_5 = 1;
				((TextView)v).setTextColor(getResources().getColor(R.color.lvse));
			}else{
				state_5 = 0;
				((TextView)v).setTextColor(getResources().getColor(R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_liu:
			if (state_6 == 0) {
				state_6 = 1;
				((TextView)v).setTextColor(getResources().getColor(R.color.lvse));
			}else{
				state_6 = 0;
				((TextView)v).setTextColor(getResources().getColor(R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_qi:
			if (state_7 == 0) {
				state_7 = 1;
				((TextView)v).setTextColor(getResources().getColor(R.color.lvse));
			}else{
				state_7 = 0;
				((TextView)v).setTextColor(getResources().getColor(R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_save:
			if (RemoteControlFragment.getInstance() == null || !RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
				showToast("设备已经断开连接,请连接后再试!");
				finish();
				return;
			}

		// A task added here is saved once: after its row is stored, saving again updates it.
		if ("add".equals(action) && (timeTaskBean == null || TextUtils.isEmpty(timeTaskBean.getId()))) {
				// The new bean is built from the screen. Status is set to "1", and spinner
				// position 0 maps back to target action "1", any other position to "0".
				timeTaskBean = new TimeTaskBean();
				timeTaskBean.setAddtime(Util.getTime());
				timeTaskBean.setDeviceaddress(nameManagerBean.getDeviceAddress());//设备地址
				timeTaskBean.setRepeatDay(getRepeatDay());//重复周期
				timeTaskBean.setStartTime(startTimeTextView.getText().toString());
				timeTaskBean.setStatus("1");
				timeTaskBean.setUpdatetime(Util.getTime());
				if (spinner.getSelectedItemPosition() == 0) {
					timeTaskBean.setTargetAction("1");
				}else{
					timeTaskBean.setTargetAction("0");
				}
				// Asks FirmWareIDManage for a free slot number; an empty result means none is
				// free, and nothing is stored. The slot is recorded as taken only after the
				// database add succeeds.
				String firmwate_id =  FirmWareIDManage.INSTANCE.getValiableFirmWareID(EditTimingTaskActivity.this) ;
				if (TextUtils.isEmpty(firmwate_id)){
					showToast("超过"+Constant.max_timetask_firmware_id+"个不能保存");
					return;
				}
				timeTaskBean.setFirmware_id(firmwate_id);
				currentAction = "保存";
				saveData(timeTaskBean,true);
			}else{//update
				// Editing keeps the bean's id and firmware slot and overwrites only time, days,
				// action, status and update time.
				timeTaskBean.setRepeatDay(getRepeatDay());//重复周期
				timeTaskBean.setStartTime(startTimeTextView.getText().toString());
				timeTaskBean.setStatus("1");
				timeTaskBean.setUpdatetime(Util.getTime());
				if (spinner.getSelectedItemPosition() == 0) {
					timeTaskBean.setTargetAction("1");
				}else{
					timeTaskBean.setTargetAction("0");
				}
				currentAction = "保存";
				saveData(timeTaskBean,false);
			}
			break;
		case R.id.edittimingtaskactivity_delete:
			if (RemoteControlFragment.getInstance() == null || !RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
				showToast("设备已经断开连接,请连接后再试!");
				finish();
				return;
			}

		// In add mode, delete only closes the screen; nothing is removed from the database or the
		// device.
		if ("add".equals(action)) {
				finish();
			}else{//delete
			currentAction = "删除";
			// The bean's id must be a numeric string here, since it is the row key passed to
			// TimingTaskDriver.delete.
			deleteData(Integer.valueOf(timeTaskBean.getId()));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens a 24-hour picker preset from the view's "HH:mm" text, which must hold a number on each
	 * side of a colon. The chosen time is written back zero-padded, so 7 and 3 become "07:03".
	 */
	private void showDateChooseDialog(final TextView timeView) {
		String currentTimeValue="";
		currentTimeValue = timeView.getText().toString();
		int hour = Integer.valueOf(currentTimeValue.split(":")[0]);
		int minute = Integer.valueOf(currentTimeValue.split(":")[1]);

		TimePickerDialog mTimePicker = new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int checkedhour, int checkedminute) {
				String hour_String = ""+checkedhour;
				hour_String = checkedhour < 10?"0"+checkedhour:hour_String;
				String minute_String = ""+checkedminute;
				minute_String = checkedminute < 10?"0"+checkedminute:minute_String;
				timeView.setText(hour_String+":"+minute_String);
			}
		}, hour, minute, true);//Yes 24 hour time
		mTimePicker.show();
	}

	/**
	 * Deletes the row off the main thread and posts the result as what 1, opening and closing the
	 * database helper on each call. The device packet is sent from handler only after a positive
	 * result.
	 */
	private void deleteData(final int itemId) {
		if (RemoteControlFragment.getInstance() == null || !RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
			showToast("请连接设备");
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = new MyDatabaseHelper(EditTimingTaskActivity.this).getWritableDatabase();
				int retCode = TimingTaskDriver.delete(db, itemId);
				db.close();
				Message msg = new Message();
				msg.obj = retCode;
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Builds the device packet first, so an unusable task is refused before the database is
	 * touched. add chooses between insert and update, and the result is posted as what 2.
	 */
	private void saveData(final TimeTaskBean bean,final boolean add) {
		if (RemoteControlFragment.getInstance() == null || !RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
			showToast("请连接设备");
			return;
		}

		byte[] pwm = getPwmValue(bean);
		// The task is refused when the packet's hex text holds eight zero digits in a row. With
		// two digits per byte, firmware id 1 at 00:00 with no days and action 0 gives 01 00 00 00
		// 00 and is refused.
		boolean isTimeInvalid = ByteUtil.bytesToHexString(pwm).contains("00000000");
		if (isTimeInvalid){
			showToast("请重新选择有效时间");
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = new MyDatabaseHelper(EditTimingTaskActivity.this).getWritableDatabase();
				int retCode = 0;
				if (add) {
					retCode = TimingTaskDriver.add(db, bean);
				}else{
					retCode = TimingTaskDriver.update(db, bean);
				}
				db.close();
				Message msg = new Message();
				msg.obj = retCode;
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Joins the selected days as comma-separated markers in fixed order from 一 to 日, whatever the
	 * click order. For example, state_1 and state_3 give ",一,三", which becomes "一,三" once the
	 * leading comma is cut. No selection returns an empty string, which getPwmValue turns into a
	 * day mask of 0.
	 */
	private String getRepeatDay() {
		String repeat_day = "";

		if (state_1 == 0 && state_2 == 0 && state_3 == 0 && state_4 == 0 && state_5 == 0 && state_6 == 0 && state_7 == 0) {
			return repeat_day;
		}

		if (state_1 == 1) {
			repeat_day = repeat_day+",一";
		}
		if (state_2 == 1) {
			repeat_day = repeat_day+",二";
		}
		if (state_3 == 1) {
			repeat_day = repeat_day+",三";
		}
		if (state_4 == 1) {
			repeat_day = repeat_day+",四";
		}
		if (state_5 == 1) {
			repeat_day = repeat_day+",五";
		}
		if (state_6 == 1) {
			repeat_day = repeat_day+",六";
		}
		if (state_7 == 1) {
			repeat_day = repeat_day+",日";
		}
		if (!TextUtils.isEmpty(repeat_day)) {
			if (repeat_day.startsWith(",")) {
				repeat_day = repeat_day.substring(1, repeat_day.length());
			}
			if (repeat_day.endsWith(",")) {
				repeat_day = repeat_day.substring(0, repeat_day.length()-1);
			}
		}
		return repeat_day;
	}

	/**
	 * Restyles the spinner item now shown; the selection itself is read later through
	 * getSelectedItemPosition.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		TextView textView=(TextView)view;
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(25f);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Packs a task into five bytes: slot id, hour, minute, day mask and target action, each cut to
	 * its low 8 bits. Markers are found by substring search, so their order and separators don't
	 * matter. The mask sets bit 1 for 一 up to bit 7 for 日 and leaves bit 0 clear, so "一,三" gives 2
	 * + 8 = 10 (0x0A) and all seven days give 254. Slot 3 at 08:30 with those two days and action
	 * 1 becomes 03 08 1E 0A 01. Firmware id, target action and both time parts must parse as
	 * integers.
	 */
	private byte[] getPwmValue(TimeTaskBean temp){
		byte[] pwm = new byte[5];
		pwm[0] = (byte) (Integer.parseInt(temp.getFirmware_id()) & 0xff);
		String time = temp.getStartTime();
		String[] hm = time.split(":");
		int hour = Integer.parseInt(hm[0]);
		int minute = Integer.parseInt(hm[1]);
		pwm[1] = (byte) (hour & 0xff);
		pwm[2] = (byte) (minute & 0xff);

		double sum = 0;
		String repeatDay = temp.getRepeatDay();
		if (!TextUtils.isEmpty(repeatDay)) {
			//一
			if (repeatDay.indexOf("一") != -1) {
				sum = sum+Math.pow(2.0, 1.0);
			}
			//二
			if (repeatDay.indexOf("二") != -1) {
				sum = sum+Math.pow(2.0, 2.0);
			}
			//三
			if (repeatDay.indexOf("三") != -1) {
				sum = sum+Math.pow(2.0, 3.0);
			}
			//四
			if (repeatDay.indexOf("四") != -1) {
				sum = sum+Math.pow(2.0, 4.0);
			}
			//五
			if (repeatDay.indexOf("五") != -1) {
				sum = sum+Math.pow(2.0, 5.0);
			}
			//六
			if (repeatDay.indexOf("六") != -1) {
				sum = sum+Math.pow(2.0, 6.0);
			}
			//日
			if (repeatDay.indexOf("日") != -1) {
				sum = sum+Math.pow(2.0, 7.0);
			}
		}
		pwm[3] = (byte) (((int)sum) & 0xff);
		pwm[4] = (byte) (Integer.parseInt(temp.getTargetAction()) & 0xff);

		return pwm;
	}

	/**
	 * Hex text and kind ("add" or "delete") of the last binary packet built for a type 1 device.
	 */
	private String last_naozhong_String = "";
	private String last_action = "";
	/**
	 * 新增或删除闹钟
	 */
	private void sendOpenOrCloseToDevice(int model, TimeTaskBean timeTaskBean) {
		// Runs after the local row has already changed; model 0 removes the task and model 1 adds
		// it. device_grade_type, default 0, picks the format: 1 sends the binary packet to the
		// clock-time characteristic, 0 sends the text command, and other values send nothing. A
		// failed or impossible write only shows a message and leaves the database change in place.
		int deviceType = LocalDataUtil.getIntValue(this, LocalDataUtil.device_grade_type,0);
		if (deviceType == 1) {
			if (model == 0) {
				// Delete packet: the slot id followed by four zero bytes. Time, days and action
				// are not sent.
				byte[] pwm = new byte[5];
				pwm[0] = (byte) (Integer.parseInt(timeTaskBean.getFirmware_id()) & 0xff);
				pwm[1] = 0;
				pwm[2] = 0;
				pwm[3] = 0;
				pwm[4] = 0;
				last_naozhong_String = ByteUtil.bytesToHexString(pwm);
				last_action ="delete";
				if (RemoteControlFragment.getInstance() != null && RemoteControlFragment.getInstance().getCurrentConnectedBleDevice() != null && RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
					BleDevice bleDevice = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
					BleManager.getInstance().write(
							bleDevice,
							GattAttributes.SERVICE_UUID,
							GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG,
							pwm,
							new BleWriteCallback() {

								@Override
								public void onWriteSuccess() {
									showToast("发送指令成功");
									finish();//close activity
								}

								@Override
								public void onWriteFailure(final BleException exception) {
									showToast("发送指令失败");
								}

							});
				}else{
					Toast.makeText(this, "设备已经断开连接", Toast.LENGTH_LONG).show();
				}
			}else{//add
				// Add packet: the same five bytes that saveData already checked.
				byte[] pwm = getPwmValue(timeTaskBean);
				last_naozhong_String = ByteUtil.bytesToHexString(pwm);
				last_action ="add";
				if (RemoteControlFragment.getInstance() != null && RemoteControlFragment.getInstance().getCurrentConnectedBleDevice() != null && RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
					BleDevice bleDevice = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
					BleManager.getInstance().write(
							bleDevice,
							GattAttributes.SERVICE_UUID,
							GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG,
							pwm,
							new BleWriteCallback() {

								@Override
								public void onWriteSuccess() {
									showToast("发送指令成功");
									finish();//close activity
								}

								@Override
								public void onWriteFailure(final BleException exception) {
									showToast("发送指令失败");
								}

							});
				}else{
					Toast.makeText(this, "设备已经断开连接", Toast.LENGTH_LONG).show();
				}
			}
		}else if (deviceType == 0) {
			// Text command: "$CT", the row id (padded to two digits when under 10), the model
			// digit, the time without its colon, seven day flags from 日 down to 一, the target
			// action, then "#". Row 5, model 1, 08:30, days 一,三 and action 1 give
			// "$CT051083000001011#".
			int id = Integer.valueOf(timeTaskBean.getId());
			String cmdString = "";
			if (id < 10) {
				cmdString = "$CT0"+id+model;
			}else{
				cmdString = "$CT"+id+model;
			}
			//StartTime
			cmdString = cmdString+timeTaskBean.getStartTime().replace(":", "");
			//RepeatDay
			String repeatDay = timeTaskBean.getRepeatDay();
			if (!TextUtils.isEmpty(repeatDay)) {
				if (repeatDay.indexOf("日") != -1) {
					cmdString = cmdString+"1";
				}else{
					cmdString = cmdString+"0";
				}
				if (repeatDay.indexOf("六") != -1) {
					cmdString = cmdString+"1";
				}else{
					cmdString = cmdString+"0";
				}
				if (repeatDay.indexOf("五") != -1) {
					cmdString = cmdString+"1";
				}else{
					cmdString = cmdString+"0";
				}
				if (repeatDay.indexOf("四") != -1) {
					cmdString = cmdString+"1";
				}else{
					cmdString = cmdString+"0";
				}
				if (repeatDay.indexOf("三") != -1) {
					cmdString = cmdString+"1";
				}else{
					cmdString = cmdString+"0";
				}
				if (repeatDay.indexOf("二") != -1) {
					cmdString = cmdString+"1";
				}else{
					cmdString = cmdString+"0";
				}
				if (repeatDay.indexOf("一") != -1) {
					cmdString = cmdString+"1";
				}else{
					cmdString = cmdString+"0";
				}
			}else{
				// No repeat days gives seven zero flags.
				cmdString = cmdString+"0000000";
			}
			//TargetAction
			cmdString = cmdString+timeTaskBean.getTargetAction();
			cmdString = cmdString+"#";

			// Reads the same stored type again to pick the characteristic. 1 writes to the
			// clock-time characteristic, 0 to CHARACTER_UUID, and other values write nothing.
			int gradeType = LocalDataUtil.getIntValue(this, LocalDataUtil.device_grade_type, 0);
		if (RemoteControlFragment.getInstance() != null && RemoteControlFragment.getInstance().getCurrentConnectedBleDevice() != null && RemoteControlFragment.getInstance().isCurrentDeviceConnected()) {
			BleDevice bleDevice = RemoteControlFragment.getInstance().getCurrentConnectedBleDevice();
			if (gradeType == 1) {
			BleManager.getInstance().write(
					bleDevice,
					GattAttributes.SERVICE_UUID,
					GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG,
					cmdString.getBytes(),
					new BleWriteCallback() {

						@Override
						public void onWriteSuccess() {
							showToast("发送指令成功");
							finish();//close activity
						}

						@Override
						public void onWriteFailure(final BleException exception) {
							showToast("发送指令失败");
						}

					});
		}else if (gradeType == 0) {
			BleManager.getInstance().write(
					bleDevice,
					GattAttributes.SERVICE_UUID,
					GattAttributes.CHARACTER_UUID,
					cmdString.getBytes(),
					new BleWriteCallback() {

						@Override
						public void onWriteSuccess() {
							showToast("发送指令成功");
							finish();//close activity

						}

						@Override
						public void onWriteFailure(final BleException exception) {
							showToast("发送指令失败");
						}

					});
		}

		}else{
			Toast.makeText(this, "设备已经断开连接", Toast.LENGTH_LONG).show();
		}

		}
	}

	/**
	 * 接收切到后台的广播
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Registered through LocalBroadcastManager, so it sees only broadcasts sent inside this
		// app. On the move-to-back action, it starts MainActivity with a marker extra.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (Constant.moveTaskToBack_action.equals(action)) {//close_screen
				startActivity(new Intent(EditTimingTaskActivity.this, MainActivity.class).putExtra("myCloseScreenBroadcastReceiver", "myCloseScreenBroadcastReceiver"));
			}
		}
	};

	/**
	 * Filter holding the single action mGattUpdateReceiver handles. onCreate registers the
	 * receiver with it, and onDestroy unregisters the same receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.moveTaskToBack_action);
		return intentFilter;
	}

}
