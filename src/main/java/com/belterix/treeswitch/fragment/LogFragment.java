package com.belterix.treeswitch.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.adapter.LogAdapter;
import com.belterix.treeswitch.bean.LogModel;
import com.belterix.treeswitch.database.LogDao;
import com.belterix.treeswitch.util.DateUtil;
import com.belterix.treeswitch.view.XListView;

import java.util.List;

/**
 * 操作记录界面
 */
public class LogFragment extends Fragment implements XListView.IXListViewListener {


    private XListView listView;
    private LogAdapter logAdapter;

    /**
     * Paging cursors: onfresh holds the pkid of the first row seen and onLoad the pkid of the
     * last. -1 means no rows have been loaded yet.
     */
    private int last_pkid_onfresh = -1;
    private int last_pkid_onLoad = -1;
    private int page_size=15;
    //默认为加载更多，就是木有本地数据
    private boolean isLoadMore=true;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.logfragmnet,null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView=(XListView)getView().findViewById(R.id.listView);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        logAdapter=new LogAdapter(getActivity(),null);
        listView.setAdapter(logAdapter);
        getData();
    }

    @Override
    public void onRefresh() {
        isLoadMore=false;
        getData();
    }

    @Override
    public void onLoadMore() {
        isLoadMore=true;
        getData();
    }
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(DateUtil.getDateTimeStr(System.currentTimeMillis()));
    }

    private void getData(){
        List<LogModel> logList=LogDao.getLogList(isLoadMore?last_pkid_onLoad:last_pkid_onfresh,page_size,isLoadMore);
        if(logList!=null&&logList.size()>0){
            // On the first non-empty page both cursors come from that page. Later pages move only
            // the cursor for the direction that was fetched.
            if(logAdapter.getCount()==0){
                last_pkid_onfresh=logList.get(0).getPkid();
                last_pkid_onLoad=logList.get(logList.size()-1).getPkid();
            }else{
                if(isLoadMore){
                    last_pkid_onLoad=logList.get(logList.size()-1).getPkid();
                }else{
                    last_pkid_onfresh=logList.get(0).getPkid();
                }
            }
            logAdapter.addList(logList,isLoadMore);
        }
        // Called even when nothing came back, so the refresh and load-more indicators always stop.
        onLoad();
    }
}
