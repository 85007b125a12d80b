/*
 * Serves as the home screen: it shows today's feeding progress, the latest feeding record and the
 * next planned feeding time, and relays bottle data from Bluetooth to the server. A GATT broadcast
 * receiver turns connection events into title text, bottle action notifications into a
 * DynamicsInfo uploaded by addDy, and battery readings into bottle graphics. Server replies come
 * back through refresh, keyed by request code: an ADD_LOG reply triggers getDynamics, a
 * GET_LAST_LOG reply fills dyResultInfo, requests CT_PLAY and posts message 0 to myHandler, and a
 * CT_PLAY reply recomputes the totals and calls initData. A Timer together with the
 * onResume/onPause flag drives reconnectionDevice, and the SQLite msg table backs the unread
 * badge. The receivers and the timer are created in onCreate and released in onDestroy.
 */
package com.solleno.ihotku.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.nursingplan.PlanIndexActivity;
import com.solleno.ihotku.activity.paternityanalysis.StackedBarActivity;
import com.solleno.ihotku.activity.recentdynamics.DynamicsIndexActivity;
import com.solleno.ihotku.activity.set.SetIndexActivity;
import com.solleno.ihotku.activity.set.ZeroAdjustActivity;
import com.solleno.ihotku.activity.yimiao.PlanYimiaoActivity;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.application.BLEAttributes;
import com.solleno.ihotku.application.BluetoothCenterManager;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.common.SlideMenu;
import com.solleno.ihotku.entity.DynamicsInfo;
import com.solleno.ihotku.entity.PlanInfo;
import com.solleno.ihotku.util.DatabaseHelper;
import com.solleno.ihotku.util.DateConvertUtil;
import com.solleno.ihotku.util.FileUtils;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.Util;
import com.solleno.ihotku.view.RoundAngleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 首页动态和计划界面
 */
@SuppressLint("HandlerLeak")
public class IndexActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes passed to UserAPI calls; they come back as param[0] of refresh, which switches
	 * on them to route each server reply.
	 */
	private static final int ADD_LOG = 0;
	private static final int CT_PLAY = 100;
	private static final int GET_LAST_LOG = 101;

	private TextView tv_plan_time, tv_dynamics_time, tv_id1, tv_id2,
			tv_drinked, tv_remain, tv_per, tv_badge, tv_battery_tip;
	private RoundAngleImageView ll_n_bottom_inner_progress;
	private ImageView iv_n_top;
	private RelativeLayout rr_parent, rr_parent2, rr_parent3;
	/**
	 * Pixel height available to the progress fill, set to ll_n_bottom's measured height minus 25
	 * by the layout listener in initView; it stays 0 until the first layout, so initData run
	 * earlier draws a zero-height bar.
	 */
	int controll_height;
	private LinearLayout ll_n_middle;
	private FrameLayout ll_n_bottom;
	DatabaseHelper dbHelper;
	TextView menu_01, menu_02, menu_03, menu_04, menu_05;
	private SlideMenu slideMenu;

	/**
	 * Today's planned total, amount fed and remainder, all filled from the CT_PLAY reply; initData
	 * formats them into the labels and the progress height.
	 */
	private double drinkplan = 0, drinked = 0, remain = 0;
	UserAPI api = new UserAPI();
	/**
	 * per is the whole-number percentage label and d_per the raw fed/plan ratio passed to
	 * StackedBarActivity; for example 90 fed of 120 planned gives "75%" and 0.75.
	 */
	private String per = "0%";
	double d_per;
	/**
	 * dyinfo is the record built from bottle notifications and uploaded by addDy; dyResultInfo
	 * holds the latest record returned by the server and is rendered by myHandler.
	 */
	DynamicsInfo dyinfo = new DynamicsInfo();
	DynamicsInfo dyResultInfo = new DynamicsInfo();
	/**
	 * These mirror the "drinkid" and "value" entries in app.spf and are loaded in onCreate; the
	 * drink id groups bottle actions into one session until action type "0" arrives or no id is
	 * stored.
	 */
	String spfDrinkid = "";
	float spfValue = 0;
	/**
	 * Holds "date_type" of the last uploaded action, so a repeated notification for the same
	 * action is not uploaded twice.
	 */
	String lastActionIdentifire = "";

	/**
	 * True between onResume and onPause; the timer thread reads it to decide whether to attempt a
	 * reconnect.
	 */
	boolean iscanConnectionDevice = false;

	/**
	 * Receives the actions in BluetoothCenterManager's GATT filter: connection-state actions
	 * become message 110 carrying title text, and data notifications are dispatched by the
	 * characteristic UUID extra.
	 */
	public final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Message mesg = new Message();
			// what 110 tells myHandler to copy obj into the title; any other what value redraws
			// the latest record instead.
			mesg.what = 110;
			if ("com.ihotku.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mesg.obj = context.getResources().getString(R.string.connected);
				myHandler.sendMessage(mesg);
			} else if ("com.ihotku.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mesg.obj = context.getResources().getString(
						R.string.disconnected);
				myHandler.sendMessage(mesg);
			} else if ("com.ihotku.bluetooth.le.ACTION_GATT_DEVICES_DISCOVERING"
					.equals(action)) {
				mesg.obj = context.getResources().getString(
						R.string.disconnected);
				myHandler.sendMessage(mesg);
			} else if ("com.ihotku.bluetooth.le.ACTION_GATT_DEVICES_DISCOVERED"
					.equals(action)) {
				mesg.obj = context.getResources().getString(
						R.string.disconnected);
				myHandler.sendMessage(mesg);
			} else if ("com.ihotku.bluetooth.le.ACTION_GATT_DEVICES_DISTIMEOUT"
					.equals(action)) {
				// On scan timeout, a user with a paired device name sees "disconnected" only if
				// the manager is not connected; a user without one always sees it.
				if (app.getLoginUserInfo().getUserPeripheralDevice() != null
						&& !app.getLoginUserInfo().getUserPeripheralDevice()
								.equals("")) {
					if (!app.getBluethoothCenterManager().isConnected()) {
						mesg.obj = context.getResources().getString(
								R.string.disconnected);
						myHandler.sendMessage(mesg);
					}

				} else {
					mesg.obj = context.getResources().getString(
							R.string.disconnected);
					myHandler.sendMessage(mesg);
				}
			} else if ("com.ihotku.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)
					|| "com.ihotku.bluetooth.le.ACTION_DATA_NOTIFY".equals(action)) {
				String cuuid = intent
						.getStringExtra("com.ihotku.bluetooth.le.EXTRA_UUID");
				// Data from FFE1 is only logged.
				if (BLEAttributes.FFE1.equals(cuuid)) {
					String str = intent
							.getStringExtra("com.ihotku.bluetooth.le.EXTRA_DATA");
					if (str != null) {
						Log.e("$$$$$$$$$$$$:::", str);
					}
				} else if (BLEAttributes.FFF1.equals(cuuid)) {
					String str = intent
							.getStringExtra("com.ihotku.bluetooth.le.EXTRA_DATA");
					if (str == null) {
						return;
					}
					Log.e("读到动作数据$$$$$$$$$$$$:::", str);
					// The FFF1 payload is space-separated and needs at least 10 fields: index 0 is
					// the action type, 7, 6, 5 and 3, 2, 1 build the timestamp, 8 is the
					// temperature and 9 the volume.
					String[] tempArray = str.split(" ");
					Log.e("tempArray", tempArray.length + "==" + tempArray.toString());
					if (tempArray.length < 10) {
						return;
					}
					double rongliang;
					float value;
					// Both numbers come from field 9; if it does not parse, the whole notification
					// is dropped before anything is stored.
					try {
						rongliang = Double.parseDouble(tempArray[9]);
						value = Float.parseFloat(tempArray[9]);
					} catch (NumberFormatException e) {
						return;
					}
					SharedPreferences spf = app.spf;
					SharedPreferences.Editor edit = spf.edit();
					// Action type "0", or no stored id, starts a new session whose id comes from
					// the current date string and is persisted with the value below in one commit.
					if (tempArray[0].equals("0") || spfDrinkid == null
							|| spfDrinkid.equals("")) {
						spfDrinkid = DateConvertUtil.getCurrentDesDate();
						edit.putString("drinkid", spfDrinkid);
						spfValue = 0;
					}
					edit.putString("value", tempArray[9]); // 本杯奶瓶里奶的值
					edit.commit();

					dyinfo.setRongliang(rongliang);
					spfValue = value;
					dyinfo.setDrinkId(spfDrinkid);
					String currentDate = "";
					// Produces "20YY-MM-DD hh:mm:ss", taking year, month and day from fields 7, 6
					// and 5 and hour, minute and second from fields 3, 2 and 1; field 4 is not
					// used.
					currentDate = "20" + tempArray[7] + "-" + tempArray[6]
							+ "-" + tempArray[5] + " " + tempArray[3] + ":"
							+ tempArray[2] + ":" + tempArray[1];

					if (!lastActionIdentifire.equals(currentDate + "_"
							+ tempArray[0])) {
						// Only a new action identifier is uploaded, with a negative volume clamped
						// to 0 on dyinfo; the stored "value" keeps the raw field.
						if (dyinfo.getRongliang() < 0) {
							dyinfo.setRongliang(0);
						}
						lastActionIdentifire = (currentDate + "_" + tempArray[0]);
						dyinfo.setAddDate(currentDate);
						dyinfo.setBeizhu("");
						dyinfo.setFlag("1");
						dyinfo.setLogID("0");
						dyinfo.setShijian(currentDate);
						dyinfo.setType(tempArray[0]);
						dyinfo.setWendu(tempArray[8]);
						addDy();
					}

				} else if (BLEAttributes.FFD3.equals(cuuid)) {
					// The FFD3 payload's first field is an integer battery level; the views are
					// updated directly because registered receivers run onReceive on the main
					// thread.
					String str = intent
							.getStringExtra("com.ihotku.bluetooth.le.EXTRA_DATA");
					if (str == null) {
						return;
					}
					String[] strArray = str.split(" ");

					int battery;
					try {
						battery = Integer.parseInt(strArray[0]);
					} catch (NumberFormatException e) {
						return;
					}
					// At level 5 or below the low-battery hint, the lightning icon and the
					// alternate bottle graphics are shown; above 5 the hint is cleared and the
					// normal graphics return.
					if (battery <= 5) {
						tv_battery_tip
								.setText(getResources().getString(R.string.index_no_battery_hint));
						Drawable left = getResources().getDrawable(R.drawable.shandian);
						// setCompoundDrawables draws nothing without bounds, so they are set to
						// the drawable's minimum size.
						left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
						tv_battery_tip.setCompoundDrawables(left, null, null, null);
						ll_n_bottom.setBackgroundResource(R.drawable.n_bottom);
						ll_n_middle.setBackgroundResource(R.drawable.n_center);
						iv_n_top.setBackgroundResource(R.drawable.n_top);
					} else {
						tv_battery_tip.setText("");
						Drawable left = getResources().getDrawable(R.drawable.transparent_background);
						left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
						tv_battery_tip.setCompoundDrawables(left, null, null, null);
						ll_n_bottom.setBackgroundResource(R.drawable.bottle_index);
						ll_n_middle.setBackgroundResource(R.drawable.bottle_center);
						iv_n_top.setBackgroundResource(R.drawable.naiping_top_battery_ok);
					}
					Log.e("battery====>", battery + "");
				}
			}
		}
	};

	/**
	 * On the monthly notification action, inserts an unread row (status 0) with the localized text
	 * and the current time into msg, then refreshes the badge from the same database.
	 */
	public final BroadcastReceiver updateHeightMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.execSQL(
					"insert into msg(msg_content,msg_time,status) values(?,?,?)",
					new Object[] {
							getApplicationContext().getResources().getString(R.string.dialog_update_height_timed),
							new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss").format(new Date()),
							0 });
			setBedgeCount(db);
		}
	};

	/**
	 * Runs on the main thread, so the GET_LAST_LOG reply and the receiver can hand UI updates to
	 * it.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 110) {
				title_txt.setText((String) msg.obj);
			} else {
				// An empty type means no record has been received yet, so the no-record hint
				// replaces the text.
				if (TextUtils.isEmpty(dyResultInfo.getType())) {
					tv_id1.setText(getResources().getString(R.string.index_no_dy_hint));
					tv_dynamics_time.setVisibility(View.GONE);
				} else {
					tv_dynamics_time.setVisibility(View.VISIBLE);
					tv_dynamics_time.setText(dyResultInfo.getShijian());
					String temp = "";
					// Style "1" shows the stored Celsius value as is; otherwise it converts, e.g.
					// 37.0 becomes 37.0*9/5+32 = 98.6°F. If the temperature does not parse, temp
					// stays empty and the line ends after the comma.
					if (app.temperature_style.equals("1")) {
						temp = getResources().getString(R.string.temperature)
								+ dyResultInfo.getWendu()
								+ "°C";
					} else {
						try {
							DecimalFormat df = new DecimalFormat("#.0");
							temp = getResources().getString(R.string.temperature)
									+ df.format(Double.parseDouble(dyResultInfo
											.getWendu()) * 9 / 5 + 32) + "°F";
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}

					// Types "1", "2" and "3" pick the text prefix; any other type leaves tv_id1 as
					// it was.
					if ("1".equals(dyResultInfo.getType())) {
						tv_id1.setText(getResources().getString(R.string.dy_pao)
								+ dyResultInfo.getRongliang()
								+ getResources().getString(R.string.index_ml) + ","
								+ temp);
					} else if ("2".equals(dyResultInfo.getType())) {
						tv_id1.setText(getResources().getString(R.string.dy_drinked)
								+ dyResultInfo.getRongliang()
								+ getResources().getString(R.string.index_ml) + ","
								+ temp);
					} else if ("3".equals(dyResultInfo.getType())) {
						tv_id1.setText(getResources().getString(R.string.dy_pulled)
								+ dyResultInfo.getRongliang()
								+ getResources().getString(R.string.index_ml) + ","
								+ temp);
					}
				}
			}
		}
	};

	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		dbHelper = new DatabaseHelper(this);
		initView();
		initListener();
		spfDrinkid = app.spf.getString("drinkid", "");
		spfValue = Float.parseFloat(app.spf.getString("value", "0"));

		// Requests today's totals at once; the reply arrives in refresh under CT_PLAY.
		ct_play_api();
		registerReceiver(gattUpdateReceiver, BluetoothCenterManager.makeGattUpdateIntentFilter());
		registerReceiver(updateHeightMsgReceiver, new IntentFilter("com.ihotku.action.receive_everymonth_notification"));
		// The first check runs after 5 s and then every 10 s, until onDestroy cancels the timer. The
		// task runs on a timer thread, so reconnectionDevice, which touches views, is posted to the
		// UI thread. It does nothing unless onResume has set the flag and onPause has not cleared it.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (iscanConnectionDevice) {
					runOnUiThread(new Runnable() {
						public void run() {
							reconnectionDevice();
						}
					});
				}
			}
		}, 5000, 10000);

		// Every slide-menu entry shares onClick, which closes the menu before starting its screen.
		slideMenu = (SlideMenu) findViewById(R.id.slide_menu);
		menu_01 = (TextView) slideMenu.findViewById(R.id.menu_01);
		menu_01.setOnClickListener(this);

		menu_02 = (TextView) slideMenu.findViewById(R.id.menu_02);
		menu_02.setOnClickListener(this);
		menu_03 = (TextView) slideMenu.findViewById(R.id.menu_03);
		menu_03.setOnClickListener(this);
		menu_04 = (TextView) slideMenu.findViewById(R.id.menu_04);
		menu_04.setOnClickListener(this);
		menu_05 = (TextView) slideMenu.findViewById(R.id.menu_05);
		menu_05.setOnClickListener(this);

		// The badge starts from the msg table, and initData draws zero totals until the CT_PLAY
		// reply arrives.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		setBedgeCount(db);
		initData();
	}

	/**
	 * Asks the server for the latest log with LogID "-1" and the earliest shijian as query values;
	 * the reply arrives as GET_LAST_LOG.
	 */
	public void getDynamics() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("UserID", app.getLoginUserInfo().getUserID());
		map.put("LogID", "-1");
		map.put("shijian", "1900-1-1");
		api.GetLastLog(JsonUtil.returnData(map), IndexActivity.this,
				GET_LAST_LOG);
	}

	/**
	 * Reads the cached science plan list when that switch is on, otherwise the self plan list. The
	 * first entry whose compare_date result is 0 or 1 is shown by its time part after the space,
	 * e.g. "... 08:30" shows "08:30". With neither switch on, no cache or no match, the no-plan
	 * hint is shown.
	 */
	public void changePlanUI() {
		if (!app.science_swicth && !app.self_swicth) {
			tv_id2.setText(getResources().getString(R.string.index_no_plan_hint));
			tv_plan_time.setVisibility(View.GONE);
		} else {
			Object o = null;
			if (app.science_swicth) {
				o = FileUtils
						.getDataFromCache(app, Contst.SCIENCE_FILE_NAME);
			} else if (app.self_swicth) {
				o = FileUtils.getDataFromCache(app, Contst.SELF_FILE_NAME);
			}

			boolean ishave = false;
			if (o != null) {
				@SuppressWarnings("unchecked")
				ArrayList<PlanInfo> tempList = (ArrayList<PlanInfo>) o;
				for (PlanInfo info : tempList) {
					int result = DateConvertUtil.compare_date(info.getTime());
					if (result == 0 || result == 1) {
						ishave = true;
						tv_id2.setText(getResources().getString(R.string.index_recent_time));
						tv_plan_time.setText(info.getTime().split(" ")[1]);
						tv_plan_time.setVisibility(View.VISIBLE);
						break;
					}
				}
			}

			if (!ishave) {
				tv_id2.setText(getResources().getString(R.string.index_no_plan_hint));
				tv_plan_time.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Uploads only for a logged-in user with a non-empty id, signing with MD5 of the user id plus
	 * Contst.md5Key; the volume goes as the double's string form, e.g. "120.0".
	 */
	public void addDy() {
		if (!TextUtils.isEmpty(app.getLoginUserInfo().getUserID())) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserID", app.getLoginUserInfo().getUserID());
			map.put("CPID", "0");
			map.put("shijian", dyinfo.getShijian());
			map.put("rongliang", dyinfo.getRongliang() + "");
			map.put("wendu", dyinfo.getWendu());
			map.put("beizhu", dyinfo.getBeizhu());
			map.put("type", dyinfo.getType());
			map.put("Flag", dyinfo.getFlag());
			map.put("DrinkID", dyinfo.getDrinkId());
			api.ADDLog(JsonUtil.returnData(map),
					MD5Util.MD5(app.getLoginUserInfo().getUserID() + Contst.md5Key),
					IndexActivity.this, ADD_LOG);
		}
	}

	/**
	 * Counts unread rows (status 0). A null db skips the query, so the count is 0, the badge is
	 * hidden and its text becomes "0", which onClick checks.
	 */
	void setBedgeCount(SQLiteDatabase db) {
		Integer count = 0;
		if (null != db) {
			Cursor cursor = db.rawQuery("select count(*) from msg where status=0",
					null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}

		if (count == 0)
			tv_badge.setVisibility(View.INVISIBLE);
		else
			tv_badge.setVisibility(View.VISIBLE);
		tv_badge.setText("" + count);
	}

	/**
	 * Sends the user id and the current date; the reply arrives as CT_PLAY.
	 */
	public void ct_play_api() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("UserID", app.getLoginUserInfo().getUserID());
		map.put("PlayTime", DateConvertUtil.getCurrentDate());
		api.CTPlay(JsonUtil.returnData(map), IndexActivity.this, CT_PLAY);
	}

	@Override
	public void initListener() {
		button_right.setOnClickListener(this);
		title_txt.setOnClickListener(this);
		rr_parent.setOnClickListener(this);
		rr_parent2.setOnClickListener(this);
		rr_parent3.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Sets the flag before reconnecting so the timer resumes, and refreshes plan and latest
		// record on each return; the GET_LAST_LOG reply then also refreshes the totals.
		super.onResume();
		iscanConnectionDevice = true;
		reconnectionDevice();
		changePlanUI();
		getDynamics();
	}

	@Override
	protected void onPause() {
		super.onPause();
		iscanConnectionDevice = false;
	}

	/**
	 * Acts only when the service exists with mConnectionState 0. With a paired device it waits out
	 * a running scan; if connected it shows connected and asks for battery, otherwise it closes
	 * the service and rescans when a MAC address is stored. Without a paired device it shows the
	 * pairing hint. It is called by the timer, by onResume and by tapping the title.
	 */
	void reconnectionDevice() {
		if (null != app && null != app.getBluethoothCenterManager()
				&& null != app.getBluethoothCenterManager().getBluetoothLeService()
				&& app.getBluethoothCenterManager().getBluetoothLeService().mConnectionState == 0) {
			if (app.getLoginUserInfo().getUserPeripheralDevice() != null
					&& !app.getLoginUserInfo().getUserPeripheralDevice().equals("")) {
				if (app.getBluethoothCenterManager().isScanning()) {
					return;
				}
				if (app.getBluethoothCenterManager().isConnected()) {
					title_txt.setText(getResources().getString(R.string.connected));
					getBattery();
				} else {
					app.getBluethoothCenterManager().getBluetoothLeService().disconnect();
					app.getBluethoothCenterManager().getBluetoothLeService().close();
					if (app.getLoginUserInfo().getUserPeripheralDeviceMacAddr() != null
							&& !"".equals(app.getLoginUserInfo().getUserPeripheralDeviceMacAddr())) {
						app.getBluethoothCenterManager().getBluetoothLeService().disconnect();
						app.getBluethoothCenterManager().getBluetoothLeService().close();
						app.getBluethoothCenterManager().scanBLeDevice(true, true);
					}
				}
			} else {
				title_txt.setText(getResources().getString(R.string.device_pair_hint_simpleness));
			}
		}
	}

	@Override
	public void initView() {
		super.initView();
		button_right.setVisibility(View.VISIBLE);
		button_left.setBackgroundResource(R.drawable.logo);
		button_right.setBackgroundResource(R.drawable.cont_icon_message_none);

		tv_drinked = (TextView) findViewById(R.id.tv_drinked);
		tv_remain = (TextView) findViewById(R.id.tv_remain);
		rr_parent = (RelativeLayout) findViewById(R.id.rr_parent);
		rr_parent2 = (RelativeLayout) findViewById(R.id.rr_parent2);
		rr_parent3 = (RelativeLayout) findViewById(R.id.rr_parent3);
		tv_per = (TextView) findViewById(R.id.tv_per);
		tv_battery_tip = (TextView) findViewById(R.id.tv_battery_tip);
		tv_dynamics_time = (TextView) findViewById(R.id.tv_dynamics_time);
		tv_plan_time = (TextView) findViewById(R.id.tv_plan_time);
		tv_id2 = (TextView) findViewById(R.id.tv_id2);
		tv_id1 = (TextView) findViewById(R.id.tv_id1);
		iv_n_top = (ImageView) findViewById(R.id.iv_n_top);
		ll_n_bottom = (FrameLayout) findViewById(R.id.ll_n_bottom);
		ll_n_bottom_inner_progress = (RoundAngleImageView) findViewById(R.id.ll_n_bottom_inner_progress);
		ll_n_middle = (LinearLayout) findViewById(R.id.ll_n_middle);
		tv_badge = (TextView) findViewById(R.id.tv_badge);

		ViewTreeObserver vto = ll_n_bottom.getViewTreeObserver();
		// The listener is never removed, so controll_height is recomputed on every layout pass of
		// the tree.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// 获取高度
				controll_height = ll_n_bottom.getHeight();
				controll_height = controll_height - 25;
			}
		});

		tv_drinked.setText(getResources().getString(R.string.index_drinked) + drinked
				+ getResources().getString(R.string.index_ml));
		tv_remain.setText(getResources().getString(R.string.index_remain) + remain
				+ getResources().getString(R.string.index_ml));

	}

	/**
	 * Asks for the battery level only while connected; readings come back through the FFD3 branch
	 * of the receiver.
	 */
	public void getBattery() {
		if (app.getBluethoothCenterManager().isConnected()) {
			app.getBluethoothCenterManager().searchPower();
		}

	}

	/**
	 * Fill height is controll_height times fed/plan: with plan 120, fed 90 and height 200 it is
	 * 150 px, fed at or above plan gives the full 200, and plan 0 gives 0.
	 */
	public void initData() {
		tv_drinked.setText(getResources().getString(R.string.index_drinked) + drinked
				+ getResources().getString(R.string.index_ml));
		tv_remain.setText(getResources().getString(R.string.index_remain) + remain
				+ getResources().getString(R.string.index_ml));
		tv_per.setText(per);
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) ll_n_bottom_inner_progress
				.getLayoutParams();
		double rongliang_h = 0;
		if (drinkplan != 0) {
			if (drinkplan > drinked) {
				rongliang_h = ((controll_height) * (drinked / drinkplan));
			} else {
				rongliang_h = ((controll_height) * 1);
			}
		}
		linearParams.height = (int) rongliang_h;
		ll_n_bottom_inner_progress.setLayoutParams(linearParams);
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		int falg = (Integer) param[0];
		switch (falg) {
		case CT_PLAY:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String data = param[1].toString();
				try {
					JSONObject mainObj = new JSONObject(data);
					// per is reset so a reply with zero amounts shows "0%". optDouble returns NaN
					// for a missing key, which fails every comparison and so also leaves "0%".
					// With plan 120 and fed 150, remain is clamped to 0, per is "125%" and d_per
					// is 1.25.
					per = "0%";
					drinkplan = mainObj.optDouble("PlayTotal");
					drinked = mainObj.optDouble("FeedValue");
					remain = drinkplan - drinked;
					if (remain < 0) {
						remain = 0;
					}
					if (drinked > 0 && drinkplan > 0) {
						double temp = (drinked / drinkplan) * 100;
						d_per = drinked / drinkplan;
						per = (int) temp + "%";
					}
					initData();
				} catch (Exception e) {
					Util.toastInfo(IndexActivity.this, getResources().getString(R.string.net_server_exception_hint));
				}
			}
			break;
		// After an upload reply, re-fetches the latest record and broadcasts
		// "received_action_data" for any other screen registered for it.
		case ADD_LOG:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				getDynamics();
				Intent intent = new Intent();
				intent.setAction("received_action_data");
				sendBroadcast(intent);
			}
			break;
		case GET_LAST_LOG:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {

				String data = param[1].toString();
				try {
					// A non-empty "res" is treated as no records, yet CT_PLAY and the redraw still
					// run. A missing or non-numeric rongliang throws, which shows the toast and
					// skips both.
					JSONObject mainObj = new JSONObject(data);
					String res = mainObj.optString("res");
					if (TextUtils.isEmpty(res)) {
						JSONArray contentArray = mainObj
								.optJSONArray("content");
						if (contentArray != null) {
							// 只取第一条记录
							for (int i = 0; i < contentArray.length(); i++) {
								JSONObject obj = contentArray
										.optJSONObject(i);
								dyResultInfo.setLogID(obj.optString("LogID"));
								dyResultInfo.setShijian(obj
										.optString("shijian"));
								dyResultInfo.setRongliang(Double
										.parseDouble(obj
												.optString("rongliang")));
								dyResultInfo.setWendu((obj.optString("wendu")));
								dyResultInfo.setBeizhu((obj
										.optString("beizhu")));
								dyResultInfo.setType(obj.optString("type"));
								dyResultInfo.setFlag(obj.optString("Flag"));
								dyResultInfo.setAddDate((obj
										.optString("AddDate")));
								dyResultInfo
										.setDrinkId(obj.optString("DrinkID"));
								break;
							}
						}

					}
					ct_play_api();
					myHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					Util.toastInfo(IndexActivity.this, getResources().getString(R.string.net_server_exception_hint));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.rr_parent:
			intent.setClass(this, DynamicsIndexActivity.class);
			startActivity(intent);
			break;
		case R.id.rr_parent2:
			intent.setClass(this, PlanIndexActivity.class);
			startActivity(intent);
			break;
		case R.id.rr_parent3:
			intent.setClass(this, StackedBarActivity.class);
			intent.putExtra("d_per", d_per);
			startActivity(intent);
			break;
		case R.id.tvTitle:
			reconnectionDevice();
			break;
		case R.id.title_right:
			// When the badge is not "0", every msg row is marked read, since update has no where
			// clause, and the badge is hidden before the notification list opens.
			if (!tv_badge.getText().equals("0")) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("status", "1"); // 1是已读
				db.update("msg", cv, null, null);
				setBedgeCount(null);
			}
			intent.setClass(this, NotificationMsg.class);

			startActivity(intent);
			break;
		case R.id.menu_01:
			slideMenu.closeMenu();
			intent.setClass(this, PlanYimiaoActivity.class);
			startActivity(intent);
			break;

		case R.id.menu_05:
			slideMenu.closeMenu();
			intent.setClass(this, ZeroAdjustActivity.class);
			startActivity(intent);
			break;

		case R.id.menu_02:
			slideMenu.closeMenu();
			intent.setClass(this, SetIndexActivity.class);
			startActivity(intent);
			break;

		case R.id.menu_03:
			slideMenu.closeMenu();
			Intent intent1 = new Intent(IndexActivity.this, WebViewActivity.class);
			intent1.putExtra("title", getResources().getString(R.string.set_buy));
			intent1.putExtra("path", "http://shop.example/m/");
			startActivity(intent1);
			break;

		case R.id.menu_04:
			slideMenu.closeMenu();
			Intent intent2 = new Intent(IndexActivity.this, WebViewActivity.class);
			intent2.putExtra("title", getResources().getString(R.string.set_website));
			// A device locale with country "CN" gets the default page, and any other country gets
			// the English-language page.
			if (getResources().getConfiguration().locale.getCountry()
					.equals("CN")) {

				intent2.putExtra("path",
						"http://www.vendor.example/index.php");
			} else {
				intent2.putExtra("path",
						"http://www.vendor.example/index.php?langid=en");
			}
			startActivity(intent2);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases both receivers registered in onCreate and stops the timer, whose thread would
		// otherwise keep firing after the screen is gone.
		unregisterReceiver(gattUpdateReceiver);
		unregisterReceiver(updateHeightMsgReceiver);
		timer.cancel();
	}

	// 重写按键方法：任意按键都回到系统桌面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The home intent needs FLAG_ACTIVITY_NEW_TASK because it starts another app's activity;
		// the key is still passed on to super.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
		return super.onKeyDown(keyCode, event);
	}

}
