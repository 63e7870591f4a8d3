/*
 * Shows an intro pager of three image pages. IntroViewPagerAdapter builds the pages from the three
 * static URL strings in array order, and the CircleIndicator is bound to the pager so its dots
 * follow the current page.
 */
package com.belterix.treeswitch.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.belterix.treeswitch.adapter.IntroViewPagerAdapter;
import com.belterix.treeswitch.util.AppManager;

import me.relex.circleindicator.CircleIndicator;

public class IntroActivity  extends FragmentActivity {

    private ViewPager viewPager;
    private CircleIndicator indicator;

    private static String default_1_url = "https://media.example/image/default_1.png";

    private static String default_2_url = "https://media.example/image/default_2.png";

    private static String default_3_url = "https://media.example/image/default_3.png";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        AppManager.getAppManager().addActivity(this);
        initView();
        initData();
    }

    private void initView() {
        viewPager = (ViewPager)this.findViewById(R.id.view_pager);
        indicator = (CircleIndicator)this.findViewById(R.id.indicator);
        // With a limit of 3 on each side and only three pages, every page stays created while
        // swiping instead of being rebuilt.
        viewPager.setOffscreenPageLimit(3);
        String [] urlArr = new String [] {default_1_url,default_2_url,default_3_url};
        IntroViewPagerAdapter pagerAdapter = new IntroViewPagerAdapter(getSupportFragmentManager(),urlArr);
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
    }
    private void initData() {

    }
}
