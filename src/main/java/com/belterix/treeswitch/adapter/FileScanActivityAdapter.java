/*
 * Lists scanned files by name and path. Tapping a row hands that row's FileScanBean back to
 * whoever started the hosting activity, with result code 2, and closes the activity. mContext must
 * therefore be an Activity. The bean travels as an intent extra under the key "fileScanBean". Rows
 * are recycled through a HoldView kept in the row's tag.
 */
package com.belterix.treeswitch.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.bean.FileScanBean;

import java.util.List;

public class FileScanActivityAdapter extends BaseAdapter
{
	private List<FileScanBean> fileScanBeanList;
	private Context mContext;
	private LayoutInflater inflater;

	public FileScanActivityAdapter(List<FileScanBean> fileScanBeanList, Context mContext)
	{
		this.fileScanBeanList = fileScanBeanList;
		this.mContext = mContext;
		inflater=LayoutInflater.from(this.mContext);
	}

	@Override
	public int getCount()
	{
		// With a null list, size() throws; the exception is caught and reported as zero items.
		try
		{
			return fileScanBeanList.size();
		} catch (Exception e)
		{
			return 0;
		}
	}

	@Override
	public Object getItem(int position)
	{
		// A null list or an out-of-range position yields null.
		try
		{
			return fileScanBeanList.get(position);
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
		HoldView holdView = null;
		if(convertView==null)
		{
			holdView=new HoldView();
			convertView=inflater.inflate(R.layout.filescanactivityadapter,null);
			holdView.fileNameTextView=(TextView)convertView.findViewById(R.id.filescanactivityadapter_fileNameView);
			holdView.filePathTextView=(TextView)convertView.findViewById(R.id.filescanactivityadapter_filePathView);
			holdView.topLineView=convertView.findViewById(R.id.filescanactivityadapter_topLineView);
			holdView.bottomLineView=convertView.findViewById(R.id.filescanactivityadapter_bottomLineView);
			convertView.setTag(holdView);
		}
		else
		{
			holdView=(HoldView)convertView.getTag();
		}

		final FileScanBean fileScanBean = fileScanBeanList.get(position);
		if (null == fileScanBean)
		{
			return null;
		}

		// A null name or path is shown as empty text.
		holdView.fileNameTextView.setText(fileScanBean.getFileName() == null ? "" : fileScanBean.getFileName());
		holdView.filePathTextView.setText(fileScanBean.getFilePath() == null ? "" : fileScanBean.getFilePath());

		// Only the first row shows the top divider, and every row shows the bottom one, so
		// neighbouring rows share a single line. Both branches set both views because recycled
		// rows keep their earlier visibility.
		if (position == 0)
		{
			holdView.topLineView.setVisibility(View.VISIBLE);
			holdView.bottomLineView.setVisibility(View.VISIBLE);
		} else
		{
			holdView.topLineView.setVisibility(View.GONE);
			holdView.bottomLineView.setVisibility(View.VISIBLE);
		}

		// The listener captures this row's bean, so it is set again on every bind to follow
		// recycling.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("fileScanBean", fileScanBean);
				((Activity) mContext).setResult(2, intent);
				((Activity) mContext).finish();
			}
		});
		return convertView;
	}

	/**
	 * Child views of one row, cached in the row's tag.
	 */
	class HoldView
	{
		TextView fileNameTextView;
		TextView filePathTextView;
		View topLineView;
		View bottomLineView;
	}
}
