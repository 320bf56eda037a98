/*
 * Serves a fixed list of fragments to a ViewPager by position.
 */
package com.quatelin.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TutorialPagerAdapter extends FragmentPagerAdapter
{
	private List<Fragment> pages;
	
	public TutorialPagerAdapter(FragmentManager fm, List<Fragment> pages)
	{
		super(fm);
		this.pages = pages;
	}
	
	@Override
	public int getCount() {
		// The count is the list size, so getItem is only asked for positions 0 through size minus
		// one.
		return pages.size();
	}
	
	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

}
