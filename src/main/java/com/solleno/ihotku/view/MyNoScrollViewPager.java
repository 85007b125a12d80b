package com.solleno.ihotku.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose pages change only from code (the title tabs), never by a swipe.
 */
public class MyNoScrollViewPager extends ViewPager {

	public MyNoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepting passes every touch to the children. With onTouchEvent also returning
		// false, a swipe never moves the page.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
