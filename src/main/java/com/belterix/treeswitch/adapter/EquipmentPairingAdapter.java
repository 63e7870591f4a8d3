/*
 * Lists lamp groups (HsBleTeam), each with a button that either pairs a code to the group or
 * clears it, depending on the group's hasCode flag. Pairing goes through a dialog whose state
 * lives in the confirm view's tag. It asks HsBlue24Manager for a code, waits five seconds, stops
 * transmission and then lets the user confirm. A confirmed pairing or a successful clear updates
 * the bean, writes it to the database on a worker thread, and posts to mHandler so the list
 * redraws on the thread that created the adapter.
 */
package com.belterix.treeswitch.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.huntersun.rf.hsblue24lib.HsBlue24;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.app.App;
import com.belterix.treeswitch.bean.HsBleTeam;
import com.belterix.treeswitch.database.HsBleTeamDriver;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.util.DensityUtil;
import com.belterix.treeswitch.util.HsBlue24Manager;

import java.util.ArrayList;
import java.util.List;

public class EquipmentPairingAdapter extends BaseAdapter
{
	private Context mContext;
	private List<HsBleTeam> list;

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that created
	 * the adapter. Worker threads post 2 after clearing and 3 after pairing, so
	 * notifyDataSetChanged runs on that thread. What 1 triggers is the same refresh.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
				case 2:
				case 3:
					notifyDataSetChanged();
					break;
			}
		}
	};

	/**
	 * Holds the code from the latest pairing attempt. It is reset to empty whenever a pairing
	 * dialog opens, and read by the delayed handler and by the confirm click.
	 */
	private String pairingCode = "";

	public EquipmentPairingAdapter(Context mContext, List<HsBleTeam> list)
	{
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * Null beans are ignored, and a null list is created on the first add.
	 */
	public void addBean(HsBleTeam hsBleTeam)
	{
		if (hsBleTeam != null)
		{
			if (list == null)
			{
				list = new ArrayList<>();
			}
			list.add(hsBleTeam);
			notifyDataSetChanged();
		}
	}

	public void addBean(List<HsBleTeam> list)
	{
		if (list != null)
		{
			if (this.list == null)
			{
				this.list = new ArrayList<>();
			}
			this.list.addAll(list);
			notifyDataSetChanged();
		}
	}

	/**
	 * Positions outside 0 to getCount()-1 are ignored rather than throwing.
	 */
	public void removeBean(int position)
	{
		if (list != null)
		{
			if (position >= 0 && position < getCount())
			{
				list.remove(position);
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount()
	{
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null when there are no items.
		if (getCount() > 0)
		{
			return list.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		HoldView holdView = null;
		if (convertView == null)
		{
			holdView = new HoldView();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.equipmentpairingadapteritem, null);
			holdView.teamNameTextView = (TextView) convertView.findViewById(R.id.equipmentpairingadapteritem_teamnameTextView);
			holdView.pairingButton = (Button) convertView.findViewById(R.id.equipmentpairingadapteritem_pairingButton);
			convertView.setTag(holdView);
		} else
		{
			holdView = (HoldView) convertView.getTag();
		}

		final HsBleTeam hsBleTeam = list.get(position);

		holdView.teamNameTextView.setText(hsBleTeam.getTeamName());
		// hasCode "1" (any case) means the group already holds a code, so the button offers
		// clearing (清码). Any other value, including null, offers pairing (对码).
		if (!TextUtils.isEmpty(hsBleTeam.getHasCode()) && "1".equalsIgnoreCase(hsBleTeam.getHasCode()))
		{
			holdView.pairingButton.setText("清码");
		} else
		{
			holdView.pairingButton.setText("对码");
		}

		final HoldView finalHoldView = holdView;
		// The listener is replaced on every bind so a recycled row acts on its current bean. It
		// branches on the button's label, which was just set from that same bean.
		holdView.pairingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String text = finalHoldView.pairingButton.getText().toString();
				if ("清码".equalsIgnoreCase(text))
				{
					showHsBleTeamClearCodeDialog(hsBleTeam);
				} else if ("对码".equalsIgnoreCase(text))
				{
					showHsBleTeamPairingCodeDialog(hsBleTeam);
				}
			}
		});

		return convertView;
	}

	class HoldView
	{
		TextView teamNameTextView;
		Button pairingButton;
	}

	/**
	 * Passes null to HsBlue24Manager.pairingCode and returns its result. The dialog's handler
	 * treats a null or empty result as a failed pairing.
	 */
	private String pairingCode()
	{
		return HsBlue24Manager.INSTANCE.pairingCode(null);
	}

	/**
	 * speedMs is handed straight to HsBlue24Manager.clearCode. On success the bean is reset to
	 * code "" and hasCode "0" before the worker thread saves it, so after the refresh the row's
	 * label flips to pairing. On failure only a toast is shown and the bean is left unchanged.
	 */
	private void clearCode(final HsBleTeam hsBleTeam, int speedMs)
	{
		if (HsBlue24Manager.INSTANCE.clearCode(hsBleTeam, speedMs))
		{
			hsBleTeam.setCode("");
			hsBleTeam.setHasCode("0");
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					HsBleTeamDriver.update(new MyDatabaseHelper(App.getAppLicationContext()).getWritableDatabase(), hsBleTeam);
					mHandler.sendEmptyMessage(2);
				}
			}).start();
		} else
		{
			Toast.makeText(App.getAppLicationContext(), "清码失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The tag on rightTextView drives the flow: 1 means waiting to start, 2 means pairing is
	 * running, 3 means waiting for the user's verdict. Starting sets tag 2 and schedules
	 * tempHandler to fire after 5000 ms. If the tag is still 2 when it fires, the handler stops
	 * HsBlue24 transmission. It then either dismisses the dialog on an empty code or reveals the
	 * left view and moves both tags to 3.
	 */
	private void showHsBleTeamPairingCodeDialog(final HsBleTeam hsBleTeam)
	{
		pairingCode = "";
		final Dialog dialog = new Dialog(mContext);
		View view = LayoutInflater.from(mContext).inflate(R.layout.showhsbleteampairinbgcodedialog, null);
		final TextView titleTextView = (TextView) view.findViewById(R.id.showyesormodialog_title);
		final TextView descTextView = (TextView) view.findViewById(R.id.showyesormodialog_desc);
		final TextView leftTextView = (TextView) view.findViewById(R.id.showyesormodialog_leftTextView);
		final TextView rightTextView = (TextView) view.findViewById(R.id.showyesormodialog_rightTextView);
		final View line = view.findViewById(R.id.showdailog_view);

		Handler tempHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if ((Integer) rightTextView.getTag() == 2)
				{
					HsBlue24.getInstance(App.getAppLicationContext()).stopTx();
					if (TextUtils.isEmpty(pairingCode))
					{
						Toast.makeText(App.getAppLicationContext(), "对码失败", Toast.LENGTH_LONG).show();
						if (null != dialog && dialog.isShowing())
						{
							dialog.dismiss();
						}
					} else
					{
						leftTextView.setVisibility(View.VISIBLE);
						line.setVisibility(View.VISIBLE);
						// Both views move to tag 3. From here the left view closes without saving
						// and the right view saves the code.
						rightTextView.setTag(3);
						leftTextView.setTag(3);
						leftTextView.setText("对码失败");
						rightTextView.setText("对码成功");
					}
				}
			}
		};


		// Starting state: only the right view is visible, labelled to start pairing, with tag 1.
		// The description asks the user to power-cycle the lamp being paired.
		leftTextView.setVisibility(View.GONE);
		line.setVisibility(View.GONE);
		rightTextView.setText("点击开始对码");
		rightTextView.setTag(1);
		titleTextView.setText("提示:请阅读注意事项");
		descTextView.setText("对码过程中，请将对应需要对码的灯具，进行一次断电->上电操作");

		leftTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismissing in state 3 throws away the pairing code without saving it.
				if ((Integer) leftTextView.getTag() == 3)
				{
					if (null != dialog && dialog.isShowing())
					{
						dialog.dismiss();
					}
				}
			}
		});

		rightTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if ((Integer) rightTextView.getTag() == 1)
				{
					// Cancelling is turned off while pairing, so the back key cannot close the
					// dialog mid-attempt. Nothing in this dialog turns it back on.
					dialog.setCancelable(false);
					pairingCode = pairingCode();
					rightTextView.setText("正在对码中...");
					rightTextView.setTag(2);
					tempHandler.sendEmptyMessageDelayed(1, 5000);
				} else if ((Integer) rightTextView.getTag() == 3)
				{
					// Saves on a worker thread: sets hasCode to "1", stores the code, writes the
					// bean, then posts 3 so the list redraws with the clear label. The dialog
					// closes at once, without waiting for the write.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							hsBleTeam.setHasCode("1");
							hsBleTeam.setCode(pairingCode);

							HsBleTeamDriver.update(new MyDatabaseHelper(App.getAppLicationContext()).getWritableDatabase(), hsBleTeam);
							mHandler.sendEmptyMessage(3);
						}
					}).start();
					if (null != dialog && dialog.isShowing())
					{
						dialog.dismiss();
					}
				}
			}
		});

		// Without a window the dialog cannot be styled or shown, so the method returns and nothing
		// is displayed.
		if (null == dialog.getWindow())
		{
			return;
		}
		// Removes the default dialog background. The title feature has to be requested before
		// setContentView. The width is fixed at 288 dp, converted to pixels.
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		lp.width = DensityUtil.dip2px(mContext, 288f);
		dialogWindow.setAttributes(lp);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Asks for confirmation before clearing. Confirming calls clearCode with speedMs 200;
	 * cancelling does nothing.
	 */
	private void showHsBleTeamClearCodeDialog(final HsBleTeam hsBleTeam)
	{
		if (null == hsBleTeam)
		{
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示:");
		builder.setMessage("确定清码?");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				clearCode(hsBleTeam, 200);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	/**
	 * Shows the given text in a non-cancelable dialog titled as the data currently being sent,
	 * with a single button to close it.
	 */
	private void showHsBleTeamPairingOriginalCodeDialog(String originalCode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("当前发送的数据");
		builder.setMessage(originalCode);
		builder.setCancelable(false);
		builder.setNegativeButton("好的", null);
		builder.create().show();
	}
}
