/*
 * Backs a list of scanned BLE devices. Each row shows a display name, tagged when the device is
 * connected, and a one-to-five bar signal indicator taken from the device's RSSI. The device list
 * is held by reference, so the caller's list and the adapter share contents. clear and addDevice
 * change that list and then tell the view to redraw. Rows are recycled through a HoldView kept in
 * the row's tag, so child views are looked up only when a row is first inflated.
 */
package com.belterix.treeswitch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.belterix.treeswitch.activity.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanActivityAdapter extends BaseAdapter
{
	private Context mContext;
	private List<BleDevice> bleDevices;
	private LayoutInflater inflater;

	/**
	 * A null list is replaced by an empty one so getCount and getView never see null. A non-null
	 * list is stored as given, not copied.
	 */
	public DeviceScanActivityAdapter(List<BleDevice> bleDevices, Context mContext)
	{
		this.bleDevices = bleDevices;
		if (this.bleDevices == null)
		{
			this.bleDevices = new ArrayList<>();
		}
		this.mContext = mContext;
		inflater = LayoutInflater.from(this.mContext);
	}

	/**
	 * Empties the shared list itself, so the list passed to the constructor is emptied too.
	 */
	public void clear()
	{
		if (bleDevices != null)
		{
			bleDevices.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends in the given order without removing duplicates, so a device already present appears
	 * twice. The argument must not be null, because addAll throws on null.
	 */
	public void addDevice(List<BleDevice> bleDevices)
	{
		if (this.bleDevices == null)
		{
			this.bleDevices = new ArrayList<>();
		}
		this.bleDevices.addAll(bleDevices);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		if (bleDevices == null)
		{
			return 0;
		} else
		{
			return bleDevices.size();
		}
	}

	@Override
	public Object getItem(int position)
	{
		// An out-of-range position returns null instead of throwing.
		try
		{
			return bleDevices.get(position);
		} catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// On first use the row is inflated and its child views are cached in a HoldView stored as
		// the tag. A recycled convertView reuses that tag and skips findViewById.
		HoldView holdView = null;
		if (convertView == null)
		{
			holdView = new HoldView();
			convertView = inflater.inflate(R.layout.devicescanactivityitem, null);
			holdView.deviceNameTextView = (TextView) convertView.findViewById(R.id.devicescanactivityitem_devicename_TextView);
			holdView.mainRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.devicescanactivityitem_main_relativelayout);
			holdView.signalImageView_1 = (ImageView) convertView.findViewById(R.id.devicescanactivityitem_signal_ImageView_1);
			holdView.signalImageView_2 = (ImageView) convertView.findViewById(R.id.devicescanactivityitem_signal_ImageView_2);
			holdView.signalImageView_3 = (ImageView) convertView.findViewById(R.id.devicescanactivityitem_signal_ImageView_3);
			holdView.signalImageView_4 = (ImageView) convertView.findViewById(R.id.devicescanactivityitem_signal_ImageView_4);
			holdView.signalImageView_5 = (ImageView) convertView.findViewById(R.id.devicescanactivityitem_signal_ImageView_5);
			holdView.upLine = convertView.findViewById(R.id.devicescanactivityitem_upline);
			holdView.downLine = convertView.findViewById(R.id.devicescanactivityitem_downline);
			convertView.setTag(holdView);
		} else
		{
			holdView = (HoldView) convertView.getTag();
		}
		BleDevice bleDevice = bleDevices.get(position);
		String deviceName = "";
		// A non-empty nickname wins; otherwise the device name is used. For example, nickname ""
		// and name "Lamp" give "Lamp", which becomes "Lamp(已连接)" if BleManager reports the device
		// connected.
		if (TextUtils.isEmpty(bleDevice.getNickName()))
		{
			deviceName = bleDevice.getName();
		} else
		{
			deviceName = bleDevice.getNickName();
		}
		if (BleManager.getInstance().isConnected(bleDevice))
		{
			deviceName = deviceName + "(已连接)";
		}
		holdView.deviceNameTextView.setText(deviceName);
		// upLine is hidden on every row. downLine keeps whatever visibility its layout gives it.
		holdView.upLine.setVisibility(View.GONE);

		// A value of exactly -100000 hides all five bars. Otherwise the first threshold the value
		// falls below sets the bar count: below 40 gives five, 40–49 four, 50–59 three, 60–69 two,
		// and 70 or more one. For example, 55 fails <40 and <50, then passes <60, so bars 1–3
		// show. Every branch sets all five views, because a recycled row still carries the
		// previous row's visibility.
		if (-100000 == bleDevice.getRssi())
		{
			holdView.signalImageView_1.setVisibility(View.GONE);
			holdView.signalImageView_2.setVisibility(View.GONE);
			holdView.signalImageView_3.setVisibility(View.GONE);
			holdView.signalImageView_4.setVisibility(View.GONE);
			holdView.signalImageView_5.setVisibility(View.GONE);
		} else if (bleDevice.getRssi() <  40)
		{
			holdView.signalImageView_1.setVisibility(View.VISIBLE);
			holdView.signalImageView_2.setVisibility(View.VISIBLE);
			holdView.signalImageView_3.setVisibility(View.VISIBLE);
			holdView.signalImageView_4.setVisibility(View.VISIBLE);
			holdView.signalImageView_5.setVisibility(View.VISIBLE);
		} else if (bleDevice.getRssi() <  50)
		{
			holdView.signalImageView_1.setVisibility(View.VISIBLE);
			holdView.signalImageView_2.setVisibility(View.VISIBLE);
			holdView.signalImageView_3.setVisibility(View.VISIBLE);
			holdView.signalImageView_4.setVisibility(View.VISIBLE);
			holdView.signalImageView_5.setVisibility(View.GONE);
		} else if (bleDevice.getRssi() <  60)
		{
			holdView.signalImageView_1.setVisibility(View.VISIBLE);
			holdView.signalImageView_2.setVisibility(View.VISIBLE);
			holdView.signalImageView_3.setVisibility(View.VISIBLE);
			holdView.signalImageView_4.setVisibility(View.GONE);
			holdView.signalImageView_5.setVisibility(View.GONE);
		} else if (bleDevice.getRssi() <  70)
		{
			holdView.signalImageView_1.setVisibility(View.VISIBLE);
			holdView.signalImageView_2.setVisibility(View.VISIBLE);
			holdView.signalImageView_3.setVisibility(View.GONE);
			holdView.signalImageView_4.setVisibility(View.GONE);
			holdView.signalImageView_5.setVisibility(View.GONE);
		} else
		{
			holdView.signalImageView_1.setVisibility(View.VISIBLE);
			holdView.signalImageView_2.setVisibility(View.GONE);
			holdView.signalImageView_3.setVisibility(View.GONE);
			holdView.signalImageView_4.setVisibility(View.GONE);
			holdView.signalImageView_5.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Child views of one row, cached in the row's tag.
	 */
	class HoldView
	{
		TextView deviceNameTextView;
		RelativeLayout mainRelativeLayout;
		ImageView signalImageView_1;
		ImageView signalImageView_2;
		ImageView signalImageView_3;
		ImageView signalImageView_4;
		ImageView signalImageView_5;
		View upLine;
		View downLine;
	}
}
