package com.belterix.treeswitch.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belterix.treeswitch.fragment.CustomLayoutIntroFragment;

public class IntroViewPagerAdapter extends FragmentPagerAdapter
{
	private String[] urils;

	public IntroViewPagerAdapter(FragmentManager fm, String[] urils)
	{
		super(fm);
		this.urils = urils;
	}

	@Override
	public Fragment getItem(int position)
	{
		// The flag is true only for the last page. With three entries, only position 2 gets it.
		return CustomLayoutIntroFragment.getInstance(urils[position], position == getCount() - 1);
	}

	@Override
	public int getCount()
	{
		return urils == null ? 0 : urils.length;
	}
}
