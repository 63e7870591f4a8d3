/*
 * Shows log entries as padded TextViews, each reading the entry's formatted time followed by its
 * content. addList can append a batch or insert it at the top, and keeps the batch's own order
 * either way.
 */
package com.belterix.treeswitch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belterix.treeswitch.bean.LogModel;
import com.belterix.treeswitch.util.DateUtil;
import com.belterix.treeswitch.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class LogAdapter extends BaseAdapter
{
	private Context mContext;
	private List<LogModel> list;

	public LogAdapter(Context mContext, List<LogModel> list)
	{
		this.mContext = mContext;
		this.list = list;
	}

	public void addList(List<LogModel> logModels, boolean atEnd)
	{
		// Null or empty batches return early, so no redraw is triggered.
		if (null == logModels || logModels.size() <= 0)
		{
			return;
		}
		if (this.list == null)
		{
			this.list = new ArrayList<>();
		}
		if (atEnd)
		{
			this.list.addAll(logModels);
		} else
		{
			// Prepends the batch as a block: existing [C] plus new [A, B] becomes [A, B, C].
			this.list.addAll(0, logModels);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Always returns null. Rows are drawn straight from the list in getView.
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
		if (convertView == null)
		{
			// Rows are built in code rather than from a layout. They get 5 dp horizontal and 2 dp
			// vertical padding, set once and kept when the row is reused.
			convertView = new TextView(mContext);
			((TextView) convertView).setPadding(DensityUtil.dip2px(mContext, 5), DensityUtil.dip2px(mContext, 2),
					DensityUtil.dip2px(mContext, 5), DensityUtil.dip2px(mContext, 2));
		}
		LogModel logModel = list.get(position);
		((TextView) convertView).setText(String.format("%s %s", DateUtil.getDateTimeStr(logModel.getC()),
				logModel.getContent()));
		return convertView;
	}
}
