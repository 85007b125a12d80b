/*
 * Loads the user's latest log records, groups them into pages by DrinkID, and shows one fragment
 * per page in a ViewPager with a page-number indicator above it. refreshData sends the request,
 * and refresh parses the response into viewPagerList. refresh then posts to myHandler, which
 * builds or updates the fragments and resets the indicator. A broadcast receiver, registered while
 * the activity is resumed, reloads the data whenever its action arrives. Page numbers count down:
 * the first page shows the highest number.
 */
package com.solleno.ihotku.activity.recentdynamics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.common.BaseFragmentActivity;
import com.solleno.ihotku.entity.DynamicsInfo;
import com.solleno.ihotku.util.DateConvertUtil;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicsIndexActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * Holds one fragment per page and is rebuilt after every load.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Each inner list holds the records that share one DrinkID. The page count drives both the
	 * fragments and the indicator.
	 */
	public ArrayList<ArrayList<DynamicsInfo>> viewPagerList = new ArrayList<ArrayList<DynamicsInfo>>();

	DynamicsFragmentPagerAdapter mAdapetr = null;
	UserAPI api = new UserAPI();

	private FrameLayout fl_left, fl_right;

	private ImageView iv_p_left, iv_p_right;

	private TextView tv_left, tv_middle, tv_right;

	private static final int GET_LAST_LOG = 100;
	ArrayList<DynamicsInfo> dyList = new ArrayList<DynamicsInfo>();

	public ViewPager mViewPager;

	/**
	 * Any broadcast with the registered action triggers a full reload.
	 */
	public final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshData();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamics_index);
		initView();
		initListener();
		refreshData();
	}

	/**
	 * Requests the latest logs for the logged-in user with LogID "-1" and today's date. The
	 * request is tagged GET_LAST_LOG, the value that refresh switches on.
	 */
	void refreshData() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("UserID", app.getLoginUserInfo().getUserID());
		map.put("LogID", "-1");
		map.put("shijian", DateConvertUtil.getCurrentDate());
		api.GetLastLog(JsonUtil.returnData(map), DynamicsIndexActivity.this,
				GET_LAST_LOG);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This pairs with the registration in onResume, so broadcasts cause reloads only between
		// resume and stop.
		unregisterReceiver(gattUpdateReceiver);
	}

	@Override
	protected void onResume() {

		super.onResume();

		registerReceiver(gattUpdateReceiver, new IntentFilter(
				"received_action_data"));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initListener() {
		button_left.setOnClickListener(this);
	}

	@Override
	public void initView() {
		super.initView();
		title_txt.setText(getResources().getString(R.string.dy_title));
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		iv_p_left = (ImageView) findViewById(R.id.iv_p_left);
		iv_p_right = (ImageView) findViewById(R.id.iv_p_right);
		fl_left = (FrameLayout) findViewById(R.id.fl_left);
		fl_right = (FrameLayout) findViewById(R.id.fl_right);

		tv_left = (TextView) findViewById(R.id.tv_left);
		tv_middle = (TextView) findViewById(R.id.tv_middle);
		tv_right = (TextView) findViewById(R.id.tv_right);
	}

	private void initFragment() {

		fragments.clear();

		// Each fragment gets its page index as the string argument "text", so the third page
		// receives "2".
		int count = viewPagerList.size();
		for (int i = 0; i < count; i++) {
			Bundle data = new Bundle();
			data.putString("text", i + "");

			DynamicsIndexFragment newfragment = new DynamicsIndexFragment();
			newfragment.setArguments(data);
			fragments.add(newfragment);
		}

		mAdapetr = new DynamicsFragmentPagerAdapter(
				this.getSupportFragmentManager(), fragments);

		mViewPager.setAdapter(mAdapetr);
		mViewPager.setOnPageChangeListener(pageListener);
	}

	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			mViewPager.setCurrentItem(position);

			// Converts the page index to a displayed number counting down. With 3 pages, index 0
			// shows 3 and index 2 shows 1.
			setTopUi(viewPagerList.size() - position);

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * position is the displayed page number. The left label shows position + 1 and the right label
	 * position - 1, and the arrow toward a missing neighbour is hidden. With 0 or 1 pages, both
	 * sides are hidden and the count is shown.
	 */
	public void setTopUi(int position) {
		if (viewPagerList.size() == 0) {
			fl_left.setVisibility(View.INVISIBLE);
			fl_right.setVisibility(View.INVISIBLE);
			iv_p_left.setVisibility(View.INVISIBLE);
			iv_p_right.setVisibility(View.INVISIBLE);
			tv_middle.setText("0");
		} else if (viewPagerList.size() == 1) {
			fl_left.setVisibility(View.INVISIBLE);
			fl_right.setVisibility(View.INVISIBLE);
			iv_p_left.setVisibility(View.INVISIBLE);
			iv_p_right.setVisibility(View.INVISIBLE);
			tv_middle.setText("1");
		} else {
			// With 3 pages and position 3, the middle shows 3, the right shows 2, and the left
			// side is hidden.
			if (position == viewPagerList.size()) {
				fl_left.setVisibility(View.INVISIBLE);
				fl_right.setVisibility(View.VISIBLE);
				iv_p_left.setVisibility(View.INVISIBLE);
				iv_p_right.setVisibility(View.VISIBLE);
				tv_middle.setText(position + "");
				tv_right.setText(position - 1 + "");
			} else if (position == 1) {
				fl_left.setVisibility(View.VISIBLE);
				fl_right.setVisibility(View.INVISIBLE);
				iv_p_left.setVisibility(View.VISIBLE);
				iv_p_right.setVisibility(View.INVISIBLE);
				tv_middle.setText(position + "");
				tv_left.setText(position + 1 + "");
			} else {
				fl_left.setVisibility(View.VISIBLE);
				fl_right.setVisibility(View.VISIBLE);
				iv_p_left.setVisibility(View.VISIBLE);
				iv_p_right.setVisibility(View.VISIBLE);
				tv_left.setText(position + 1 + "");
				tv_middle.setText(position + "");
				tv_right.setText(position - 1 + "");
			}
		}

	}

	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Once an adapter exists, the new fragments are passed to it; only the first load
			// creates an adapter through initFragment.
			if (mAdapetr != null) {
				fragments.clear();

				int count = viewPagerList.size();
				for (int i = 0; i < count; i++) {
					Bundle data = new Bundle();
					data.putString("text", i + "");

					DynamicsIndexFragment newfragment = new DynamicsIndexFragment();
					newfragment.setArguments(data);
					fragments.add(newfragment);
				}
				mAdapetr.setFragments(fragments);
			} else {
				initFragment();
			}
			// After a reload, the indicator shows the page count, the same number onPageSelected
			// gives for page index 0.
			setTopUi(viewPagerList.size());
		}

	};

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		// param[0] is the request tag and param[1] is the response body string.
		int falg = (Integer) param[0];
		switch (falg) {
		case GET_LAST_LOG:
			if (param.length > 0) {

				if (param[1] != null && param[1] instanceof String) {

					String data = param[1].toString();

					try {
						JSONObject mainObj = new JSONObject(data);

						String res = mainObj.optString("res");

						// Pages are cleared before parsing, so an error "res" or missing content
						// leaves zero pages and the indicator shows "0".
						viewPagerList.clear();

						if (!TextUtils.isEmpty(res)) {

							Util.toastInfo(DynamicsIndexActivity.this, res);

						} else {
							JSONArray contentArray = mainObj
									.optJSONArray("content");

							if (contentArray != null) {

								for (int i = 0; i < contentArray.length(); i++) {

									JSONObject obj = contentArray
											.optJSONObject(i);

									String tempType = obj.optString("type");

									// Records of type "0" are skipped.
									if (!"0".equals(tempType)) {

										DynamicsInfo info = new DynamicsInfo();
										info.setLogID(obj.optString("LogID"));
										// Keeps the text after the first space of shijian, so "X
										// 08:30" becomes "08:30".
										info.setShijian(obj
												.optString("shijian")
												.split(" ")[1]);
										info.setRongliang(Double
												.parseDouble(obj
														.optString("rongliang")));
										info.setWendu(obj.optString("wendu"));
										info.setBeizhu(obj.optString("beizhu"));
										info.setType(tempType);
										info.setFlag(obj.optString("Flag"));
										info.setAddDate(obj
												.optString("AddDate"));
										info.setDrinkId(obj
												.optString("DrinkID"));

										// 按温度单位设置显示文本
										String temp = "";
										// Style "1" keeps Celsius. Otherwise the value is
										// converted to Fahrenheit with one decimal: 40 gives 104
										// and becomes "104.0°F", and 36.6 gives 97.88 and becomes
										// "97.9°F".
										if (app.temperature_style.equals("1")) {
											temp = info.getWendu() + "°C";
										} else {
											DecimalFormat df = new DecimalFormat(
													"#.0");
											temp = df.format(Double.parseDouble(info
													.getWendu()) * 9 / 5 + 32)
													+ "°F";
										}
										info.setWendu(temp);
										// 相同DrinkID的记录归入同一页
										int result = findIndex(obj
												.optString("DrinkID"));

										if (result != -1) {
											viewPagerList.get(result)
													.add(info);
										} else {
											ArrayList<DynamicsInfo> tempList = new ArrayList<DynamicsInfo>();
											tempList.add(info);
											viewPagerList.add(tempList);
										}
									}
								}

							}
						}
						// Sent on both the error and the success paths, so the pager and indicator
						// are rebuilt from whatever viewPagerList now holds.
						myHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						// After any parsing exception, only a toast is shown; no handler message
						// is sent, so the pager is not rebuilt.
						Util.toastInfo(
								DynamicsIndexActivity.this,
								getResources().getString(
										R.string.net_server_exception_hint));
					}
				}
			}
			break;
		}
	}

	/**
	 * Scans the pages in order and returns the first page holding a record with an equal DrinkId,
	 * or -1. The IDs come from optString, which returns "" rather than null for a missing key.
	 */
	public int findIndex(String drinkid) {
		for (int i = 0; i < viewPagerList.size(); i++) {

			ArrayList<DynamicsInfo> tempList = viewPagerList.get(i);
			for (int j = 0; j < tempList.size(); j++) {
				if (tempList.get(j).getDrinkId().equals(drinkid)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public void onClick(View v) {
		// Only the title's left button is handled, and it closes the activity.
		int i = v.getId();
		switch (i) {
		case R.id.title_Left:
			finish();
			break;

		}
	}

}
