/*
 * Meant to be installed as a pager's scroller, so that every page change animates for the same
 * time whatever its distance.
 */
package com.solleno.ihotku.activity.nursingplan;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose page changes always take DURATION ms.
 */
public class FixedSpeedScroller extends Scroller {
	private static final int DURATION = 300;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The caller's duration argument is dropped; for example, a request of 600 ms still runs
		// for DURATION.
		super.startScroll(startX, startY, dx, dy, DURATION);
	}
}
