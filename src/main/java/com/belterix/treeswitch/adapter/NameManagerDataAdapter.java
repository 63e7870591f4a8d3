/*
 * Backs a list of named devices. Each NameManagerBean becomes a row showing the device name, a
 * five-bar signal indicator and separator lines. getCount and getItem read the list passed to the
 * constructor. getView reuses recycled rows through a HoldView stored as the row's tag, so child
 * lookups happen only when a row is first inflated. Tapping a row opens EditNameManagerActivity
 * with that row's bean as the "nameManagerBean" extra.
 */
package com.belterix.treeswitch.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belterix.treeswitch.activity.EditNameManagerActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.bean.NameManagerBean;

import java.util.List;

public class NameManagerDataAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * This is the caller's own list object, not a copy, so changes made to it elsewhere change
     * what the count and the rows report.
     */
    private List<NameManagerBean> nameManagerBeanList;
    /**
     * Created once from the context so every row inflation in getView reuses it.
     */
    private LayoutInflater inflater;

    public NameManagerDataAdapter(List<NameManagerBean> nameManagerBeanList, Context mContext) {
        super();
        this.nameManagerBeanList = nameManagerBeanList;
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // Any exception while sizing, such as a null list, becomes zero rows instead of a crash.
        try {
            return nameManagerBeanList.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position or a null list yields null here, while getView indexes the list
        // directly without this guard.
        try {
            return nameManagerBeanList.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id is not tied to a particular bean once the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HoldView holdView;
        // A row seen for the first time is inflated and its children are cached in a HoldView set
        // as its tag. Recycled rows fetch that holder, so findViewById runs once per row view.
        if (convertView == null) {
            holdView = new HoldView();
            convertView = inflater.inflate(R.layout.namemanagerfragmentitem, null);
            holdView.deviceNameTextView = convertView.findViewById(R.id.namemanagerfragment_devicename_TextView);
            holdView.upLine = convertView.findViewById(R.id.namemanagerfragment_main_relativelayout_upline);
            holdView.downLine = convertView.findViewById(R.id.namemanagerfragment_main_relativelayout_downline);
            holdView.signal_1_ImageView = convertView.findViewById(R.id.namemanagerfragment_signal_1_ImageView);
            holdView.signal_2_ImageView = convertView.findViewById(R.id.namemanagerfragment_signal_2_ImageView);
            holdView.signal_3_ImageView = convertView.findViewById(R.id.namemanagerfragment_signal_3_ImageView);
            holdView.signal_4_ImageView = convertView.findViewById(R.id.namemanagerfragment_signal_4_ImageView);
            holdView.signal_5_ImageView = convertView.findViewById(R.id.namemanagerfragment_signal_5_ImageView);
            holdView.signalLinearLayout = convertView.findViewById(R.id.namemanagerfragment_signal_LinearLayout);
            convertView.setTag(holdView);
        } else {
            holdView = (HoldView) convertView.getTag();
        }
        final NameManagerBean nameManagerBean = nameManagerBeanList.get(position);
        holdView.deviceNameTextView.setText(nameManagerBean.getDeviceName());


        // Reset to visible first, because a recycled row may have been hidden while it showed a
        // bean with the -100000 value.
        holdView.signalLinearLayout.setVisibility(View.VISIBLE);
        // A signal of exactly -100000 hides the whole indicator. Otherwise lower values show more
        // bars: 35 shows all five, 45 shows four, 55 three, 65 two, and 70 or more shows one.
        // Every branch sets all five bars, so a recycled row keeps no bars from its previous bean.
        if (-100000 == nameManagerBean.getSignal())
            holdView.signalLinearLayout.setVisibility(View.GONE);
        else if (nameManagerBean.getSignal() < 40) {
            holdView.signal_1_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_2_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_3_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_4_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_5_ImageView.setVisibility(View.VISIBLE);
        } else if (nameManagerBean.getSignal() < 50) {
            holdView.signal_1_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_2_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_3_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_4_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_5_ImageView.setVisibility(View.GONE);
        } else if (nameManagerBean.getSignal() < 60) {
            holdView.signal_1_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_2_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_3_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_4_ImageView.setVisibility(View.GONE);
            holdView.signal_5_ImageView.setVisibility(View.GONE);
        } else if (nameManagerBean.getSignal() < 70) {
            holdView.signal_1_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_2_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_3_ImageView.setVisibility(View.GONE);
            holdView.signal_4_ImageView.setVisibility(View.GONE);
            holdView.signal_5_ImageView.setVisibility(View.GONE);
        } else {
            holdView.signal_1_ImageView.setVisibility(View.VISIBLE);
            holdView.signal_2_ImageView.setVisibility(View.GONE);
            holdView.signal_3_ImageView.setVisibility(View.GONE);
            holdView.signal_4_ImageView.setVisibility(View.GONE);
            holdView.signal_5_ImageView.setVisibility(View.GONE);
        }


        // Every row shows its top line. The bottom line is reset to hidden and shown only on the
        // last row, so a recycled row that was once last does not keep it. With three items, only
        // position 2 shows the bottom line.
        holdView.upLine.setVisibility(View.VISIBLE);
        holdView.downLine.setVisibility(View.GONE);
        if (position == nameManagerBeanList.size() - 1)
            holdView.downLine.setVisibility(View.VISIBLE);
        // A fresh listener is attached on each bind and captures the final bean of this position,
        // so a recycled row opens the bean it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, EditNameManagerActivity.class);
                intent.putExtra("nameManagerBean", nameManagerBean);
                mContext.startActivity(intent);

            }
        });

        return convertView;
    }

    /**
     * Caches the child views of one inflated row; getView stores it as the row's tag and reads it
     * back on reuse.
     */
    class HoldView {
        TextView deviceNameTextView;
        View upLine;
        View downLine;
        ImageView signal_1_ImageView;
        ImageView signal_2_ImageView;
        ImageView signal_3_ImageView;
        ImageView signal_4_ImageView;
        ImageView signal_5_ImageView;
        LinearLayout signalLinearLayout;
    }
}
