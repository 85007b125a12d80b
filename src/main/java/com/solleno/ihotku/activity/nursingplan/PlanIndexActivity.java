/*
 * Hosts two PlanIndexFragment pages in a MyNoScrollViewPager, and two title tabs that select them.
 * plan_flag records which page is current (true for page 0) and drives changeTop, which highlights
 * the matching tab. At start the "from" intent extra and the login user's play type choose the
 * first page, and "from" also rewrites that play type. The right title button makes the current
 * page reload its list from the server. Back or the left button return to IndexActivity only when
 * the screen was opened with "from".
 */
package com.solleno.ihotku.activity.nursingplan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.IndexActivity;
import com.solleno.ihotku.common.BaseFragmentActivity;
import com.solleno.ihotku.view.MyNoScrollViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class PlanIndexActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Assigned in initView; it stays null until then.
	 */
	public MyNoScrollViewPager mViewPager;
	/**
	 * True means page 0 and the first title tab are current; false means page 1 and tvTitle2.
	 */
	private boolean plan_flag = true;
	private TextView tvTitle2;
	/**
	 * Value of the "from" intent extra. PlanIndexFragment reads it through its activity, and a
	 * non-empty value also changes back navigation.
	 */
	String from = "";
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	PlanFragmentPagerAdapter mAdapetr = null;

	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_index);

		// initView must come before initListener and changeTop, because both use tvTitle2 and the
		// inherited title views.
		initView();
		((TextView) findViewById(R.id.tv_must)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_hongdian)).setVisibility(View.GONE);
		initListener();

		// Null when the extra is absent; TextUtils.isEmpty below treats null and "" alike.
		from = this.getIntent().getStringExtra("from");

		if (!TextUtils.isEmpty(from)) {
			// Any non-empty value other than "science" selects page 1 and play type "2".
			if (from.equals("science")) {
				plan_flag = true;
				app.science_swicth=true;
				app.getLoginUserInfo().setPlayType("1");
			} else {
				plan_flag = false;
				app.getLoginUserInfo().setPlayType("2");
			}
		}

		// Play type "2" forces page 1 even without "from". For example, with from null and play
		// type "1", plan_flag stays true and page 0 is shown.
		String  playType=app.getLoginUserInfo().getPlayType();
		
		if ("2".equals(playType)) {
			plan_flag = false;
		}

		changeTop(plan_flag);
		// The adapter must be set before setCurrentItem, or the pager has no pages to select.
		initFragment();

		if (plan_flag) {
			mViewPager.setCurrentItem(0);
		} else {
			mViewPager.setCurrentItem(1);
		}
	}

	@SuppressWarnings("deprecation")
	private void initFragment() {
		fragments.clear();// 清空
		// Builds two pages whose "text" argument is "0" or "1"; PlanIndexFragment treats "0" as
		// the science plan and anything else as the self plan.
		for (int i = 0; i < 2; i++) {
			Bundle data = new Bundle();
			data.putString("text", i + "");
			PlanIndexFragment newfragment = new PlanIndexFragment();
			newfragment.setArguments(data);
			fragments.add(newfragment);
		}
		mAdapetr = new PlanFragmentPagerAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(mAdapetr);

		// Keeps plan_flag and the tab highlight in step whenever the selected page changes.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				mViewPager.setCurrentItem(position);
				if (position == 0) {
					plan_flag = true;
				} else {
					plan_flag = false;
				}
				changeTop(plan_flag);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// Reflection replaces ViewPager's private mScroller with a FixedSpeedScroller, so page
		// changes animate through it. If the field lookup fails, the default scroller stays and
		// the exception is only printed.
		try {
			Field mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			FixedSpeedScroller mScroller = new FixedSpeedScroller(mViewPager.getContext(), new AccelerateInterpolator());
			mField.set(mViewPager, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * f true puts the tap background and common_yes text on title_txt and makes tvTitle2
	 * transparent with white text; false does the reverse, so exactly one tab looks selected.
	 */
	public void changeTop(boolean f) {
		if (f) {
			title_txt.setBackgroundResource(R.drawable.tap);
			title_txt.setTextColor(getResources().getColor(R.color.common_yes));
			tvTitle2.setBackgroundResource(R.drawable.transparent_background);
			tvTitle2.setTextColor(getResources().getColor(R.color.white));
		} else {
			title_txt.setBackgroundResource(R.drawable.transparent_background);
			title_txt.setTextColor(getResources().getColor(R.color.white));
			tvTitle2.setBackgroundResource(R.drawable.tap);
			tvTitle2.setTextColor(getResources().getColor(R.color.common_yes));
		}
	}

	// 初始化事件
	@Override
	public void initListener() {
		// button_left, button_right and title_txt are inherited from BaseFragmentActivity rather
		// than declared here.
		button_left.setOnClickListener(this);
		button_right.setOnClickListener(this);
		title_txt.setOnClickListener(this);
		tvTitle2.setOnClickListener(this);
	}

	@Override
	public void initView() {
		super.initView();
		mViewPager = (MyNoScrollViewPager) this.findViewById(R.id.mViewPager);
		tvTitle2 = (TextView) findViewById(R.id.tvTitle2);
	}

	public void onBackPressed() {
		super.onBackPressed();
		selfBack();
	}

	/**
	 * When opened with a "from" extra, this screen starts IndexActivity before finishing; in every
	 * case it finishes.
	 */
	public void selfBack() {
		if (!TextUtils.isEmpty(from)) {
			Intent intent = new Intent(PlanIndexActivity.this, IndexActivity.class);
			startActivity(intent);
		}
		finish();
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_Left:
			selfBack();
			break;
		case R.id.tvTitle:
			plan_flag = true;
			changeTop(plan_flag);
			mViewPager.setCurrentItem(0);
			break;
		case R.id.tvTitle2:
			// If the pager actually moves to page 1, onPageSelected sets plan_flag to false and
			// redraws the tabs.
			changeTop(plan_flag);
			mViewPager.setCurrentItem(1);
			break;
		case R.id.title_right:
			// Reloads the visible page's plan. The true argument is passed unchanged to
			// GetMyLastPlay.
			if (plan_flag) {
				((PlanIndexFragment) fragments.get(0)).initData(true);
			} else {
				((PlanIndexFragment) fragments.get(1)).initData(true);
			}
			break;
		}
	}
}
