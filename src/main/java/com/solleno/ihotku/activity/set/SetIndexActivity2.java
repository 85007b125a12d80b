/*
 * Runs the settings screen: shows the user's account details, toggles the temperature unit, checks
 * the server for a newer app and upgrades the connected Bluetooth LE device's firmware over its
 * OAD service. When a device is connected, onCreate registers gattUpdateReceiver, finds the OAD
 * service and calls configureProfile; the device's version notification feeds
 * hardwareUpgradeOnReadVersion, whose result goes to the server, and refresh downloads a differing
 * image into mFileBuffer. Tapping the firmware row polls the connection-speed characteristic until
 * the device reports 1, then startPreparedHardWareUpgrade, loadFile and startProgramming send the
 * header, and each block-request notification drives onBlockTimer until stopProgramming. The speed
 * poll and the upgrade watchdog take turns using readConnectionSpeedTimer and
 * read_conn_speed_timer.
 */
package com.solleno.ihotku.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
 * @Title: SetIndexActivity2.java
 * @Description: 设置首页
 */
@SuppressLint("HandlerLeak")
public class SetIndexActivity2 extends BaseActivity implements View.OnClickListener{

	private LinearLayout ll_img;
	private RelativeLayout rl_device_info, rl_update_pwd, rl_firmware_update, rl_soft_update, rl_zero_adjust;
	private ImageView iv_change_temperature,iv_avatar;
	private Button btn_exist;
	/**
	 * Each call passes this activity and one of the request codes below, and refresh switches on
	 * those same codes to handle the reply.
	 */
	UserAPI api = new UserAPI();
	private ImageView iv_spot;
	private ImageView iv_spot_updateapp;
	TextView tv_update_app;
	private TextView tv_username, tv_nickname;
	/**
	 * TO_DEVICE has two uses: it is the request code for the device-info screen, and it is the
	 * message code the upgrade watchdog sends to handler.
	 */
	private static final int TO_DEVICE = 1;
	private static final int UPDATE_APP = 100;
	private static final int UPDATE_APP_FIRMWARE = 101;
	private static final int UPDATE_HARD = 102;
	/**
	 * Filled from the UPDATE_APP reply in refresh, then read by myHandler and by the
	 * software-update click.
	 */
	UpdateAppInfo appinfo = new UpdateAppInfo();
	AlertDialog mDialog;

	/**
	 * Ignores msg.what. If the server's version number is above the installed version code, it
	 * shows the red dot and hides the text; otherwise it shows the "latest version" text. optInt
	 * yields 0 when VersionNum is missing, so a missing value never counts as newer.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (appinfo.getVersionNum() > Util.getVerCode(SetIndexActivity2.this)) {// 有新版本
				tv_update_app.setText("");
				tv_update_app.setVisibility(View.GONE);
				iv_spot_updateapp.setVisibility(View.VISIBLE);
			} else {
				tv_update_app.setText(getResources().getString(R.string.set_lasted_version));
				iv_spot_updateapp.setVisibility(View.GONE);
				tv_update_app.setVisibility(View.VISIBLE);
			}
		};
	};

	AlertIhotKu alertIhotKu;
	/**
	 * 0xFFFF means the device has not reported its image version yet. configureProfile resets it,
	 * and only the first version notification afterwards sets it. Bit 0 picks the image slot and
	 * the bits above it are the version: 0x000B gives version 5 on slot 1.
	 */
	int imgVersion = 0xFFFF;
	/**
	 * Posts imageDetectTimerTask and receives the watchdog's TO_DEVICE message. Dismissing the
	 * progress dialog fires its dismiss listener, which stops programming, and a network-failure
	 * alert is then shown.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == TO_DEVICE) {
				alertIhotKu.dismiss();
				AlertDialog alertDialog = new AlertDialog.Builder(SetIndexActivity2.this).setTitle(R.string.warm_prompt).setMessage(R.string.net_fail)
						.setNeutralButton(R.string.cancel, null).create();
				alertDialog.show();
			}
		};
	};
	/**
	 * Becomes true only once a firmware download succeeds, and is cleared after a complete
	 * upgrade. The firmware click refuses to start without it.
	 */
	boolean isHaveVersionUpdate = false;
	String localHardwareUpgradeUrl = null;
	/**
	 * Set once the device confirms high speed, so a repeated speed reply or a second click cannot
	 * start another session. stopProgramming clears it.
	 */
	boolean isStartingUpgrade = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_index);

		initView();
		initListener();
		// Style "1" maps to the cn drawable and anything else to the us drawable; onClick toggles
		// between the two with the same mapping.
		if ("1".equals(app.getTemperature_style())) {
			iv_change_temperature.setBackgroundResource(R.drawable.temperature_cn);
		} else {
			iv_change_temperature.setBackgroundResource(R.drawable.temperature_us);
		}
		initData();

		// 获取APP新版本信息
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("VersionNum", "-1");
		map.put("Type", "1");
		
		// The reply comes back through refresh as UPDATE_APP.
		api.GetAPPVer(JsonUtil.returnData(map), this, UPDATE_APP);
		
		//绑定到固件升级主机
		if(app.getBluethoothCenterManager().isConnected()){
			// Listens to various broadcasts of BLE events
			final IntentFilter intentFilter = new IntentFilter();
			// These must match the action strings that gattUpdateReceiver compares against.
			intentFilter.addAction("com.ihotku.bluetooth.le.ACTION_DATA_NOTIFY");
			intentFilter.addAction("com.ihotku.bluetooth.le.ACTION_DATA_AVAILABLE");
			intentFilter.addAction("com.ihotku.bluetooth.le.ACTION_DATA_WRITED");
			// The receiver is registered only while connected. This is why onDestroy wraps
			// unregisterReceiver in a try: it throws IllegalArgumentException for a receiver that
			// was never registered.
			registerReceiver(gattUpdateReceiver, intentFilter);
			
			//查找OAD服务
			BluetoothGattService mOadService = getBLEServcie(UUID.fromString(BLEAttributes.FFC0_OAD_SERVICE_UUID));
			if (mOadService != null) {
				List<BluetoothGattCharacteristic> mCharListOad = mOadService.getCharacteristics();
				// The block-request characteristic is taken as the second of exactly two, so
				// mCharBlock is set only in that case. configureProfile still runs for any other
				// count.
				mServiceOk = mCharListOad.size() == 2; //  should have two OAD characteristics
				
				if (mServiceOk) {
					mCharBlock = mCharListOad.get(1);
				}
				
				//配置uuid block notify
				configureProfile();
			}
		}
	}
	
	/**
	 * 查找service
	 * @param serviceUUID
	 * @return
	 */
	public BluetoothGattService getBLEServcie(UUID serviceUUID){
		// Scans the services discovered on the current connection in order, logging every service
		// and characteristic UUID on the way. It returns the first service whose UUID matches, or
		// null.
		List<BluetoothGattService> services = app.getBluethoothCenterManager().getBluetoothLeService().getSupportedGattServices();
		for (BluetoothGattService gattService : services) {
			Log.d("service:", gattService.getUuid().toString());
			for (BluetoothGattCharacteristic character : gattService.getCharacteristics()) {
				Log.d("____c:", character.getUuid().toString());
			}
			if (gattService.getUuid().equals(serviceUUID)) {
				return gattService;
			}
		}
		return null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the avatar each time the activity returns from the stopped state; initData does
		// the same once in onCreate.
		ImageLoader.getInstance().displayImage(app.getLoginUserInfo().getImg(), iv_avatar, options);
	}

	@Override
	public void initListener() {
		button_left.setOnClickListener(this);
		rl_device_info.setOnClickListener(this);
		rl_zero_adjust.setOnClickListener(this);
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
		// iv_spot becomes visible only after a firmware download succeeds in refresh.
		iv_spot.setVisibility(View.GONE); // 首先假设不需要固件升级
		
		iv_spot_updateapp = (ImageView) findViewById(R.id.iv_spot_updateapp);
		iv_spot_updateapp.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on TO_DEVICE with RESULT_OK and expects data to carry a "deviceinfo" extra. A
		// non-empty name is sent as HardID, signed with the MD5 of the user ID plus Contst.md5Key;
		// the reply arrives as UPDATE_HARD.
		if (requestCode == TO_DEVICE && resultCode == RESULT_OK) {
			DeviceInfo info = (DeviceInfo) data.getSerializableExtra("deviceinfo");
			if (!TextUtils.isEmpty(info.getName())) {// 改名成功
				// 更新设备信息
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("UserID", app.getLoginUserInfo().getUserID());
				map.put("HardID", info.getName());
				map.put("HardName", "-1");
				api.UpdateHard(JsonUtil.returnData(map), MD5Util.MD5(app.getLoginUserInfo().getUserID() + Contst.md5Key), SetIndexActivity2.this, UPDATE_HARD);
			}
		}
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		// param[0] is the request code given to the API call, and param[1] is the raw reply text.
		int falg = (Integer) param[0];
		switch (falg) {
		case UPDATE_APP:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String data = param[1].toString();
				try {
					JSONObject mainObj = new JSONObject(data);
					appinfo.setVersion(mainObj.optString("version"));
					appinfo.setVersionNum(mainObj.optInt("VersionNum"));
					appinfo.setURL(mainObj.optString("URL"));
					appinfo.setBeizhu(mainObj.optString("beizhu"));
					appinfo.setIsUpdate(mainObj.optString("IsUpdate"));
					// The view update is left to myHandler rather than done here.
					myHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					Util.toastInfo(SetIndexActivity2.this, getResources().getString(R.string.net_server_exception_hint));
				}
			}
			break;
		case UPDATE_APP_FIRMWARE:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String data = param[1].toString();
				try {
					JSONObject mainObj = new JSONObject(data);
					// Any difference counts, older or newer, because the server number is compared
					// with imgVersion shifted right by one. With imgVersion 0x000A the device
					// version is 5, so a server VersionNum of 6, or of 4, starts a download.
					if (mainObj.optInt("VersionNum") != (imgVersion>>1)) {// 设备固件和服务器有一个不一样就升
						// 下载固件
						AsyncHttpClient httpClient = new AsyncHttpClient();
						String[] allowedContentTypes = new String[] { "application/octet-stream" };
						// The handler accepts only application/octet-stream bodies; any other
						// content type goes to onFailure.
						httpClient.get(mainObj.optString("URL"), new BinaryHttpResponseHandler(allowedContentTypes) {
							@Override
							public void onSuccess(byte[] binaryData) {
								// The downloaded image replaces the preallocated buffer, and
								// loadFile later reads its header from bytes 4 to 11.
								mFileBuffer = binaryData;
								isHaveVersionUpdate = true;
								iv_spot.setVisibility(View.VISIBLE); // 需要固件升级
							}

							@Override
							public void onFailure(Throwable error, byte[] binaryData) {
								isHaveVersionUpdate = false;
								Log.e("Download-onFailure", String.valueOf(error.getMessage()));
							}
						});
					}
				} catch (Exception e) {
					Util.toastInfo(SetIndexActivity2.this, getResources().getString(R.string.net_server_exception_hint));
				}
			}
			break;
		case UPDATE_HARD:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String data = param[1].toString();
				try {
					JSONObject mainObj = new JSONObject(data);
					String res = mainObj.optString("res");
					if ("true".equals(res)) {
					}
				} catch (Exception e) {
					Util.toastInfo(SetIndexActivity2.this, getResources().getString(R.string.net_server_exception_hint));
				}
			}
			break;
		}
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		ImageLoader.getInstance().displayImage(app.getLoginUserInfo().getImg(), iv_avatar, options);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.ll_img:// 个人账号
			intent.setClass(this, AccountManagerActivity.class);
			startActivity(intent);
			break;

		case R.id.rl_device_info:// 我的设备信息
			intent.setClass(this, DeviceInfoActivity.class);
			intent.putExtra("from", "set");
			startActivityForResult(intent, TO_DEVICE);
			break;

		case R.id.iv_change_temperature:// 温度单位
			if ("1".equals(app.getTemperature_style())) {
				iv_change_temperature.setBackgroundResource(R.drawable.temperature_us);
				app.setTemperature_style("0");
			} else {
				iv_change_temperature.setBackgroundResource(R.drawable.temperature_cn);
				app.setTemperature_style("1");
			}
			break;

		case R.id.rl_update_pwd:// 修改密码
			intent.setClass(this, UpdatePwdActivity.class);
			startActivity(intent);
			break;

		case R.id.rl_firmware_update:// 固件升级
			// The guards run in order: an image has been downloaded, the link is up, the device
			// has reported its version, and no session is running. Only the last failure of these
			// is silent.
			if(!isHaveVersionUpdate){
				ToastUtil.toastInfo(SetIndexActivity2.this, getResources().getString(R.string.not_frimware_upgrade));
				return ;
			}
			if(!app.getBluethoothCenterManager().isConnected()){
				ToastUtil.toastInfo(SetIndexActivity2.this, getResources().getString(R.string.disconnected));
				return ;
			}
			if(imgVersion == 0xFFFF){
				//设备没有返回版本信息,暂时不能升级
				return ;
			}
			//如果在升级过程中，不允许二次点击
			if(isStartingUpgrade){
				ToastUtil.toastInfo(SetIndexActivity2.this, getResources().getString(R.string.firmware_upgradeing));
				return ;
			}
			//提示对方高速连接
			if(mDialog==null){
				mDialog = new AlertDialog.Builder(this).create();
				mDialog.show();
				mDialog.setContentView(R.layout.loading_process_dialog_anim);
			}
			//初始化状态
			isStartingUpgrade = false;
			// With read_conn_speed_iswrite true, the first speed reply that is not 1 writes the
			// high-speed request and starts polling; the counter starts the one-minute give-up
			// count from zero.
			read_conn_speed_iswrite = true;
			read_conn_speed_timer = 0; 
			readCurrentConnSpeed(); //发起进入高速连接
			break;

		case R.id.rl_soft_update:// 软件更新
			// Opens the download URL in a browser only when the server version is newer, using the
			// same test as myHandler.
			if (appinfo.getVersionNum() > Util.getVerCode(SetIndexActivity2.this)) {// 有新版本
				Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appinfo.getURL()));
				startActivity(updateIntent);
			}
			break;

		case R.id.btn_exist:// 退出
			exist();
			break;
		case R.id.title_Left:
			finish();
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	public void exist() {
		try {
			if (!app.getLoginUserInfo().isIs_remeberPwd()) {
				String tempUser = app.getLoginUserInfo().getUserName();
				app.spf.edit().clear().commit();
				app.spf.edit().putString("UserName", tempUser).commit();
			} else {
				app.spf.edit().putBoolean("hand_exist", true).commit();
			}

			for (int i = 0; i < app.getAllFragmentActivity().size(); i++) {
				((FragmentActivity) app.getAllFragmentActivity().get(i)).finish();
			}

			for (int i = 0; i < app.getAllActivity().size(); i++) {
				Activity act = (Activity) app.getAllActivity().get(i);
				if (!act.getClass().getSimpleName().equals(SetIndexActivity2.class.getSimpleName())) {
					act.finish();
				}
			}
			Intent intent = new Intent(SetIndexActivity2.this, LoginActivity.class);
			startActivity(intent);
			finish();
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
			unregisterReceiver(gattUpdateReceiver);
		} catch (Exception e) {
		}
		// Stops the speed poll or the upgrade watchdog so neither fires after the activity is
		// gone.
		if(readConnectionSpeedTimer!=null){
			readConnectionSpeedTimer.cancel();
			readConnectionSpeedTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		tv_nickname.setText(app.getLoginUserInfo().getNickName());
		tv_username.setText(app.getLoginUserInfo().getUserName());
		
	}

	
	/***************************************************固件升级  start*****************************************************/
	public final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String cuuid = intent.getStringExtra("com.ihotku.bluetooth.le.EXTRA_UUID");
			
			// A version notification on the image-notify characteristic makes the receiver parse
			// the version and ask the server for that image type; the reply arrives as
			// UPDATE_APP_FIRMWARE.
			if(BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID.equals(cuuid) && intent.getAction().equals("com.ihotku.bluetooth.le.ACTION_DATA_NOTIFY") ){
				//设备广播，新的固件版本号
				String firmwarever = hardwareUpgradeOnReadVersion(intent.getByteArrayExtra("com.ihotku.bluetooth.le.EXTRA_BYTE"));
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("VersionNum", "-1");
				map.put("Type", firmwarever);
				
				//获取今新的固件版本
				api.GetAPPVer(JsonUtil.returnData(map), SetIndexActivity2.this, UPDATE_APP_FIRMWARE);
			}else if (BLEAttributes.FFE3.equals(cuuid) && intent.getAction().equals("com.ihotku.bluetooth.le.ACTION_DATA_AVAILABLE") ) {
				//返回连接速度
				hardwareUpgradeOnReadConnSpeed(intent.getByteArrayExtra("com.ihotku.bluetooth.le.EXTRA_BYTE"));
			}
			// Every notification is logged. A block-request notification that arrives during a
			// session resets the watchdog count and sends the next block, so the device sets the
			// pace.
			if (intent.getAction().equals("com.ihotku.bluetooth.le.ACTION_DATA_NOTIFY")) {
				Log.e("$$$$$$$$$$$$:::", intent.getStringExtra("com.ihotku.bluetooth.le.EXTRA_DATA"));
				if (cuuid.equalsIgnoreCase(BLEAttributes.FFC2_OAD_IMAGE_BLOCK_REQUEST_UUID)) {
					if (mProgramming) {
						read_conn_speed_timer = 0;
						onBlockTimer();
					}
				}
			} 
		}
	};
	
	/*****************************************************固件升级***********************************************************/
	private BluetoothGattCharacteristic mCharBlock;
	private boolean mServiceOk;
	/**
	 * True from startProgramming until onBlockTimer finds all blocks sent or finds the GATT
	 * connection gone.
	 */
	private boolean mProgramming;
	
	/**
	 * Each block carries 16 image bytes behind a 2-byte little-endian block index, which gives the
	 * 18-byte mOadBuffer.
	 */
	private static final int OAD_BLOCK_SIZE = 16;
	private static final int HAL_FLASH_WORD_SIZE = 4;
	private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
	/**
	 * The image uid is copied from this offset in the file.
	 */
	private static final int OAD_IMG_HDR_SIZE = 8;
	// Programming parameters
	private static final short OAD_CONN_INTERVAL = 10; // 10 = 12.5ms
	private static final short OAD_SUPERVISION_TIMEOUT = 100; // 100 = 1 second
	/**
	 * The maximum wait for the link to go idle after each block write.
	 */
	private static final int GATT_WRITE_TIMEOUT = 100; // milliseconds
	/**
	 * Added to the elapsed time for each block attempt and used in the duration estimate, in
	 * milliseconds.
	 */
	private static final int PKT_INTERVAL = 20; // milliseconds
	/**
	 * Preallocated for the image; a successful download replaces it with the downloaded array.
	 */
	private static final int FILE_BUFFER_SIZE = 256*1024;
	private byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	private ImgHdr mFileImgHdr = new ImgHdr();
	private ImgHdr mTargImgHdr = new ImgHdr();
	private Timer mTimer = null;
	private ProgInfo mProgInfo = new ProgInfo();
	private TimerTask mTimerTask = null;
	
	/**
	 * Tracks one session's progress. reset derives nBlocks from the header length, which counts
	 * 4-byte words, so each 16-byte block covers 4 words. A len of 4096 words (16384 bytes) gives
	 * 1024 blocks.
	 */
	private class ProgInfo {
		int iBytes = 0; // Number of bytes programmed
		short iBlocks = 0; // Number of blocks programmed
		short nBlocks = 0; // Total number of blocks
		int iTimeElapsed = 0; // Time elapsed (in ms)
		int mTick = 0;

		void reset() {
			iBytes = 0;
			iBlocks = 0;
			iTimeElapsed = 0;
			mTick = 0;
			nBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
		}
	}
	
	/**
	 * On each tick while programming, sends a block, and every 20th tick refreshes the stats on
	 * the UI thread.
	 */
	private class ProgTimerTask extends TimerTask {
		@Override
		public void run() {
			mProgInfo.mTick++;
			if (mProgramming) {
				onBlockTimer();
				if (mProgInfo.mTick % PKT_INTERVAL == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							displayStats();
						}
					});
				}
			}
		}
	};
	
	/**
	 * Header of OAD image.
	 */
	private class ImgHdr {
		short ver;
		short len;
		byte[] uid = new byte[4];
		Character imgType;
	}
	
	// ---------------------------------------------------------------------------------------------
	// Eventual check for image
	Runnable imageDetectTimerTask = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(imageDetectTimerTask);
			Log.d("SetIndexActivity", "imageDetectTimerTick:");
			app.getBluethoothCenterManager().writeCharacteristic(BLEAttributes.FFC0_OAD_SERVICE_UUID,BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID,new byte[] {0x01});
			app.getBluethoothCenterManager().setCharacteristicNotification(BLEAttributes.FFC0_OAD_SERVICE_UUID, BLEAttributes.FFC2_OAD_IMAGE_BLOCK_REQUEST_UUID, true, true);
		}
	};
	
	/**
	 * Subscribes to version notifications before writing a single zero byte that asks for the
	 * version, so the reply is not missed. It then schedules the detection task and resets
	 * imgVersion so the next notification records the version.
	 */
	private void configureProfile() {
		Log.d("SetIndexActivity", "Configurating OAD Profile");
		// Subscribe to notifications
		app.getBluethoothCenterManager().setCharacteristicNotification(BLEAttributes.FFC0_OAD_SERVICE_UUID, BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID, true, true);
		// Read image version
		app.getBluethoothCenterManager().writeCharacteristic(BLEAttributes.FFC0_OAD_SERVICE_UUID, BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID, new byte[1]);
		// Eventual detection of image
		handler.postDelayed(imageDetectTimerTask, 1500);
		imgVersion = 0xFFFF;
	}
	/**
	 * Needs at least 4 bytes, little-endian: data[0] is the low byte and data[1] the high byte of
	 * the version, and bytes 2 and 3 hold the length. mTargImgHdr is overwritten on every
	 * notification, but imgVersion only while it is still 0xFFFF. Data starting 0x07 0x00 gives
	 * ver 7, type 'B', and the return value "3".
	 */
	public String hardwareUpgradeOnReadVersion(byte[] data){
		mTargImgHdr.ver = Conversion.buildUint16(data[1], data[0]);
		mTargImgHdr.imgType = (mTargImgHdr.ver&0x1) == 1 ? 'B' : 'A';
		mTargImgHdr.len = Conversion.buildUint16(data[3], data[2]);
		
		if(imgVersion == 0xFFFF)
			imgVersion = (data[0]&0x00FF) | ((data[1]<<8)&0xFF00);
		
		Log.d("SetIndexActivity", String.format("self.imgVersion : %04x", imgVersion));
		Log.d("SetIndexActivity", String.format("%04x", imgVersion>>1));
		Log.d("SetIndexActivity", String.format("%04x", imgVersion& 0x01));
		//a.bin  b.bin //imgVersion&0x01 等于  0为a.bin; 1为b.bin;
		return (imgVersion & 0x01) == 0 ? "4" : "3";
	}
	//-------------------------------------读取连接速度状态  开始-------------------------------------------
	
	int read_conn_speed_timer;
	boolean read_conn_speed_iswrite;
	int read_conn_curr_speed;
	/**
	 * The result comes back to the receiver as ACTION_DATA_AVAILABLE for FFE3, which goes on to
	 * hardwareUpgradeOnReadConnSpeed.
	 */
	public void readCurrentConnSpeed(){
		app.getBluethoothCenterManager().readCharacteristic(BLEAttributes.FFE0, BLEAttributes.FFE3);
	}
	Timer readConnectionSpeedTimer = null;
	/**
	 * The first byte is stored for readConnectionSpeedTimer. Only a value of 1 with no session
	 * running starts the upgrade: it stops polling, closes the loading dialog and marks the
	 * session started. Any other value writes the high-speed request once, then polls, after 1 s
	 * and every 10 s after that.
	 */
	public void hardwareUpgradeOnReadConnSpeed(byte[] data){
		read_conn_curr_speed = data[0];
		if(read_conn_curr_speed==1 && !isStartingUpgrade) { //固件升级
			//清除定时计数器
			if(readConnectionSpeedTimer!=null){
				readConnectionSpeedTimer.cancel();
				readConnectionSpeedTimer = null;
			}
			// 关闭提示框
			if(mDialog!=null){
				mDialog.cancel();
				mDialog = null;
			}
			isStartingUpgrade = true;
			startPreparedHardWareUpgrade();
		}else { //继续请求是否支持
			//第一次进来开始请求高速连接
			if(read_conn_speed_iswrite){
				read_conn_speed_iswrite = false;
				setConnectionHighSpeed(true);
				//定时读取高速连接状态
				if(readConnectionSpeedTimer!=null){
					readConnectionSpeedTimer.cancel();
				}
				readConnectionSpeedTimer = new Timer();
				//当延迟1000ms后，每隔10s执行一次
				readConnectionSpeedTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						readConnectionSpeedTimer();
					}
				}, 1000, 10000);//每隔10s执行
			}
		}
	}
	/**
	 * Runs on the Timer thread. The count starts at 0 and ticks at 1 s, 11 s, 21 s and so on, so
	 * it reaches 6 at the tick near 61 s. If the device still reports 0 by then, it closes the
	 * dialog, turns high speed off, cancels polling and shows a "not supported" alert on the UI
	 * thread.
	 */
	public void readConnectionSpeedTimer(){
		if(read_conn_speed_timer>=6 && read_conn_curr_speed==0){ //进行1分钟不支持高速连接
			// 关闭提示框
			if (mDialog != null) {
				mDialog.cancel();
				mDialog = null;
			}
			setConnectionHighSpeed(false);
			//清除定时计数器
			readConnectionSpeedTimer.cancel();
			readConnectionSpeedTimer = null;
			
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog alertDialog = new AlertDialog.Builder(SetIndexActivity2.this).setTitle(R.string.warm_prompt).setMessage(R.string.zan_no_suppot_upgrade)
							.setNeutralButton(R.string.cancel, null).create();
					alertDialog.show();
				}
			});
		}
		// While the speed is still 0 another read is issued, and its reply updates
		// read_conn_curr_speed before the next tick.
		if(read_conn_curr_speed==0){ //没有连接成功，继续请求
			readCurrentConnSpeed();
		}
		read_conn_speed_timer++;
	}
	/**
	 * Writes 0x01 to ask the device for high speed, or 0x00 to release it.
	 */
	public void setConnectionHighSpeed(boolean isOpen){
		app.getBluethoothCenterManager().writeCharacteristic(BLEAttributes.FFE0, BLEAttributes.FFE3, isOpen?new byte[] {0x01}:new byte[] {0x00});
	}
	//-------------------------------------读取连接速度状态  结束-------------------------------------------
	
	
	
	/**
	 * 开始升级固件
	 */
	public void startPreparedHardWareUpgrade(){
		// 固件升级提示框
		if (alertIhotKu == null) {
				// The dialog cannot be cancelled with the back key. Dismissing it, whether through
				// the cancel button or the watchdog's handler message, calls stopProgramming.
				alertIhotKu = new AlertIhotKu(SetIndexActivity2.this,"Firmware upgrade");
				alertIhotKu.requestWindowFeature(Window.FEATURE_NO_TITLE);
				alertIhotKu.setCancelable(false);
				alertIhotKu.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						stopProgramming();// 停止升级
					}
				});
				alertIhotKu.setClicklistener(new AlertIhotKu.ClickListenerInterface() {
					@Override
					public void doCancel() {
						alertIhotKu.dismiss();
					}
				});
			alertIhotKu.show();
			
		}
		
		// With isAsset false the name is not opened; loadFile parses the header from the
		// downloaded mFileBuffer.
		loadFile((imgVersion&0x01) == 0 ? "b.bin":"a.bin", false);
	}
	
	
	
	/**
	 * Returns false if the write is refused or the link does not go idle within
	 * GATT_WRITE_TIMEOUT. onBlockTimer then keeps its position, so the same block is sent again.
	 */
	private boolean writeCharacteristic(BluetoothGattCharacteristic c) {
		// Write to characteristic
		boolean ok = app.getBluethoothCenterManager().getBluetoothLeService().writeCharacteristic(c);

		// Must wait for a notification to make true
		if (ok) {
			ok = app.getBluethoothCenterManager().getBluetoothLeService().waitIdle(GATT_WRITE_TIMEOUT);
		}
		return ok;
	}

	/**
	 * Start the programming session.
	 */
	private void startProgramming() {
		mProgramming = true;
		// Send image header
		byte[] buf = new byte[12];
		buf[0] = Conversion.loUint16(mFileImgHdr.ver);
		buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
		buf[2] = Conversion.loUint16(mFileImgHdr.len);
		buf[3] = Conversion.hiUint16(mFileImgHdr.len);
		System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
		app.getBluethoothCenterManager().writeCharacteristic(BLEAttributes.FFC0_OAD_SERVICE_UUID, BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID, buf);
		mProgInfo.reset();
		//发送第一个数据块
		onBlockTimer();
		//记录本次升级时间，如果超过指定时间断开通信
		read_conn_speed_timer = 0; //复用此变量,16s超时
		// 1 sec
		readConnectionSpeedTimer = new Timer();
		readConnectionSpeedTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				readcurrUpgradeTimeCount();
			}
		}, 1000, 1000);//每隔1s执行
	}
	/**
	 * 记录本次固件升级无响应时间,超过16s自动终止升级
	 */
	void readcurrUpgradeTimeCount(){
		// The receiver resets the count on each block request. After 16 ticks with none, it sends
		// TO_DEVICE every tick until stopProgramming cancels the timer.
		if(read_conn_speed_timer>=16){
			Message msg = new Message();
			msg .what = TO_DEVICE;
			handler.sendMessage(msg);
			
		}
		read_conn_speed_timer ++;
		
	}
	
	/**
	 * Stop the programming session.
	 * 停止固件升级
	 */
	private void stopProgramming() {
		mProgramming = false;
		isStartingUpgrade = false;
		
		//提示框
		if(alertIhotKu!=null){
			alertIhotKu.dismiss();
			alertIhotKu = null;
		}
		if(mProgInfo.iBlocks==mProgInfo.nBlocks){
			//更改为已升级完成
			isHaveVersionUpdate = false;
			iv_spot.setVisibility(View.INVISIBLE);
			ToastUtil.toastInfo(SetIndexActivity2.this, getResources().getString(R.string.frimware_upgrade_completed));
		}else
			ToastUtil.toastInfo(SetIndexActivity2.this, getResources().getString(R.string.frimware_upgrade_cancel));
		
		//关闭连接高速
		setConnectionHighSpeed(false);
		//清除定时计数器
		if(readConnectionSpeedTimer!=null){
			readConnectionSpeedTimer.cancel();
			readConnectionSpeedTimer = null;
		}
		
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	/**
	 * Parse a binary image file.
	 * 
	 * @param filepath
	 * @param isAsset
	 *            if true the provided path is a filename in the assets.
	 */
	private boolean loadFile(String filepath, boolean isAsset) {
		if (isAsset) {
			try {
				InputStream stream = getAssets().open(filepath);
				stream.read(mFileBuffer, 0, mFileBuffer.length);
				stream.close();
			} catch (IOException e) {
				return false;
			}
		}
		boolean valid = true;


		// 取得下载的固件版本和大小
		mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
		mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
		mFileImgHdr.imgType = (mFileImgHdr.ver&0x1) == 1 ? 'B' : 'A';
		System.arraycopy(mFileBuffer, OAD_IMG_HDR_SIZE, mFileImgHdr.uid, 0, 4);

		if (valid) {
			valid = mFileImgHdr.imgType != mTargImgHdr.imgType;
		}

		if (valid) {
			startProgramming();
		}
		
		// Estimated seconds: len 4096 gives 4096 * 4 * 20 / 16 / 1000 = 20.
		mEstDuration = mFileImgHdr.len * HAL_FLASH_WORD_SIZE * PKT_INTERVAL / OAD_BLOCK_SIZE / 1000;

		displayStats();
		return false;
	}
	private int mEstDuration = 0;
	private void displayStats() {
		int sec = mProgInfo.iTimeElapsed / 1000;
		// The byte rate stays 0 until a full second has elapsed, which avoids dividing by zero.
		int byteRate = (sec > 0) ? (mProgInfo.iBytes / sec) : 0;
		
		String txt = String.format("Time: %d / %d sec", sec, mEstDuration);
		txt += String.format("    Bytes: %d (%d/sec)", mProgInfo.iBytes,byteRate);
	}

	/**
	 * Called for OAD_IMG_BLOCK_REQUEST messages.
	 */
	private void onBlockTimer() {
		boolean success = false;
		if (mProgInfo.iBlocks < mProgInfo.nBlocks) {

			mProgramming = true;// 发送数据中
			mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks); // LSB
			mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks); // MSB
			System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
			// 发送数据
			mCharBlock.setValue(mOadBuffer);
			success = writeCharacteristic(mCharBlock);

			// Upon success, advance the progress info
			// If write failed, will try the same block again.
			if (success) {
				mProgInfo.iBlocks++;
				mProgInfo.iBytes += OAD_BLOCK_SIZE;
				int p = mProgInfo.iBlocks * 100 / mProgInfo.nBlocks;
				alertIhotKu.setProgress(String.format("%d%%", p) , p);
				Log.e("000000000000", String.format("当前进度%d", p));
			} else {
				// 手机断开了连接,放弃对丢失的包进行重发
				if (app.getBluethoothCenterManager().getBluetoothLeService().mBluetoothGatt == null) {
					//既然蓝牙连接都丢失了，停止升级
					mProgramming = false;
				}
			}
		} else {
			// The call after the last block lands here, and that ends the session.
			mProgramming = false;// 发送完毕
		}
		// Counts 20 ms for every call, including failed writes and the final call.
		mProgInfo.iTimeElapsed += PKT_INTERVAL;

		// All done.
		if (!mProgramming) {
			// Remove the timer and update UI
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayStats();
					stopProgramming();
				}
			});
		}
	}
}
