/*
 * Supplies one intro fragment per URL to a view pager and flags the last page. For example, with
 * three URLs only position 2 gets true. A null array gives no pages.
 */
package com.belterix.treeswitch.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belterix.treeswitch.fragment.CustomLayoutIntroFragment;

public class IntroViewPagerAdapter extends FragmentPagerAdapter
{
	private String[] urls;

	public IntroViewPagerAdapter(FragmentManager fm, String[] urls)
	{
		super(fm);
		this.urls = urls;
	}

	@Override
	public Fragment getItem(int position)
	{
		return CustomLayoutIntroFragment.getInstance(urls[position], position == getCount() - 1);
	}

	@Override
	public int getCount()
	{
		return urls == null ? 0 : urls.length;
	}
}
