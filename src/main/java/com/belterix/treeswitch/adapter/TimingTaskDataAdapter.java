/*
 * Backs a list of timed tasks for one device. Each row shows the repeat days, the start time, a
 * target-action label and one of two status frames. getView binds a TimeTaskBean from the caller's
 * list into a recycled row whose children are cached in HoldView. Taps on the two frames go to the
 * Handler passed in, as messages with what 2 or 3 and the row position in obj, so the handler's
 * owner decides the effect. A tap elsewhere on the row opens EditTimingTaskActivity with the
 * "modify" action, the task and the device bean.
 */
package com.belterix.treeswitch.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.treeswitch.activity.EditTimingTaskActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.bean.NameManagerBean;
import com.belterix.treeswitch.bean.TimeTaskBean;

import java.util.List;

public class TimingTaskDataAdapter extends BaseAdapter {

    private Context mContext;
    private List<TimeTaskBean> timeTaskBeanList;
    /**
     * Not shown in any row; it is only forwarded to the edit screen as the "NameManagerBean"
     * extra.
     */
    private NameManagerBean nameManagerBean;

    private LayoutInflater inflater;
    /**
     * Receives the frame-tap messages; sendMessage queues them for the handler's own thread rather
     * than running them inline.
     */
    private Handler handler;

    public TimingTaskDataAdapter(List<TimeTaskBean> timeTaskBeanList, Context mContext, NameManagerBean nameManagerBean,
                                 Handler handler) {
        super();
        this.timeTaskBeanList = timeTaskBeanList;
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
        this.nameManagerBean = nameManagerBean;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        // A null list or any other failure while sizing reports zero rows.
        try {
            return timeTaskBeanList.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position or a null list returns null instead of throwing.
        try {
            return timeTaskBeanList.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        HoldView holdView;
        if (convertView == null) {
            holdView = new HoldView();
            convertView = inflater.inflate(R.layout.timingtaskfragmentitem, null);
            holdView.repeatdayTextView = convertView.findViewById(R.id.timingtaskfragmentitem_repeatday);
            holdView.timeTextView = convertView.findViewById(R.id.timingtaskfragmentitem_time);
            holdView.frameLayout_1 = convertView.findViewById(R.id.timingtaskfragmentitem_frameLayout_1);
            holdView.frameLayout_2 = convertView.findViewById(R.id.timingtaskfragmentitem_frameLayout_2);
            holdView.mainRelativeLayout = convertView.findViewById(R.id.main_relativelayout);
            holdView.targetActionTextView = convertView.findViewById(R.id.timingtaskfragmentitem_targetaction);
            holdView.upLine = convertView.findViewById(R.id.timingtaskfragmentitem_upline);
            holdView.downLine = convertView.findViewById(R.id.timingtaskfragmentitem_downline);
            convertView.setTag(holdView);
        } else {
            holdView = (HoldView) convertView.getTag();
        }

        final TimeTaskBean timeTaskBean = timeTaskBeanList.get(position);

        // Null or empty repeat days clear the text, which also wipes leftover text in a recycled
        // row. Otherwise commas become spaces after the prefix, so "1,3,5" shows as "1 3 5".
        if (TextUtils.isEmpty(timeTaskBean.getRepeatDay()))
            holdView.repeatdayTextView.setText("");
        else
            holdView.repeatdayTextView.setText("重复:" + timeTaskBean.getRepeatDay().replace(",", " "));

        holdView.timeTextView.setText(timeTaskBean.getStartTime());

        // Only the exact string "1" selects the first label; null, empty or any other value shows
        // the second.
        if (!TextUtils.isEmpty(timeTaskBean.getTargetAction()) && "1".equals(timeTaskBean.getTargetAction())) {
            holdView.targetActionTextView.setText("开");
        } else
            holdView.targetActionTextView.setText("关");

        // A status of "1" shows frame 2 and hides frame 1, and any other status does the reverse,
        // so exactly one frame is visible per row.
        if (timeTaskBean.getStatus().equals("1")) {
            holdView.frameLayout_2.setVisibility(View.VISIBLE);
            holdView.frameLayout_1.setVisibility(View.GONE);
        } else {
            holdView.frameLayout_1.setVisibility(View.VISIBLE);
            holdView.frameLayout_2.setVisibility(View.GONE);
        }

        // Only the first row shows its top line, and every other row hides it explicitly so
        // recycled views stay correct.
        if (position == 0) {
            holdView.upLine.setVisibility(View.VISIBLE);
        } else
            holdView.upLine.setVisibility(View.GONE);

        // The final position is captured, so the message carries the row this view was last bound
        // to. Frame 1 sends what 2.
        holdView.frameLayout_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Message message = new Message();
                message.obj = position;
                message.what = 2;
                handler.sendMessage(message);

            }
        });

        // Frame 2 sends what 3 with the same position in obj, so the handler can tell which frame
        // was tapped.
        holdView.frameLayout_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Message message = new Message();
                message.obj = position;
                message.what = 3;
                handler.sendMessage(message);
            }
        });

        // A tap on the rest of the row opens the editor with this row's task, the "modify" action
        // and the device bean.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, EditTimingTaskActivity.class);
                intent.putExtra("TimeTaskBean", timeTaskBean);
                intent.putExtra("action", "modify");
                intent.putExtra("NameManagerBean", nameManagerBean);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Holds the child views of one row so recycled rows skip findViewById.
     */
    class HoldView {
        TextView repeatdayTextView;
        TextView timeTextView;
        TextView targetActionTextView;
        FrameLayout frameLayout_1, frameLayout_2;
        RelativeLayout mainRelativeLayout;
        View upLine;
        View downLine;

    }

}
