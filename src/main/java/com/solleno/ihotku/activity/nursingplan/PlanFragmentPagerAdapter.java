/*
 * Serves fragments from the caller's list by position. The pager asks getCount for the number of
 * pages and calls getItem when it needs to create a page's fragment.
 */
package com.solleno.ihotku.activity.nursingplan;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The fixed pages of a two-tab screen.
 */
public class PlanFragmentPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Protected so that subclasses can replace its contents in place; it holds whatever list the
	 * constructor was given.
	 */
	protected final ArrayList<Fragment> fragments;

	public PlanFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
