/*
 * Measures the menu at a share of its own width and the content at full width, lays the menu out
 * at negative x, and shows it by scrolling the whole group. Touch handling looks only at the
 * horizontal distance between the down and up points. Nothing follows the finger or animates, so
 * the menu jumps open or shut.
 */
package com.solleno.ihotku.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 首页侧滑菜单: the first child is the menu, laid out left of the second child, the content. A swipe
 * to the right opens the menu, a swipe to the left closes it.
 */
public class SlideMenu extends ViewGroup {
	/**
	 * Share of the width given to the menu; for example, a view 720 px wide gives a 504 px menu.
	 */
	private static final float MENU_PART = 0.7f;
	private final int touchSlop;
	private float downX;
	private boolean dragging;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		// Both children get exactly the parent's full height. Exactly two children are expected,
		// since getChildAt(0) and getChildAt(1) are used without checks.
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec((int) (width * MENU_PART), MeasureSpec.EXACTLY), height);
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View menu = getChildAt(0);
		// Placed left of x = 0, so it stays off screen until the group scrolls.
		menu.layout(-menu.getMeasuredWidth(), 0, 0, b - t);
		getChildAt(1).layout(0, 0, r - l, b - t);
	}

	public void openMenu() {
		// A negative scroll moves the content right by the menu's width, for example 504 px,
		// bringing the menu into view.
		scrollTo(-getChildAt(0).getMeasuredWidth(), 0);
	}

	public void closeMenu() {
		scrollTo(0, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			dragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			// Claiming the down event is what brings the move and up events here. When the gesture
			// started over a child, downX was already set in onInterceptTouchEvent.
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			// For example, with a touchSlop of 16, a 40 px swipe right opens the menu, a 40 px
			// swipe left closes it, and a 10 px move changes nothing.
			if (dx > touchSlop) {
				openMenu();
			} else if (dx < -touchSlop) {
				closeMenu();
			}
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
