package com.solleno.ihotku.activity.recentdynamics;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.solleno.ihotku.activity.nursingplan.PlanFragmentPagerAdapter;

import java.util.ArrayList;

/**
 * One page per fragment, on a copy of the caller's list; setFragments replaces all pages.
 */
public class DynamicsFragmentPagerAdapter extends PlanFragmentPagerAdapter {
	private final FragmentManager fm;

	public DynamicsFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		// Copied so that clearing and refilling the list in setFragments never changes the
		// caller's list.
		super(fm, new ArrayList<Fragment>(fragments));
		this.fm = fm;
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
		// Runs the removals now, before the new pages are asked for, so no old fragment is found
		// and reused under a page's tag.
		fm.executePendingTransactions();
		this.fragments.clear();
		this.fragments.addAll(fragments);
		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop every current page on notifyDataSetChanged and call
		// getItem again.
		return POSITION_NONE;
	}
}
