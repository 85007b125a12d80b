/*
 * Runs the settings screen: it shows the user's name and avatar, toggles the temperature unit,
 * checks the server for a newer app, rebinds a device, logs out, and drives an over-the-air
 * firmware upgrade over BLE. Server replies come back through refresh, keyed by the request code
 * passed with each call, and UI changes from other threads go through myHandler or handler. The
 * upgrade is a chain. configureProfile makes the device report its image version, and the receiver
 * sends that version to the server. A differing server version downloads the image into
 * mFileBuffer. A click then asks for a high-speed link and polls until the device reports it,
 * after which startPreparedHardWareUpgrade parses the image and startProgramming writes its
 * header. Each block request from the device is answered by onBlockTimer until stopProgramming
 * resets the shared state.
 */
package com.solleno.ihotku.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.DeviceInfoActivity;
import com.solleno.ihotku.activity.LoginActivity;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.application.BLEAttributes;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.common.AlertIhotKu;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.entity.DeviceInfo;
import com.solleno.ihotku.entity.UpdateAppInfo;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.ToastUtil;
import com.solleno.ihotku.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

import ti.android.util.Conversion;

/**
 * 设置总界面
 */
@SuppressLint("HandlerLeak")
public class SetIndexActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Loading dialog shown while waiting for the high-speed link; it is created once per attempt
	 * and is cancelled and nulled when the speed turns high or the polling gives up.
	 */
	AlertDialog mDialog;
	private TextView tv_username, tv_nickname;
	private RelativeLayout rl_device_info, rl_update_pwd, rl_firmware_update,
			rl_soft_update;
	UserAPI api = new UserAPI();
	TextView tv_update_app;
	/**
	 * Filled by refresh for UPDATE_APP; both myHandler and the soft-update click compare its
	 * version number with the installed version code.
	 */
	UpdateAppInfo appinfo = new UpdateAppInfo();

	private LinearLayout ll_img;
	private ImageView iv_spot, iv_spot_updateapp;
	private Button btn_exist;
	private ImageView iv_avatar, iv_change_temperature;

	/**
	 * Created on the main thread, so code running on Timer threads can reach the UI through it. A
	 * what of 113 means the high-speed link never came up; any other what redraws the app-update
	 * row.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 113) {
				Dialog alertDialog = new AlertDialog.Builder(
						SetIndexActivity.this)
						.setTitle(R.string.warm_prompt)
						.setMessage(R.string.zan_no_suppot_upgrade)
						.setNeutralButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create();
				alertDialog.show();
			} else {
				// Example: server VersionNum 12 against installed code 10 hides the text and shows
				// the red spot; 10 against 10 shows the "latest version" text.
				if (appinfo.getVersionNum() > Util
						.getVerCode(SetIndexActivity.this)) {
					tv_update_app.setText("");
					tv_update_app.setVisibility(View.GONE);
					iv_spot_updateapp.setVisibility(View.VISIBLE);

				} else {
					tv_update_app.setText(getResources().getString(
							R.string.set_lasted_version));

					iv_spot_updateapp.setVisibility(View.GONE);
					tv_update_app.setVisibility(View.VISIBLE);
				}

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_index);
		initView();
		initListener();

		// "1" selects the CN drawable, and any other value, null included, selects the US one;
		// this is the same rule the click toggle uses.
		if ("1".equals(app.getTemperature_style())) {
			iv_change_temperature
					.setBackgroundResource(R.drawable.temperature_cn);
		} else {
			iv_change_temperature
					.setBackgroundResource(R.drawable.temperature_us);
		}
		initData();
		// VersionNum "-1" and Type "1" (app) ask for the app's latest version; the reply lands in
		// refresh under UPDATE_APP.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("VersionNum", "-1");
		map.put("Type", "1");// app
		api.GetAPPVer(JsonUtil.returnData(map), this, UPDATE_APP);

		// 判断是否已经连接过设备，有的话则注册接收器
		if (app.getBluethoothCenterManager().isConnected()) {
			// The receiver is registered only when a device is connected, which is why onDestroy
			// wraps unregisterReceiver in a try.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ihotku.bluetooth.le.ACTION_DATA_NOTIFY");
			filter.addAction("com.ihotku.bluetooth.le.ACTION_DATA_AVAILABLE");
			filter.addAction("com.ihotku.bluetooth.le.ACTION_DATA_WRITED");
			this.registerReceiver(gattUpdateReceiver, filter);

			BluetoothGattService mOadService = this.getBLEServcie(UUID
					.fromString(BLEAttributes.FFC0_OAD_SERVICE_UUID));
			if (mOadService != null) {
				List<BluetoothGattCharacteristic> mCharListOad = mOadService
						.getCharacteristics();
				// The OAD service must expose exactly two characteristics; the second becomes
				// mCharBlock, the target of every block write in onBlockTimer. With any other
				// count mCharBlock stays null.
				mServiceOk = (mCharListOad.size() == 2);
				if (mServiceOk) {
					mCharBlock = mCharListOad.get(1);
				}

				// Configure for OAD
				this.configureProfile();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the avatar from the current login info every time the activity comes back from
		// being stopped.
		ImageLoader.getInstance().displayImage(
				app.getLoginUserInfo().getImg(), iv_avatar, options);

	}

	/**
	 * 查找ble服务
	 * 
	 * @param serviceUUID
	 *            服务UUID
	 * @return BluetoothGattService
	 */

	public BluetoothGattService getBLEServcie(UUID serviceUUID) {
		// Linear search over the connected device's services that logs each service and
		// characteristic UUID on the way. It returns the first match, which stops the logging, or
		// null when nothing matches.
		BluetoothGattService service = null;
		List<BluetoothGattService> ss = app.getBluethoothCenterManager()
				.getBluetoothLeService().getSupportedGattServices();
		for (final BluetoothGattService s : ss) {
			Log.d("service:", s.getUuid().toString());
			List<BluetoothGattCharacteristic> cs = s.getCharacteristics();
			for (BluetoothGattCharacteristic c : cs) {
				Log.d("____c:", c.getUuid().toString());
			}
			if (s.getUuid().equals(serviceUUID)) {
				service = s;
				break;
			}
		}
		return service;
	}

	@Override
	public void initListener() {
		button_left.setOnClickListener(this);
		// All of these clicks are dispatched by view id in onClick.
		rl_device_info.setOnClickListener(this);
		rl_update_pwd.setOnClickListener(this);
		rl_firmware_update.setOnClickListener(this);
		rl_soft_update.setOnClickListener(this);
		ll_img.setOnClickListener(this);

		iv_change_temperature.setOnClickListener(this);
		btn_exist.setOnClickListener(this);
	}

	@Override
	public void initView() {
		super.initView();
		title_txt.setText(getResources().getString(R.string.set_title));

		rl_device_info = (RelativeLayout) findViewById(R.id.rl_device_info);
		rl_update_pwd = (RelativeLayout) findViewById(R.id.rl_update_pwd);
		rl_firmware_update = (RelativeLayout) findViewById(R.id.rl_firmware_update);
		rl_soft_update = (RelativeLayout) findViewById(R.id.rl_soft_update);
		ll_img = (LinearLayout) findViewById(R.id.ll_img);

		iv_change_temperature = (ImageView) findViewById(R.id.iv_change_temperature);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);

		btn_exist = (Button) findViewById(R.id.btn_exist);
		tv_update_app = (TextView) findViewById(R.id.tv_update_app);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);

		iv_spot = (ImageView) findViewById(R.id.iv_spot);
		// Both red spots start hidden. iv_spot appears after a firmware download succeeds, and
		// iv_spot_updateapp appears when myHandler finds a newer app.
		iv_spot.setVisibility(View.GONE);

		iv_spot_updateapp = (ImageView) findViewById(R.id.iv_spot_updateapp);
		iv_spot_updateapp.setVisibility(View.GONE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts only to an OK result from the DeviceInfoActivity request started with TO_DEVICE.
		// An empty device name skips the request.
		if (requestCode == TO_DEVICE && resultCode == Activity.RESULT_OK) {
			DeviceInfo info = (DeviceInfo) data
					.getSerializableExtra("deviceinfo");
			if (!TextUtils.isEmpty(info.getName())) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("UserID", app.getLoginUserInfo().getUserID());
				map.put("HardID", info.getName());
				map.put("HardName", "-1");
				// The signature is the MD5 of the user id followed by Contst.md5Key; the reply is
				// handled under UPDATE_HARD.
				api.UpdateHard(
						JsonUtil.returnData(map),
						MD5Util.MD5(app.getLoginUserInfo().getUserID()
								+ Contst.md5Key), this, UPDATE_HARD);
			}
		}
	}


	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		// param[0] carries the request code and param[1] the response body; a body that is null or
		// not a String is ignored without feedback.
		int method = (Integer) param[0];
		switch (method) {
		case UPDATE_APP:

			if (param.length > 0) {
				if (param[1] != null) {
					if (param[1] instanceof String) {
						String data = param[1].toString();
						try {
							JSONObject mainObj = new JSONObject(data);
							// optString and optInt return "" and 0 for missing keys instead of
							// throwing, so only text that is not JSON reaches the catch and its
							// toast.
							appinfo.setVersion(mainObj.optString("version"));
							appinfo.setVersionNum(mainObj
									.optInt("VersionNum"));
							appinfo.setURL(mainObj.optString("URL"));
							appinfo.setBeizhu(mainObj.optString("beizhu"));
							appinfo.setIsUpdate(mainObj.optString("IsUpdate"));
							// Hands the UI update to the main-thread handler; what 0 selects its
							// version-comparison branch.
							myHandler.sendEmptyMessage(0);
						} catch (Exception e) {
							Util.toastInfo(
									SetIndexActivity.this,
									getResources().getString(
											R.string.net_server_exception_hint));
						}

					}
				}
			}
			break;
		// 固件更新
		case UPDATE_APP_FIRMWARE:

			if (param.length > 0) {
				if (param[1] != null) {
					if (param[1] instanceof String) {
						String data = param[1].toString();
						try {
							JSONObject mainObj = new JSONObject(data);
							// 判断是否需要更新固件
							boolean isNeedUpdate = mainObj.optInt("VersionNum") != imgVersion >> 1;

							if (isNeedUpdate) {
								// Only application/octet-stream replies are accepted. On success
								// the downloaded array replaces mFileBuffer, and
								// isHaveVersionUpdate becomes the gate for the firmware-upgrade
								// click.
								AsyncHttpClient httpClient = new AsyncHttpClient();
								String[] allowedContentTypes = new String[] { "application/octet-stream" };
								httpClient.get(mainObj.optString("URL"),
										new BinaryHttpResponseHandler(
												allowedContentTypes) {
											@Override
											public void onSuccess(
													byte[] binaryData) {
												mFileBuffer = binaryData;
												isHaveVersionUpdate = true;
												iv_spot.setVisibility(View.VISIBLE);
											}

											@Override
											public void onFailure(
													Throwable error,
													byte[] binaryData) {
												isHaveVersionUpdate = false;
												Log.e("Download-onFailure",
														String.valueOf(error.getMessage()));
											}
										});
							}
						} catch (Exception e) {
							Util.toastInfo(
									SetIndexActivity.this,
									getResources().getString(
											R.string.net_server_exception_hint));
						}

					}
				}
			}

			break;
		// 更改绑定硬件
		case UPDATE_HARD:

			if (param.length > 0) {
				if (param[1] != null) {
					if (param[1] instanceof String) {
						String data = param[1].toString();
						try {
							JSONObject mainObj = new JSONObject(data);
							String res = mainObj.optString("res");
							if ("true".equals(res)) {

							}
						} catch (Exception e) {
							Util.toastInfo(
									SetIndexActivity.this,
									getResources().getString(
											R.string.net_server_exception_hint));
						}
					}
				}
			}
			break;
		default:
			break;
		}

	}

	public void initData() {
		ImageLoader.getInstance().displayImage(
				app.getLoginUserInfo().getImg(), iv_avatar,
				options);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.ll_img: {
			intent.setClass(SetIndexActivity.this, AccountManagerActivity.class);
			startActivity(intent);

		}
			break;
		case R.id.rl_device_info: {
			intent.setClass(SetIndexActivity.this, DeviceInfoActivity.class);
			intent.putExtra("from", "set");
			startActivityForResult(intent, TO_DEVICE);
		}
			break;

		case R.id.iv_change_temperature: {
			// Flips the unit and stores the new style in the app: "1" becomes "0" (US drawable),
			// and anything else becomes "1" (CN drawable).
			if ("1".equals(app.getTemperature_style())) {
				iv_change_temperature
						.setBackgroundResource(R.drawable.temperature_us);
				app.setTemperature_style("0");
			} else {
				iv_change_temperature
						.setBackgroundResource(R.drawable.temperature_cn);
				app.setTemperature_style("1");
			}

		}
			break;
		case R.id.rl_update_pwd: {
			intent.setClass(SetIndexActivity.this, UpdatePwdActivity.class);
			startActivity(intent);

		}
			break;
		case R.id.rl_firmware_update:
			// The guards run in order: an image has been downloaded, the device is connected, and
			// its image version is known. While imgVersion is still 0xFFFF the click does nothing.
			if (!isHaveVersionUpdate) {
				ToastUtil.toastInfo(SetIndexActivity.this, getResources()
						.getString(R.string.not_frimware_upgrade));
				return;
			}
			if (!app.getBluethoothCenterManager().isConnected()) {
				ToastUtil.toastInfo(SetIndexActivity.this, getResources()
						.getString(R.string.disconnected));
				return;
			}
			if (imgVersion != 0xFFFF) {
				if (isStartingUpgrade) {
					ToastUtil.toastInfo(SetIndexActivity.this, getResources()
							.getString(R.string.firmware_upgradeing));
					return;
				}

				if (mDialog == null) {
					mDialog = new AlertDialog.Builder(this).create();
					// The content view is set after show so the custom layout replaces the one
					// AlertDialog installs on first show.
					mDialog.show();
					mDialog.setContentView(R.layout.loading_process_dialog_anim);
					mDialog.setCancelable(false);
				}

				// Resets the block index and re-arms the one-shot high-speed request. It then
				// reads FFE3; the reply arrives in the receiver and goes to
				// hardwareUpgradeOnReadConnSpeed.
				mProgInfo.iBlocks = 0;// 重置包索引
				isStartingUpgrade = false;
				read_conn_speed_iswrite = true;
				read_conn_speed_timer = 0;
				readCurrentConnSpeed();

			}
			break;

		case R.id.rl_soft_update:
			// Opens the server's URL with ACTION_VIEW only when the server version is newer than
			// the installed code.
			if (appinfo.getVersionNum() > Util.getVerCode(this)) {
				Intent updateIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(appinfo.getURL()));
				startActivity(updateIntent);
			}
			break;
		case R.id.btn_exist:

			exist();

			break;
		case R.id.title_Left:
			finish();
			break;
		}
		 
	}

	/**
	 * Logs out. Without "remember password" it clears all preferences but keeps the user name;
	 * with it, only the hand_exist flag is set. It then finishes every tracked fragment activity
	 * and every other tracked activity, opens LoginActivity and finishes itself. Exceptions are
	 * only printed.
	 */
	public void exist() {
		try {

			if (!app.getLoginUserInfo().isIs_remeberPwd()) {
				String tempUser = app.getLoginUserInfo().getUserName();
				app.spf.edit().clear().commit();
				app.spf.edit().putString("UserName", tempUser).commit();
			} else {
				app.spf.edit().putBoolean("hand_exist", true).commit();
			}

			// 关闭除setIndex之外 所有Actvity
			for (int i = 0; i < app.getAllFragmentActivity().size(); i++) {
				((FragmentActivity) app.getAllFragmentActivity().get(i))
						.finish();
			}
			for (int i = 0; i < app.getAllActivity().size(); i++) {
				Activity act = (Activity) app.getAllActivity().get(i);
				// Matching by simple class name spares every instance of this activity; this one
				// is finished explicitly below.
				if (!act.getClass().getSimpleName()
						.equals(SetIndexActivity.class.getSimpleName())) {
					act.finish();
				}
			}
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Throws when the receiver was never registered, which happens whenever onCreate found
			// no connection.
			unregisterReceiver(gattUpdateReceiver);
		} catch (Exception e) {
		}

		// Stops either the speed-polling timer or the upgrade watchdog, whichever currently holds
		// this field, so neither ticks after destruction.
		if (readConnectionSpeedTimer != null) {
			readConnectionSpeedTimer.cancel();
			readConnectionSpeedTimer = null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-read on every resume so names edited on other screens appear.
		tv_nickname.setText(app.getLoginUserInfo().getNickName());
		tv_username.setText(app.getLoginUserInfo().getUserName());

	}

	/**
	 * Routes BLE broadcasts by the characteristic UUID in EXTRA_UUID. An FFC1 notify carries the
	 * device's image version, which is sent to the server. FFE3 data carries the connection speed.
	 * An FFC2 notify while programming is a block request. The block-request check runs separately
	 * after the UUID branch.
	 */
	public final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String cuuid = intent
					.getStringExtra("com.ihotku.bluetooth.le.EXTRA_UUID");
			if (BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID.equals(cuuid)) {

				// 对比固件版
				if (intent.getAction().equals("com.ihotku.bluetooth.le.ACTION_DATA_NOTIFY")) {
					String firmwarever = hardwareUpgradeOnReadVersion(intent
							.getByteArrayExtra("com.ihotku.bluetooth.le.EXTRA_BYTE"));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("VersionNum", "-1");
					map.put("Type", firmwarever);
					api.GetAPPVer(JsonUtil.returnData(map),
							SetIndexActivity.this, UPDATE_APP_FIRMWARE);
				}
			} else if (BLEAttributes.FFE3.equals(cuuid)) {

				// 高速连接
				if (intent.getAction().equals("com.ihotku.bluetooth.le.ACTION_DATA_AVAILABLE")) {
					hardwareUpgradeOnReadConnSpeed(intent
							.getByteArrayExtra("com.ihotku.bluetooth.le.EXTRA_BYTE"));
				}
			}

			// 固件升级
			if (intent.getAction().equals("com.ihotku.bluetooth.le.ACTION_DATA_NOTIFY")) {
				Log.e("$$$$$$$$$$$$:::",
						intent.getStringExtra("com.ihotku.bluetooth.le.EXTRA_DATA"));

				    String uuidStr = cuuid;
				    if (uuidStr.equalsIgnoreCase(BLEAttributes.FFC2_OAD_IMAGE_BLOCK_REQUEST_UUID)
				          && mProgramming){
				    	// Each block request proves the device is alive, so zeroing the counter
				    	// makes the 16-tick watchdog measure seconds since the last request.
				    	read_conn_speed_timer = 0;// 有回调 重置计数器
				      byte[] recevieData=	intent.getByteArrayExtra("com.ihotku.bluetooth.le.EXTRA_BYTE") ;
				      // The block index is little-endian: bytes {0x05, 0x01} give 0x0105, which is
				      // block 261.
				      short pageindex=Conversion.buildUint16(recevieData[1], recevieData[0]);
				      onBlockTimer(pageindex);
				    }
			}

		}
	};

	/**
	 * Runs 1.5 s after configureProfile. removeCallbacks drops any further pending copy of this
	 * task, then it writes 1 to FFC1 and enables FFC2 block-request notifications.
	 */
	Runnable imageDetectTimerTask = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(imageDetectTimerTask);
			Log.d("SetIndexActivity", "imageDetectTimerTick:");
			app.getBluethoothCenterManager()
					.writeCharacteristic(
							BLEAttributes.FFC0_OAD_SERVICE_UUID,
							BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID,
							new byte[] { 1 });

			// enable block request notifications
			app.getBluethoothCenterManager()
					.setCharacteristicNotification(
							BLEAttributes.FFC0_OAD_SERVICE_UUID,
							BLEAttributes.FFC2_OAD_IMAGE_BLOCK_REQUEST_UUID,
							true, true);
		}
	};

	/**
	 * Enables FFC1 notifications and writes 0 to trigger the version report, then schedules
	 * imageDetectTimerTask. imgVersion goes back to 0xFFFF so the next report is captured.
	 */
	private void configureProfile() {
		Log.d("SetIndexActivity", "Configurating OAD Profile");

		// enable image identify notifications
		app.getBluethoothCenterManager().setCharacteristicNotification(
				BLEAttributes.FFC0_OAD_SERVICE_UUID,
				BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID, true, true);

		// write the image identify value to trigger the image version receipt
		app.getBluethoothCenterManager()
				.writeCharacteristic(BLEAttributes.FFC0_OAD_SERVICE_UUID,
						BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID,
						new byte[] { 0 });

		// 1.5秒后写0x01，并启动块请求通知
		handler.postDelayed(imageDetectTimerTask, 1500);
		imgVersion = 0xFFFF;

	}

	/**
	 * A what of 1 comes from the upgrade watchdog on its Timer thread. Dismissing the progress
	 * dialog fires its dismiss listener, and stopProgramming then cancels the watchdog and reports
	 * the cancellation.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// 升级失败
				alertIhotKu.dismiss();
				Dialog alertDialog = new AlertDialog.Builder(
						SetIndexActivity.this)
						.setTitle(R.string.warm_prompt)
						.setMessage(R.string.net_fail)
						.setNeutralButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).create();
				alertDialog.show();
				break;
			default:
				break;
			}
		}

	};

	// 当前版本号
	int imgVersion = 0xFFFF;
	// 是否有固件更新
	boolean isHaveVersionUpdate = false;
	// 本地文件路径
	String localHardwareUpgradeUrl = null;

	/**
	 * Bytes 0–1 are the target's version and bytes 2–3 its length, both little-endian; the slot
	 * letter is taken from the version's low bit. imgVersion is taken only from the first report
	 * after a reset to 0xFFFF. The masks stop sign extension, so byte 0x80 adds 0x80 and not -128.
	 * Example: {0x06, 0x00, …} gives imgVersion 6, slot A, and returns "4".
	 */
	public String hardwareUpgradeOnReadVersion(byte[] data) {
		mTargImgHdr.ver = Conversion.buildUint16(data[1], data[0]);
		mTargImgHdr.imgType = ((mTargImgHdr.ver & 0x01) == 1) ? 'B' : 'A';
		mTargImgHdr.len = Conversion.buildUint16(data[3], data[2]);
		if (imgVersion == 0xFFFF) {
			imgVersion = (data[1] << 8) & 0xff00 | (data[0]) & 0xff;
		}
		Log.d("SetIndexActivity",
				String.format("self.imgVersion : %04x", imgVersion));
		Log.d("SetIndexActivity",
				String.format("%04x", (imgVersion >> 1)));
		Log.d("SetIndexActivity", String.format("%04x", (imgVersion & 1)));

		// The returned string is the Type sent to the server in the firmware-version request.
		return ((imgVersion & 1) == 0) ? "4" : "3"; // imgVersion 最低位为0时类型为4，为1时类型为3
	}

	/**
	 * One-shot permission to write the high-speed request; only the first low-speed reply after a
	 * click uses it.
	 */
	boolean read_conn_speed_iswrite = false;
	/**
	 * Holds the speed-polling timer first and the upgrade watchdog later; each is cancelled and
	 * nulled before the next is created.
	 */
	Timer readConnectionSpeedTimer = null;
	/**
	 * Tick counter shared by the speed poll (10 s ticks) and the upgrade watchdog (1 s ticks);
	 * block requests zero it.
	 */
	int read_conn_speed_timer = 0;
	int read_conn_curr_speed = 0;

	/**
	 * The value comes back asynchronously in the receiver as ACTION_DATA_AVAILABLE for FFE3.
	 */
	public void readCurrentConnSpeed() {
		app.getBluethoothCenterManager().readCharacteristic(
				BLEAttributes.FFE0, BLEAttributes.FFE3);
	}

	// data[0]：1-高速连接，0-低速连接
	public void hardwareUpgradeOnReadConnSpeed(byte[] data) {

		// 1 means high speed; any other value takes the else branch.
		read_conn_curr_speed = data[0];
		// 已是高速连接，开始升级
		if (read_conn_curr_speed == 1 && !isStartingUpgrade) {
			if (readConnectionSpeedTimer != null) {
				readConnectionSpeedTimer.cancel();
				readConnectionSpeedTimer = null;
			}
			if (mDialog != null) {
				mDialog.cancel();
				mDialog = null;
			}

			isStartingUpgrade = true;
			startPreparedHardWareUpgrade();
		} else {
			// 是否需要连接高速
			if (read_conn_speed_iswrite) {
				read_conn_speed_iswrite = false;
				setConnectionHighSpeed(true);
				readConnectionSpeedTimer = new Timer();
				readConnectionSpeedTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						readConnectionSpeedTimer();
					}
				}, 1000, 10000);
			}
		}

	}

	/**
	 * Runs on the Timer thread. The counter is zeroed on the click and each tick adds 1, so tick k
	 * sees k; it reaches 10 at about 101 s, at which point the dialog closes, high speed is
	 * switched off and message 113 is posted.
	 */
	public void readConnectionSpeedTimer() {
		if (read_conn_speed_timer >= 10 && read_conn_curr_speed == 0) {

			if (mDialog != null) {
				mDialog.cancel();
				mDialog = null;
			}
			setConnectionHighSpeed(false);
			readConnectionSpeedTimer.cancel();
			readConnectionSpeedTimer = null;
			// 提示
			Message msg = new Message();
			msg.what = 113;
			myHandler.sendMessage(msg);
		}
		// 连接速度为低速
		if (read_conn_curr_speed == 0) {
			readCurrentConnSpeed();
		}

		read_conn_speed_timer++;
	}

	/**
	 * Writes 1 or 0 to FFE3, and does nothing when no device is connected.
	 */
	public void setConnectionHighSpeed(boolean isOpen) {
		if (app.getBluethoothCenterManager().isConnected()) {

			app.getBluethoothCenterManager().writeCharacteristic(
					BLEAttributes.FFE0, BLEAttributes.FFE3,
					isOpen ? new byte[] { 1 } : new byte[] { 0 });
		}
	}

	/*
	 * 启动固件更新
	 */
	public void startPreparedHardWareUpgrade() {

		// The progress dialog is created once per upgrade. Dismissing it, through its cancel
		// button or the failure handler, runs stopProgramming.
		if (alertIhotKu == null) {
			alertIhotKu = new AlertIhotKu(this, "Firmware upgrade");

			alertIhotKu.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertIhotKu.setCancelable(false);
			alertIhotKu.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					stopProgramming();
				}
			});
			// 设置按钮监听
			alertIhotKu
					.setClicklistener(new AlertIhotKu.ClickListenerInterface() {

						@Override
						public void doCancel() {
							alertIhotKu.dismiss();
						}

					});
			alertIhotKu.show();
		}

		// With isAsset false the file name is not read, and the header is parsed from the
		// downloaded mFileBuffer.
		loadFile((imgVersion & 1) == 0 ? "b.bin" : "a.bin", false);

	}

	/**
	 * Sends the 12-byte image notification: version and length little-endian, then the 4 uid bytes
	 * at offsets 4–7, with bytes 8–11 left zero. The device replies with block requests on FFC2.
	 */
	private void startProgramming() {
		mProgramming = true;

		// Send off the OAD Image notification
		byte[] buf = new byte[OAD_IMG_HDR_SIZE + 4];
		buf[0] = Conversion.loUint16(mFileImgHdr.ver);
		buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
		buf[2] = Conversion.loUint16(mFileImgHdr.len);
		buf[3] = Conversion.hiUint16(mFileImgHdr.len);
		System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);

		app.getBluethoothCenterManager()
				.writeCharacteristic(BLEAttributes.FFC0_OAD_SERVICE_UUID,
						BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID, buf);

		// Reset all stats
		mProgInfo.reset();
		read_conn_speed_timer = 0;
		// Watchdog: ticks every second after a 1 s delay.
		readConnectionSpeedTimer = new Timer();
		readConnectionSpeedTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				readcurrUpgradeTimeCount();
			}
		}, 1000, 1000);
	}

	void readcurrUpgradeTimeCount() {
		// 16秒无块请求回调则提示失败
		if (read_conn_speed_timer >= 16) {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}

		read_conn_speed_timer++;
	}

	/**
	 * Success is judged by iBlocks reaching nBlocks; it then clears the update flag and the spot.
	 * High speed is switched off and any timers still held are cancelled.
	 */
	private void stopProgramming() {
		mProgramming = false;
		isStartingUpgrade = false;
		if (alertIhotKu != null) {
			alertIhotKu.dismiss();
			alertIhotKu = null;
		}

		if (mProgInfo.iBlocks == mProgInfo.nBlocks) {
			isHaveVersionUpdate = false;
			iv_spot.setVisibility(View.INVISIBLE);
			ToastUtil.toastInfo(
					SetIndexActivity.this,
					getResources().getString(
							R.string.frimware_upgrade_completed));
		} else {
			ToastUtil.toastInfo(SetIndexActivity.this, getResources().getString(
					R.string.frimware_upgrade_cancel));
		}

		// 关闭高速
		setConnectionHighSpeed(false);
		if (readConnectionSpeedTimer != null) {
			readConnectionSpeedTimer.cancel();
			readConnectionSpeedTimer = null;
		}

		// 关闭定时器
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

	}

	//
	// Firmware helper functions
	//

	/**
	 * Load and parse a firmware image file.
	 */
	private boolean loadFile(String filepath, boolean isAsset) {
		// Read the file raw bytes into a buffer
		if (isAsset) {
			// The asset path reads into the existing buffer; a read failure returns false before
			// parsing.
			try {
				InputStream stream = getAssets().open(filepath);
				stream.read(mFileBuffer, 0, mFileBuffer.length);
				stream.close();
			} catch (IOException e) {
				return false;
			}
		}

		// Fill in the file's image header
		mFileImgHdr.ver = Conversion
				.buildUint16(mFileBuffer[5], mFileBuffer[4]);
		// Header layout in the image: version at bytes 4–5 and length at bytes 6–7, little-endian,
		// with the uid copied from offset 8.
		mFileImgHdr.len = Conversion
				.buildUint16(mFileBuffer[7], mFileBuffer[6]);
		mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x0001) == 0x0001) ? 'B'
				: 'A';
		System.arraycopy(mFileBuffer, OAD_IMG_HDR_SIZE, mFileImgHdr.uid, 0, 4);

		boolean isImgTypeDiffers = false;
		// Programming starts only when the file's slot differs from the running image's slot, for
		// example a B file for an A target.
		if (mFileImgHdr.imgType != mTargImgHdr.imgType) {
			isImgTypeDiffers = true;
		}

		// Is the previous image a different type?
		if (isImgTypeDiffers) {
			startProgramming();
		}

		// Update stats

		mEstDuration = (mFileImgHdr.len * PKT_INTERVAL * HAL_FLASH_WORD_SIZE)
				/ OAD_BLOCK_SIZE / 1000;
		// The estimate just above is len × 20 ms × 4 / 16 / 1000 seconds; for example, len 12288
		// gives 61 s.
		displayStats();

		return false;
	}

	// UI update functions

	private void displayStats() {
		// byteRate falls back to 0 below one second of elapsed time to avoid dividing by zero.
		String txt;

		// Time elapsed
		int sec = mProgInfo.iTimeElapsed / 1000;

		// Bytes transfered and rate
		int byteRate = (sec > 0) ? mProgInfo.iBytes / sec : 0;
		txt = String.format("Time: %d / %d sec", sec, mEstDuration);
		txt += String
				.format("    Bytes: %d (%d/sec)", mProgInfo.iBytes, byteRate);
	}

	/**
	 * Queues the write, then blocks in waitIdle for up to GATT_WRITE_TIMEOUT. It returns false if
	 * either step fails.
	 */
	private boolean writeCharacteristic(BluetoothGattCharacteristic c) {
		boolean ok = app.getBluethoothCenterManager().getBluetoothLeService()
				.writeCharacteristic(c);
		if (ok) {
			// 等待写入完成
			ok = app.getBluethoothCenterManager().getBluetoothLeService()
					.waitIdle(GATT_WRITE_TIMEOUT);
		}
		return ok;
	}

	// 收到块请求后发送下一块固件数据
	private void onBlockTimer(short pageindex) {
		// 发送设备请求的块
		mProgInfo.iBlocks = pageindex;
		// The device's index decides the offset: block 261 sends bytes 4176–4191 of the image.
		mProgInfo.iBytes = pageindex * OAD_BLOCK_SIZE;
		if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
			mProgramming = true;

			// 块索引 + 块数据
			mOadBuffer[0] = Conversion.loUint16(pageindex);
			mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
			System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2,
					OAD_BLOCK_SIZE);

			// The packet is 18 bytes: the 2-byte little-endian index followed by 16 image bytes.
			mCharBlock.setValue(mOadBuffer);
			boolean success = writeCharacteristic(mCharBlock);
			if (success) {
				mProgInfo.iBlocks++;
				mProgInfo.iBytes += OAD_BLOCK_SIZE;
				// Integer percentage; for example, 262 × 100 / 3072 gives 8.
				int p = (mProgInfo.iBlocks * 100) / mProgInfo.nBlocks;
				alertIhotKu.setProgress(String.format("%d%%", p), p);
				Log.e("000000000000", String.format("当前进度%d", p));
				if (mProgInfo.iBlocks >= mProgInfo.nBlocks) {
					mProgramming = false;
				}
			} else if (app.getBluethoothCenterManager()
					.getBluetoothLeService().mBluetoothGatt == null) {
				// 连接已断开
				mProgramming = false;
			}
		} else {
			mProgramming = false;
		}
		// Elapsed time is counted as 20 ms per request, not measured.
		mProgInfo.iTimeElapsed += PKT_INTERVAL;

		// Covers the last block, an out-of-range index and a lost connection; stopProgramming runs
		// 3 s later.
		if (!mProgramming) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					displayStats();
					stopProgramming();
				}
			}, 3000);
		}
	}

	private Timer mTimer = null;

	/**
	 * Image header; mFileImgHdr is parsed from the downloaded file and mTargImgHdr from the
	 * device's version report. len counts 4-byte flash words.
	 */
	private class ImgHdr {
		short ver;
		short len;
		byte[] uid = new byte[4];
		Character imgType;
	}

	/**
	 * Upgrade progress. With 16-byte blocks and 4-byte words, nBlocks = len / 4; for example,
	 * 12288 words give 3072 blocks.
	 */
	private class ProgInfo {
		int iBytes = 0;
		short iBlocks = 0;
		short nBlocks = 0;
		int iTimeElapsed = 0;
		int mTick = 0;

		void reset() {
			iBytes = 0;
			iBlocks = 0;
			iTimeElapsed = 0;
			mTick = 0;

			nBlocks = (short) (mFileImgHdr.len / HAL_FLASH_WORD_SIZE);
		}
	}

	private ProgInfo mProgInfo = new ProgInfo();
	private TimerTask mTimerTask = null;

	/**
	 * Runs on a Timer thread, so the stats refresh is pushed to the UI thread, once every 20 ticks
	 * while programming.
	 */
	private class ProgTimerTask extends TimerTask {

		@Override
		public void run() {
			mProgInfo.mTick++;
			// Only update the UI ever 20 intervals
			if (mProgramming && (mProgInfo.mTick % 20) == 0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						displayStats();
					}
				});
			}
		}
	};

	//
	// Constants
	//
	// OAD (Over-the-Air Download) parameters
	private static final short OAD_CONN_INTERVAL = 10; // Number of connection
														// events between block
														// requests. 1 unit =
														// 1.25ms
	private static final short OAD_SUPERVISION_TIMEOUT = 100; // 1 unit = 10ms
	/**
	 * Image bytes carried by each block write.
	 */
	private static final int OAD_BLOCK_SIZE = 16;// 每块数据字节数
	private static final int HAL_FLASH_WORD_SIZE = 4;
	/**
	 * Packet size: 2-byte block index plus 16 data bytes.
	 */
	private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;// 固件块内容
	/**
	 * Offset of the uid within the image; the notification sent to the device is this size plus 4.
	 */
	private static final int OAD_IMG_HDR_SIZE = 8;// 固件头
	/**
	 * Milliseconds assumed per block in the time estimate and elapsed count.
	 */
	private static final int PKT_INTERVAL = 20;
	private static final int FILE_BUFFER_SIZE = 0x40000;
	/**
	 * Passed to waitIdle after each block write.
	 */
	private static final int GATT_WRITE_TIMEOUT = 100;
	/**
	 * The request codes below are matched by onActivityResult and refresh.
	 */
	private static final int TO_DEVICE = 1;
	private static final int UPDATE_APP = 100;
	private static final int UPDATE_APP_FIRMWARE = 101;
	private static final int UPDATE_HARD = 102;
	/**
	 * Upgrade progress dialog; null when no upgrade is in progress.
	 */
	AlertIhotKu alertIhotKu;
	//
	// member vars
	//
	private byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];// 读取rom文件的buff
	/**
	 * Reused for every block; its length fixes the packet at 18 bytes.
	 */
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];// 每次发送给特征的buff
	private boolean mServiceOk = false;
	private BluetoothGattCharacteristic mCharBlock = null;
	private ImgHdr mFileImgHdr = new ImgHdr();
	private ImgHdr mTargImgHdr = new ImgHdr();

	/**
	 * True from startProgramming until the final block or a failure; while it is false the
	 * receiver ignores FFC2 block requests.
	 */
	private boolean mProgramming = false;
	private int mEstDuration = 0;
	/**
	 * Set once high speed is confirmed and cleared in stopProgramming; while set, further firmware
	 * clicks only show a toast.
	 */
	boolean isStartingUpgrade = false;
}
