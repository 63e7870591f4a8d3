/*
 * A ViewPager adapter that shows one page per HsBleTeam. Each page shows a rounded picture decoded
 * from a jpg named after the team's id under Constant.images, or a placeholder and a tag layout
 * when the file is missing or cannot be decoded. clear and addBeanList edit the held list in
 * place. getItemPosition always returns POSITION_NONE, so every notifyDataSetChanged rebuilds all
 * pages and reloads their images. A tap on a picture shows a toast for an empty-model team and
 * otherwise goes to the listener set through setTuAnAdapterListener.
 */
package com.belterix.treeswitch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.bean.HsBleTeam;
import com.belterix.treeswitch.util.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TuAnAdapter extends PagerAdapter {
    private LayoutInflater layoutInflater;
    private List<HsBleTeam> mList;

    public TuAnAdapter(Context context, List<HsBleTeam> mList) {
        super();
        this.mList = mList;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Empties the list in place without notifying the pager, so callers follow it with addBeanList
     * or their own notifyDataSetChanged.
     */
    public void clear() {
        if (mList != null)
            mList.clear();
    }

    /**
     * Creates the list on first use and appends the given beans. A null argument adds nothing but
     * still triggers a refresh.
     */
    public void addBeanList(List<HsBleTeam> mList) {
        if (this.mList == null)
            this.mList = new ArrayList<>();
        if (mList != null)
            this.mList.addAll(mList);
        notifyDataSetChanged();
    }

    /**
     * Returns null for any index outside 0 to count minus one instead of throwing.
     */
    public HsBleTeam getBean(int index) {
        if (index >= 0 && index < getCount())
            return mList.get(index);
        else
            return null;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager treat every existing page as stale, destroying and re-instantiating them
        // all after each data change.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The container must be a ViewPager, or this cast throws.
        View view = (View) object;
        ((ViewPager) container).removeView(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = layoutInflater.inflate(R.layout.tuanadapteritem, null);
        RoundedImageView tuanImageView = view.findViewById(R.id.tuanadapteritem_tuan_ImageView);
        final LinearLayout tuanTagLayout = view.findViewById(R.id.tuanadapteritem_dianjituandetag_LinearLayout);
        final HsBleTeam hsBleTeam = mList.get(position);
        // Team id 7 gives "HsBleTeam7.jpg", appended directly to Constant.images to form the full
        // path.
        final String fileName = "HsBleTeam" + hsBleTeam.get_id() + ".jpg";
        final String fileNameUrl = Constant.images + fileName;
        File imageFile = new File(fileNameUrl);
        // The file may exist yet fail to decode, giving a null bitmap. Both fallbacks show the
        // placeholder and reveal the tag layout.
        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(fileNameUrl);
            if (bitmap != null) {
                tuanImageView.setImageBitmap(bitmap);
                tuanTagLayout.setVisibility(View.GONE);
            } else {
                tuanImageView.setImageResource(R.drawable.photobackground);
                tuanTagLayout.setVisibility(View.VISIBLE);
            }
        } else {
            tuanImageView.setImageResource(R.drawable.photobackground);
            tuanTagLayout.setVisibility(View.VISIBLE);
        }

        // Empty-model teams only get a toast. With no listener set, taps on other teams do
        // nothing.
        tuanImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (hsBleTeam.isEmptyModel()) {
                    Toast.makeText(v.getContext(), "请先对码或者选择设备", Toast.LENGTH_LONG).show();
                } else if (tuAnAdapterListener != null) {
                    tuAnAdapterListener.onTuAnAdapterItemClickListener(hsBleTeam, position);
                }
            }
        });

        // The page is added to the container before it is returned, and isViewFromObject matches
        // it because the returned key is the view itself.
        container.addView(view);
        return view;
    }

    /**
     * Optional; it stays null until setTuAnAdapterListener is called.
     */
    private TuAnAdapterListener tuAnAdapterListener;

    public void setTuAnAdapterListener(TuAnAdapterListener tuAnAdapterListener) {
        this.tuAnAdapterListener = tuAnAdapterListener;
    }

    public interface TuAnAdapterListener {
        void onTuAnAdapterItemClickListener(HsBleTeam hsBleTeam, int position);
    }
}
