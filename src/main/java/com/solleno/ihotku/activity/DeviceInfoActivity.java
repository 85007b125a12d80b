/*
 * Shows the device bound to the logged-in user and lets the user bind one or remove it. The bound
 * name is held in app.spf under "userPeripheralDevice" and in app.loginUserInfo. setDeviceInfo
 * reads loginUserInfo to fill or hide the middle panel, and it runs on every resume and after each
 * change. Binding goes through AddDeviceActivity, whose returned "result" text is stored as the
 * name. Removal clears the stored keys, disconnects the Bluetooth LE service and broadcasts a
 * disconnect action. Leaving through the title button returns the DeviceInfo to the caller.
 */
package com.solleno.ihotku.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.entity.DeviceInfo;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout rl_middle;
	private ImageView iv_delete;
	private TextView tv_id;
	private TextView tv_name;
	private TextView tv_pair_hint;
	private TextView tv_pair;
	/**
	 * Request code matched in onActivityResult. This launch is reached only when no device name is
	 * stored.
	 */
	private static final int ADD_DEVICE = 100;

	String from = "";

	/**
	 * setDeviceInfo keeps this in step with the bound name, and it is returned to the caller as
	 * the "deviceinfo" extra.
	 */
	DeviceInfo deviceinfo = new DeviceInfo();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info);

		initView();
		initListener();

		from = getIntent().getStringExtra("from");// 获取前一界面传过来的一个标识
	}

	@Override
	public void initListener() {
		tv_pair.setOnClickListener(this);
		button_left.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
	}

	@Override
	public void initView() {
		super.initView();
		title_txt.setText(getResources().getString(R.string.device_info));

		tv_pair_hint = (TextView) findViewById(R.id.tv_pair_hint);

		tv_pair = (TextView) findViewById(R.id.tv_pair);

		rl_middle = (RelativeLayout) findViewById(R.id.rl_middle);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_id = (TextView) findViewById(R.id.tv_id);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.title_Left:
			Intent intent = new Intent();
			intent.putExtra("deviceinfo", deviceinfo);
			setResult(RESULT_OK, intent);
			this.finish();
			break;
		case R.id.tv_pair:

			String devcieName = app.loginUserInfo.getUserPeripheralDevice();
			// A non-empty stored name means a device is already bound and must be deleted first.
			// The add screen opens only when the name is null or empty.
			if (devcieName != null && devcieName.length() > 0) {

				Dialog alertDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.warm_prompt)
						.setMessage(R.string.please_delete_Device)
						.setNegativeButton(R.string.i_know, null).create();
				alertDialog.show();

			} else {

				Intent addIntent = new Intent(this, AddDeviceActivity.class);
				startActivityForResult(addIntent, ADD_DEVICE);
			}
			break;
		case R.id.iv_delete:
			Dialog alertDialog1 = new AlertDialog.Builder(this)
					.setTitle(R.string.warm_prompt)
					.setMessage(R.string.delete_band_device)
					.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
								// Cancel only closes the dialog.
								@Override
								public void onClick(DialogInterface dialog,int which) {
								}
							})
					.setNegativeButton(R.string.top_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// Both the name key and the MAC address key are removed, but
									// the in-memory user info clears only the name.
									app.spf.edit()
											.remove("userPeripheralDevice")
											.remove("userPeripheralDeviceMacAddr")
											.commit();
									app.loginUserInfo.setUserPeripheralDevice(null);
									
									app.getBluethoothCenterManager().getBluetoothLeService().mBluetoothDeviceAddress = null;
									app.getBluethoothCenterManager().getBluetoothLeService().disconnect();
									
									// With the name now null, setDeviceInfo hides the panel. The
									// broadcast then tells any receiver of
									// ACTION_GATT_DISCONNECTED that the link is gone.
									setDeviceInfo();

									Intent disintent = new Intent("com.ihotku.bluetooth.le.ACTION_GATT_DISCONNECTED");
									sendBroadcast(disintent);
								}
							}).create();
			alertDialog1.show();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == ADD_DEVICE) {
			Bundle bundle = data.getExtras();
			// This is the scanned text forwarded by AddDeviceActivity, which has already checked
			// it for "ihk". Only the name key is saved here, not a MAC address.
			String scanResult = bundle.getString("result");
			deviceinfo.setName(scanResult);

			SharedPreferences.Editor e = app.spf.edit();
			e.putString("userPeripheralDevice", scanResult);
			e.commit();
			app.loginUserInfo.setUserPeripheralDevice(scanResult);
			
			setDeviceInfo();
			
			// The same scanBLeDevice(false, true) call that FoundDeviceActivity makes in onPause
			// and before connecting.
			app.getBluethoothCenterManager().scanBLeDevice(false, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume picks up a binding made by FoundDeviceActivity. That activity
		// writes loginUserInfo directly and finishes AddDeviceActivity without returning RESULT_OK
		// here.
		setDeviceInfo();
	}

	/**
	 * 根据当前绑定的设备刷新界面
	 */
	private void setDeviceInfo() {
		String devcieName = app.loginUserInfo.getUserPeripheralDevice();
		if (devcieName != null && devcieName.length() > 0) {
			tv_pair_hint.setText(getResources().getString(R.string.device_info));
			rl_middle.setVisibility(View.VISIBLE);
			tv_id.setText(devcieName);
			deviceinfo.setName(devcieName);
			// The title shows the user's nickname followed by the de_bottle string. The device
			// name itself goes in tv_id.
			tv_name.setText(app.getLoginUserInfo().getNickName()+ getResources().getString(R.string.de_bottle));
		} else {
			tv_pair_hint.setText(getResources().getString(R.string.device_pair_hint));
			// When nothing is bound, an empty name rather than null is returned to the caller.
			deviceinfo.setName("");
			rl_middle.setVisibility(View.GONE);

		}
	}
}
