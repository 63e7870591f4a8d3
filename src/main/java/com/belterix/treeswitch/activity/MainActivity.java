/*
 * The main screen holds three root fragments (timing tasks, remote control and settings) in the
 * main_content container and switches between them by showing one and hiding the rest. A static
 * instance, set in onCreate and cleared in onDestroy, lets other code reach this activity through
 * getInstance, for example to call showFragment or finishActivity. The bottom bar is hidden in
 * initView, and leaving needs two back presses within three seconds.
 */
package com.belterix.treeswitch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belterix.treeswitch.fragment.RemoteControlFragment;
import com.belterix.treeswitch.fragment.SettingCenterFragment;
import com.belterix.treeswitch.fragment.TimingTaskListFragment;
import com.belterix.treeswitch.util.AppManager;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.YMUtil;
import com.umeng.analytics.MobclickAgent;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * 主界面
 * */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener{
    /**
     * NONE and FIRST are both 0. FIRST, SECOND and THIRD also serve as mFragments indexes and, as
     * the strings "0" to "2", as fragment tags.
     */
    public static final int NONE = 0;
    public static final int FIRST = 0;
    public static final int SECOND = 1;
    public static final int THIRD = 2;
    private static MainActivity instance = null;
    /**
     * Returns null before onCreate and after onDestroy.
     */
    public static MainActivity getInstance(){
        if (null != instance){
            return instance ;
        }else {
            return null ;
        }
    }

    private TimingTaskListFragment timingTaskListFragment;//定时Fragment
    private RemoteControlFragment remoteControlFragment;//遥控器Fragment
    private SettingCenterFragment settingCenterFragment;//设置中心

    /**
     * The index order matches the FIRST, SECOND and THIRD constants and the tags passed to
     * loadMultipleRootFragment.
     */
    private SupportFragment[] mFragments = new SupportFragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppManager.getAppManager().addActivity(this);
        // Set before initView, so getInstance already works while the fragments are being created.
        instance = this ;

        initView();
        initData();
        initYM();
        initXG();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one, such as a
        // restart from a move-to-background receiver with its extra.
        setIntent(intent);
    }

    private void initData(){

    }
    /**
     * 加载view
     * */
    private void initView(){
        // A null result means a fresh start; a non-null one means the fragment manager restored
        // the fragments, which are then fetched by their tags.
        SupportFragment firstFragment = (SupportFragment) findFragment(String.valueOf(FIRST));//第一次执行,那么读取为空
        if (firstFragment == null) {
            mFragments[FIRST] = timingTaskListFragment = new TimingTaskListFragment();
            mFragments[SECOND] = remoteControlFragment = new RemoteControlFragment();
            mFragments[THIRD] = settingCenterFragment = new SettingCenterFragment();
            String [] tags = new String [] {String.valueOf(FIRST),String.valueOf(SECOND),String.valueOf(THIRD)};
            // Adds all three fragments under their tags, with SECOND, the remote control fragment,
            // as the one shown first.
            loadMultipleRootFragment(R.id.main_content,SECOND,mFragments,tags);//加载根fragment
        }else {//恢复fragment
            // 这里库已经做了Fragment恢复,所有不需要额外的处理了, 不会出现重叠问题
            mFragments[FIRST] = firstFragment;
            mFragments[SECOND] = (SupportFragment) findFragment(String.valueOf(SECOND));
            mFragments[THIRD] = (SupportFragment) findFragment(String.valueOf(THIRD));
        }

        // Hidden, so the tab icons handled in onClick are not shown on screen.
        findViewById(R.id.main_down_bar).setVisibility(View.GONE);
    }

    /**
     * 友盟
     * */
    private void initYM(){
        MobclickAgent.setDebugMode(Constant.isDebug);
        // Only non-debug builds change the tracking and encryption settings; debug builds keep the
        // library defaults.
        if (!Constant.isDebug){
            MobclickAgent.openActivityDurationTrack(false);//取消Activity自动统计功能
            MobclickAgent.enableEncrypt(true);//对日志进行加密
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

    /**
     * 展示对应数字的fragment
     * */
    public void showFragment(int index){
        // Does the same switching as onClick but by index: the target is created and added on
        // first use, then shown, and the others are hidden if they exist. Example:
        // showFragment(THIRD) with no settings fragment yet adds and shows one, then hides the
        // timing and remote fragments. An unknown index commits an empty transaction.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (index){
            case MainActivity.FIRST:
                if(timingTaskListFragment == null) {
                    timingTaskListFragment = new TimingTaskListFragment();
                    fragmentTransaction.add(R.id.main_content,timingTaskListFragment);
                }
                fragmentTransaction.show(timingTaskListFragment);
                if(remoteControlFragment != null)
                    fragmentTransaction.hide(remoteControlFragment);
                if(settingCenterFragment != null)
                    fragmentTransaction.hide(settingCenterFragment);
                break;
            case MainActivity.SECOND:
                if(remoteControlFragment == null) {
                    remoteControlFragment = new RemoteControlFragment();
                    fragmentTransaction.add(R.id.main_content,remoteControlFragment);
                }
                fragmentTransaction.show(remoteControlFragment);
                if(timingTaskListFragment != null)
                    fragmentTransaction.hide(timingTaskListFragment);
                if(settingCenterFragment != null)
                    fragmentTransaction.hide(settingCenterFragment);
                break;
            case MainActivity.THIRD:
                if(settingCenterFragment == null) {
                    settingCenterFragment = new SettingCenterFragment();
                    fragmentTransaction.add(R.id.main_content,settingCenterFragment);
                }
                fragmentTransaction.show(settingCenterFragment);
                if(remoteControlFragment != null)
                    fragmentTransaction.hide(remoteControlFragment);
                if(timingTaskListFragment != null)
                    fragmentTransaction.hide(timingTaskListFragment);
                break;
        }
        // Commit errors are swallowed, so a call made after the activity saved its state drops the
        // switch instead of throwing.
        try {
            fragmentTransaction.commit();
        }catch (Exception e){
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab icon id maps to one fragment, with the same create, show and hide steps as
        // showFragment; here commit is not wrapped, so an exception propagates.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (v.getId()){
            case R.id.mainactivity_dingshirenwu_imageView:
                if(timingTaskListFragment == null) {
                    timingTaskListFragment = new TimingTaskListFragment();
                    fragmentTransaction.add(R.id.main_content,timingTaskListFragment);
                }
                fragmentTransaction.show(timingTaskListFragment);
                if(remoteControlFragment != null)
                    fragmentTransaction.hide(remoteControlFragment);
                if(settingCenterFragment != null)
                    fragmentTransaction.hide(settingCenterFragment);
                break ;
            case R.id.mainactivity_yaokongqi_imageView:
                if(remoteControlFragment == null) {
                    remoteControlFragment = new RemoteControlFragment();
                    fragmentTransaction.add(R.id.main_content,remoteControlFragment);
                }
                fragmentTransaction.show(remoteControlFragment);
                if(timingTaskListFragment != null)
                    fragmentTransaction.hide(timingTaskListFragment);
                if(settingCenterFragment != null)
                    fragmentTransaction.hide(settingCenterFragment);

                break ;
            case R.id.mainactivity_shezhi_imageView:
                if(settingCenterFragment == null) {
                    settingCenterFragment = new SettingCenterFragment();
                    fragmentTransaction.add(R.id.main_content,settingCenterFragment);
                }
                fragmentTransaction.show(settingCenterFragment);
                if(remoteControlFragment != null)
                    fragmentTransaction.hide(remoteControlFragment);
                if(timingTaskListFragment != null)
                    fragmentTransaction.hide(timingTaskListFragment);
                break ;
        }
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null ;
    }

    /**
     * True during the three-second window after the first back press; it is written from the timer
     * thread and read on the main thread.
     */
    private boolean isExit = false ;
    @Override
    public void onBackPressedSupport() {
        // The first press sets the flag and shows the prompt. A second press before the timer
        // thread clears the flag after 3000 ms falls through to the normal back handling. If the
        // sleep is interrupted, the flag stays set, so the next press exits.
        if (!isExit){
            isExit = true ;
            showToast("再一次退出");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        isExit = false ;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Public wrapper so code holding getInstance() can close this activity.
     */
    public void finishActivity(){
        this.finish();
    }



    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }




    private void initXG(){

    }
}
