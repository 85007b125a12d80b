package com.solleno.ihotku.activity.recentdynamics;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * One page per fragment; setFragments replaces all pages.
 */
public class DynamicsFragmentPagerAdapter extends FragmentPagerAdapter {
	private final FragmentManager fm;
	private ArrayList<Fragment> fragments;

	public DynamicsFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fm = fm;
		this.fragments = new ArrayList<Fragment>(fragments);
	}

	/**
	 * Removes the old pages' fragments, so that the pager asks getItem for the new ones.
	 */
	public void setFragments(ArrayList<Fragment> fragments) {
		FragmentTransaction ft = fm.beginTransaction();
		for (Fragment f : this.fragments) {
			ft.remove(f);
		}
		ft.commit();
		fm.executePendingTransactions();
		this.fragments = new ArrayList<Fragment>(fragments);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
