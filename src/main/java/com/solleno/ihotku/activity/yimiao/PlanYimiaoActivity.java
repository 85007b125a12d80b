/*
 * Two-tab screen: a MyNoScrollViewPager holds two PlanYimiaoFragment pages, with "text" set to "0"
 * and "1". Header titles title_txt and tvTitle2 act as the tabs. Tapping a title or changing the
 * page both go through changeTop, which swaps the highlight. The first time page 1 is shown,
 * changeTop also calls initData(false) on the second fragment. initView must run before
 * initFragment because it looks up mViewPager.
 */
package com.solleno.ihotku.activity.yimiao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.nursingplan.FixedSpeedScroller;
import com.solleno.ihotku.activity.nursingplan.PlanFragmentPagerAdapter;
import com.solleno.ihotku.common.BaseFragmentActivity;
import com.solleno.ihotku.view.MyNoScrollViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PlanYimiaoActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	public MyNoScrollViewPager mViewPager;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	PlanFragmentPagerAdapter mAdapetr = null;
	private TextView tvTitle2;
	/**
	 * is_planed_load ensures the second page's data is loaded only once, on first display.
	 */
	private boolean is_plan_load,is_planed_load;
	private boolean plan_flag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_index);
		initView();
		initListener();
		initFragment();
	}
	
	private void initFragment() {
		fragments.clear();
		// Builds exactly two pages; the index is passed to each fragment as its "text" argument.
		for (int i = 0; i < 2; i++) {
			Bundle data = new Bundle();
			data.putString("text", i + "");
			Fragment newfragment = new PlanYimiaoFragment();
			newfragment.setArguments(data);
			fragments.add(newfragment);
		}
		mAdapetr = new PlanFragmentPagerAdapter(getSupportFragmentManager(),
				fragments);
		mViewPager.setAdapter(mAdapetr);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				mViewPager.setCurrentItem(arg0);
				// Page 0 corresponds to the first title and any other page to the second.
				if(arg0==0){
					plan_flag=true;
				}else{
					plan_flag=false;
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
		try {
			Field mField;
			// Reaches ViewPager's private "mScroller" field by reflection to install
			// FixedSpeedScroller; if that fails, the exception is printed and the pager keeps its
			// default scroller.
			mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			FixedSpeedScroller mScroller = new FixedSpeedScroller(mViewPager.getContext(),
					new AccelerateInterpolator());
			mField.set(mViewPager, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * true highlights title_txt and dims tvTitle2; false does the reverse and may trigger the
	 * one-time load.
	 */
	public void changeTop(boolean f){
		if (f) {
			// 选中状态
			title_txt.setBackgroundResource(R.drawable.tap);
			title_txt.setTextColor(getResources().getColor(R.color.common_yes));
			tvTitle2.setBackgroundResource(R.drawable.transparent_background);
			tvTitle2.setTextColor(getResources().getColor(R.color.white));
		} else {
			title_txt.setBackgroundResource(R.drawable.transparent_background);
			title_txt.setTextColor(getResources().getColor(R.color.white));
			tvTitle2.setBackgroundResource(R.drawable.tap);
			tvTitle2.setTextColor(getResources().getColor(R.color.common_yes));
			if (!is_planed_load) {
				is_planed_load = true;
				((PlanYimiaoFragment) fragments.get(1)).initData(false);
			}
		}
	}

	public void initView() {
		super.initView();
		mViewPager = (MyNoScrollViewPager) findViewById(R.id.mViewPager);
		tvTitle2 = (TextView) findViewById(R.id.tvTitle2);
		button_right.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources().getString(R.string.plan_value));
		tvTitle2.setText(getResources().getString(R.string.doed));
	}

	public void initListener() {
		button_left.setOnClickListener(this);
		button_right.setOnClickListener(this);
		title_txt.setOnClickListener(this);
		tvTitle2.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_Left:
			finish();
			break;
		// The title tab selects page 0, and tvTitle2 selects page 1; the styling is updated before
		// the page moves.
		case R.id.tvTitle:
			plan_flag = true;
			changeTop(plan_flag);
			mViewPager.setCurrentItem(0);
			break;
		case R.id.tvTitle2:
			plan_flag = false;
			changeTop(plan_flag);
			mViewPager.setCurrentItem(1);
			break;
		}
	}
}
