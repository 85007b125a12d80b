/*
 * Shows one nursing plan list, either the science plan (argument "text" is "0") or the self plan
 * (any other value). When its view is created, it syncs the shared app.science_swicth and
 * app.self_swicth flags from the user's play type, or from the activity's "from" extra. It then
 * asks the server for the plan through GetMyLastPlay. Server replies come back through refresh(),
 * which parses, sorts and marks the entries, caches them to a file and redraws the list. The
 * switch button toggles this plan locally: it updates preferences, alarms and the Bluetooth
 * device, then reports the new play type with UpdatePlayType. The edit link opens an editor, and
 * on return the list is reloaded from the cache.
 */
package com.solleno.ihotku.activity.nursingplan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.common.BaseFragment;
import com.solleno.ihotku.entity.PlanInfo;
import com.solleno.ihotku.util.DateConvertUtil;
import com.solleno.ihotku.util.FileUtils;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.ToastUtil;
import com.solleno.ihotku.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "SimpleDateFormat", "HandlerLeak" })
public class PlanIndexFragment extends BaseFragment implements View.OnClickListener {

	// Request codes handed to UserAPI; they come back as param[0] in refresh().
	private static final int GET_SELF_LAST_PLAY = 200;
	private static final int UPDATE_PLAY_TYPE = 201;
	Activity activity;
	private ListView listView;
	// PlanScienceAdapter holds this same list object. It is therefore only cleared and refilled,
	// never replaced, and each change is followed by notifyAdatper.
	ArrayList<PlanInfo> planList = new ArrayList<PlanInfo>();
	private PlanScienceAdapter adapter;
	PlanIndexActivity guide;
	UserAPI api = new UserAPI();
	private Button btn_plan_switch;
	private TextView tv_switch_left, tv_switch_right, tv_edit,tv_c_title;
	// When false, the next refreshBtnUI call flips the flags without redrawing the switch, then
	// sets this back to true.
	boolean curIsCanUpdate;
	private TextView tv_plan_hint;
	private final static int TO_SCIENCE_EDIT = 1;
	private final static int TO_SELF_EDIT = 2;
	// "0" selects the science plan; anything else, including "", selects the self plan.
	String text;

	boolean isVisible = false;

	// what 0 toggles the switch through refreshBtnUI; any other what, such as the 1 sent by
	// refresh(), redraws the list.
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				refreshBtnUI();
			else
				notifyAdatper();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		guide = (PlanIndexActivity) getActivity();

		Bundle bundle = getArguments();

		// Without arguments text is "", which every check below treats as the self page.
		text = bundle != null ? bundle.getString("text") : "";
	}

	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	// The other page may have changed the shared flags, so the switch is redrawn when this page
	// becomes visible. btn_plan_switch is null until onCreateView, so earlier calls only record
	// visibility.
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		if (isVisibleToUser) {
			if (btn_plan_switch != null) {
				if ("0".equals(text)) {
					changeButtonUI(app.science_swicth);
				} else {
					changeButtonUI(app.self_swicth);
				}
			}
		}
	}

	// true shows plan_open and highlights the left label; false shows plan_close and highlights
	// the right label.
	public void changeButtonUI(boolean flag) {
		if (flag) {
			btn_plan_switch.setBackgroundResource(R.drawable.plan_open);
			tv_switch_left.setTextColor(getResources().getColor(R.color.common_yes));
			tv_switch_right.setTextColor(getResources().getColor(R.color.white));
		} else {
			btn_plan_switch.setBackgroundResource(R.drawable.plan_close);
			tv_switch_left.setTextColor(getResources().getColor(R.color.white));
			tv_switch_right.setTextColor(getResources().getColor(R.color.common_yes));
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.plan_index_fragment, null);
		listView = (ListView) view.findViewById(R.id.listView);
		btn_plan_switch = (Button) view.findViewById(R.id.btn_plan_switch);
		tv_edit = (TextView) view.findViewById(R.id.tv_edit);
		tv_plan_hint = (TextView) view.findViewById(R.id.tv_plan_hint);
		tv_c_title=(TextView)view.findViewById(R.id.tv_c_title);
		btn_plan_switch.setOnClickListener(this);
		tv_edit.setOnClickListener(this);
		tv_switch_left = (TextView) view.findViewById(R.id.tv_switch_left);
		tv_switch_right = (TextView) view.findViewById(R.id.tv_switch_right);

		// Play type "1" turns science on, "2" turns self on, and anything else turns both off, so
		// at most one flag is true.
		String playType = app.getLoginUserInfo().getPlayType();

		if ("1".equals(playType)) {
			app.science_swicth = true;
			app.self_swicth = false;
		} else if ("2".equals(playType)) {
			app.science_swicth = false;
			app.self_swicth = true;
		} else {
			app.science_swicth = false;
			app.self_swicth = false;
		}

		curIsCanUpdate = true;

		// A "from" extra overrides the play type and is reported to the server at once. Each page
		// created this way sends that update.
		if (!TextUtils.isEmpty(guide.from)) {
			if ("science".equals(guide.from)) {
				app.science_swicth = true;
				app.self_swicth = false;
			} else if ("self".equals(guide.from)) {
				app.science_swicth = false;
				app.self_swicth = true;
			}
			curIsCanUpdate = false;
			updateApi();
		}

		if ("0".equals(text)) {
			tv_plan_hint.setText(this.getResources().getString(R.string.plan_science_sethint));
			tv_c_title.setText(this.getResources().getString(R.string.plan_science));
			changeButtonUI(app.science_swicth);
		} else {
			tv_plan_hint.setText(this.getResources().getString(R.string.plan_self_sethint));
			tv_c_title.setText(this.getResources().getString(R.string.plan_self));
			changeButtonUI(app.self_swicth);
		}
		

		adapter = new PlanScienceAdapter(getActivity(), planList);
		listView.setAdapter(adapter);

		// The false argument goes to GetMyLastPlay; the activity's refresh button passes true
		// instead.
		initData(false);

		return view;
	}

	// Sends PlayType "1" if science is on, otherwise "2" if self is on, otherwise "0"; science
	// wins if both are true. The signature is the MD5 of the user ID followed by Contst.md5Key.
	// The reply arrives in refresh() as UPDATE_PLAY_TYPE.
	public void updateApi() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("UserID", app.getLoginUserInfo().getUserID());

		String str = "";
		if (app.science_swicth) {
			str = "1";
		} else {
			if (app.self_swicth) {
				str = "2";
			} else {
				str = "0";
			}
		}

		map.put("PlayType", str);

		String supString = app.getLoginUserInfo().getUserID() + Contst.md5Key;

		api.UpdatePlayType(JsonUtil.returnData(map), MD5Util.MD5(supString), this, UPDATE_PLAY_TYPE);
	}

	// Toggles this page's plan. Turning it off stores PlayType "0" and calls
	// cancelAlertTime(-1,0). Turning it on clears the other plan's flag, stores "1" or "2" and
	// writes planList to the device. For example, on the science page with science on, a click
	// turns science off and stores "0".
	public void refreshBtnUI() {
		if ("0".equals(text)) {
			if (app.science_swicth) {
				app.science_swicth = false;
				app.spf.edit().putString("PlayType", "0").commit();
				app.cancelAlertTime(-1,0);
			} else {
				app.science_swicth = true;
				app.self_swicth = false;
				app.spf.edit().putString("PlayType", "1").commit();
				// The device receives whatever list this page last loaded.
				app.getBluethoothCenterManager().writePlanDataToDevice(planList);
			}

			if (curIsCanUpdate) {
				changeButtonUI(app.science_swicth);
			}

		} else {
			if (app.self_swicth) {
				app.self_swicth = false;
				app.spf.edit().putString("PlayType", "0").commit();
				app.cancelAlertTime(-1,0);
			} else {
				app.self_swicth = true;
				app.science_swicth = false;
				app.spf.edit().putString("PlayType", "2").commit();
				app.getBluethoothCenterManager().writePlanDataToDevice(planList);
			}

			if (curIsCanUpdate) {
				changeButtonUI(app.self_swicth);
			}
		}
		curIsCanUpdate = true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_plan_switch:
			 // Toggling needs a connected Bluetooth device. Without one, a toast is shown and
			 // neither the local state nor the server changes.
			 if (!guide.app.getBluethoothCenterManager().isConnected()) {
      	   ToastUtil.toastInfo(guide, guide.getResources().getString(R.string.disconnected));
      	   return;
		 }
			// Local flags change first, so updateApi sends the new state.
			refreshBtnUI();
			updateApi();
			break;
		case R.id.tv_edit:

			// The editor opens only while this page's plan is on; otherwise a hint toast is shown.
			if ("0".equals(text)) {

				if (app.science_swicth) {
					Intent intent = new Intent(guide, ScienceEditActivity.class);
					startActivityForResult(intent, TO_SCIENCE_EDIT);
				} else {
					ToastUtil.toastInfo(guide, guide.getResources().getString(R.string.plan_scient_close_hint));
				}

			} else {
				if (app.self_swicth) {
					Intent intent = new Intent(guide, SelfEditActivity.class);
					startActivityForResult(intent, TO_SELF_EDIT);
				} else {
					ToastUtil.toastInfo(guide, guide.getResources().getString(R.string.plan_self_close_hint));
				}
			}

			break;
		}
	}

	// Any return from an editor reloads the list from the local cache, whatever the result code.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getList();
	}

	// Reads this page's cached list; if no cache is found, planList is left unchanged. The marking
	// assumes time order: entries get -1 until the first whose compare_date result is 0 or 1,
	// which gets 0, and every later entry gets 1. For example, results -1, 1, -1 become -1, 0, 1.
	public void getList() {
		try {

			Object objFile = null;
			if ("0".equals(text)) {
				// 读取科学服药集合
				objFile = FileUtils.getDataFromCache(app, Contst.SCIENCE_FILE_NAME);
			} else {
				// 读取自定义服药集合
				objFile = FileUtils.getDataFromCache(app, Contst.SELF_FILE_NAME);
			}

			if (objFile != null) {
				planList.clear();
				@SuppressWarnings("unchecked")
				ArrayList<PlanInfo> tempList = (ArrayList<PlanInfo>) objFile;

				boolean flag = false;
				for (PlanInfo info : tempList) {
					int result = DateConvertUtil.compare_date(info.getTime());
					if (flag) {
						info.setImgType(1);
					} else if (result == 0 || result == 1) {
						flag = true;
						info.setImgType(0);
					} else {
						info.setImgType(-1);
					}
				}

				// Refills rather than replaces planList, so the adapter sees the new entries.
				planList.addAll(tempList);
				notifyAdatper();
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	// Callback from UserAPI: param[0] is the request code and param[1] the response body.
	public void refresh(Object... param) {
		super.refresh(param);
		int falg = (Integer) param[0];
		switch (falg) {
		case GET_SELF_LAST_PLAY:
			if (param.length > 0 && ((param[1] != null && param[1] instanceof String))) {
				String data = param[1].toString();
				planList.clear();

				try {
					JSONObject MainObj = new JSONObject(data);
					String res = MainObj.optString("res");
					// An empty "res" means a "content" array to parse. Any other res on the
					// science page falls back to the cached list; on the self page planList stays
					// empty.
					if (TextUtils.isEmpty(res)) {
						JSONArray contentArray = MainObj.optJSONArray("content");
						if (contentArray != null) {

							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

							for (int i = 0; i < contentArray.length(); i++) {
								JSONObject obj = contentArray.getJSONObject(i);
								if (obj != null) {
									PlanInfo info = new PlanInfo();
									String flag = obj.optString("Flag");
									info.setMl(obj.optString("PlayValue"));

									// Slashes become dashes so the yyyy-MM-dd HH:mm:ss pattern can
									// parse the value. Formatting it again gives a fixed shape, so
									// splitting on the space yields the time part.
									String tempTime = obj.optString("PlayTime").replace("/", "-");
									Date d = formatter.parse(tempTime);
									info.setTime(formatter.format(d));
									String hms = info.getTime().split(" ")[1];
									info.setTimeHms(DateConvertUtil.formatHms(hms));
									info.setType(obj.optString("Type"));
									info.setFlag(flag);

									// Only Flag "1" enables an entry; any other value, including a
									// missing one, disables it.
									if ("1".equals(flag)) {
										info.setIs_open(true);
									} else {
										info.setIs_open(false);
									}

									planList.add(info);
								}
							}
							
							// Sorted by PlanInfo's own ordering before marking, because the
							// marking loop depends on order.
							Collections.sort(planList);// 排序
							
							boolean flag = false;
							for (PlanInfo info : planList) {
								int result = DateConvertUtil.compare_date(info.getTime());
								if (flag) {
									info.setImgType(1);
								} else if (result == 0 || result == 1) {
									flag = true;
									info.setImgType(0);
								} else {
									info.setImgType(-1);
								}
							}
						}
					} else {
						if ("0".equals(text)) {
							getList();
						}
					}

					// The list is cached after every successful parse, even an empty one, so
					// getList later reads what was last shown.
					if ("0".equals(text)) {
						FileUtils.saveDataToCache(app, Contst.SCIENCE_FILE_NAME, planList);
					} else {
						FileUtils.saveDataToCache(app, Contst.SELF_FILE_NAME, planList);
					}
					// Message 1 makes myHandler refresh the adapter.
					myHandler.sendEmptyMessage(1);

				} catch (Exception e) {
					Util.toastInfo(guide, getResources().getString(R.string.net_server_exception_hint));
				}
			}
			break;
		case UPDATE_PLAY_TYPE:
			if (param.length > 0 && ((param[1] != null && param[1] instanceof String))) {
				String data = param[1].toString();
				try {
					JSONObject MainObj = new JSONObject(data);
					String res = MainObj.optString("res");
					// Only res "true" counts as success; on failure a toast is shown and the local
					// flags stay as they are.
					if (!"true".equals(res))
						ToastUtil.toastInfo(guide, guide.getResources().getString(R.string.net_fail));
				} catch (Exception e) {
					Util.toastInfo(guide, getResources().getString(R.string.net_server_exception_hint));
				}
			}
			break;
		}
	}

	// Posts to the UI thread, so it can be called from any thread.
	public void notifyAdatper() {
		guide.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	// Both pages request all entries (IsAll "1"), with Type "1" for science and "2" for self.
	// Either reply returns to refresh() under GET_SELF_LAST_PLAY, and this page's text decides
	// which cache file it goes to.
	public void initData(boolean flag) {
		if ("0".equals(text)) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserID", app.getLoginUserInfo().getUserID());
			map.put("IsAll", "1");
			map.put("Type", "1");
			api.GetMyLastPlay(JsonUtil.returnData(map), this, GET_SELF_LAST_PLAY, flag);
		} else {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserID", app.getLoginUserInfo().getUserID());
			map.put("IsAll", "1");
			map.put("Type", "2");
			api.GetMyLastPlay(JsonUtil.returnData(map), this, GET_SELF_LAST_PLAY, flag);
		}
	}
}
