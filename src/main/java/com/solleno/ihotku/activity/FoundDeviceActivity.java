/*
 * Scans for Bluetooth LE devices, lists those whose name contains "ihk", and binds and connects
 * the one the user selects. Results arrive as ACTION_GATT_DEVICES_DISCOVERED broadcasts, and the
 * receiver is registered only between onResume and onPause. Each result is deduplicated by address
 * into deviceInfoList and shown through FoundDeviceAdapter, and MyOnItemClick records the chosen
 * row in tempposition. Continue saves the name and MAC address to app.spf and loginUserInfo,
 * resets the service connection to the new address, and finishes this screen and any open
 * AddDeviceActivity. If BLE is not supported or the service has no adapter, the activity closes at
 * once.
 */
package com.solleno.ihotku.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.solleno.ihotku.R;
import com.solleno.ihotku.application.BluetoothCenterManager;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.dialog.LoadingDialog;
import com.solleno.ihotku.entity.DeviceInfo;

import java.util.ArrayList;
import java.util.Locale;

public class FoundDeviceActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Shared by reference with the adapter, so changes made here show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
	private ListView listView;
	private FoundDeviceAdapter adapter;
	private Button btn_continue;
	private static final int REQUEST_ENABLE_BT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.found_device);
		initView();
		initListener();
		adapter = new FoundDeviceAdapter(app, this, deviceInfoList);
		listView.setAdapter(adapter);
		// The loading dialog stays up until the first discovery broadcast arrives, or until one of
		// the checks below closes the activity.
		LoadingDialog.getInstance(this).showDialog();

		// 判定设备是否有能力提供BLE功能
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			LoadingDialog.getInstance(this).hideDialog();
			finish();
		} else if (app.getBluethoothCenterManager().getBluetoothLeService().mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT)
					.show();
			LoadingDialog.getInstance(this).hideDialog();
			finish();
		} else {
			listView.setOnItemClickListener(new MyOnItemClick());
		}
	}

	/**
	 * Matches by address only, so a device reported again under a different name is not added
	 * twice. Addresses are never null here because the receiver appends "".
	 */
	public boolean isExistDevice(DeviceInfo device) {
		for (DeviceInfo d : deviceInfoList) {
			if (d.getAddress().equals(device.getAddress())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 开启蓝牙
		if (!app.getBluethoothCenterManager().getBluetoothLeService().mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// screen is in front.
		registerReceiver(scanedDeviceReceiver, new IntentFilter(
				"com.ihotku.bluetooth.le.ACTION_GATT_DEVICES_DISCOVERED"));

		// A scan is started only if one is not already running.
		if (!app.getBluethoothCenterManager().isScanning()) {
			app.getBluethoothCenterManager().scanBLeDevice(true, true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.getBluethoothCenterManager().scanBLeDevice(false, true);

		unregisterReceiver(scanedDeviceReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressLint("DefaultLocale")
	private BroadcastReceiver scanedDeviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Moved to the UI thread because the dialog, list and adapter are touched below.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LoadingDialog.getInstance(FoundDeviceActivity.this).hideDialog();
					String tempName = intent.getStringExtra("device_name");
					if (TextUtils.isEmpty(tempName)) {
						return;
					}
					// Names are filtered case-insensitively; only those containing "ihk" reach the
					// list.
					if (!tempName.toLowerCase(Locale.ROOT).contains("ihk")) {
						return;
					}

					// Appending "" turns a null address or name into the text "null" instead of a
					// null reference. A missing type becomes "-1".
					DeviceInfo deviceInfo = new DeviceInfo(
							intent.getStringExtra("device_address") + "",
							tempName + "",
							intent.getIntExtra("device_type", -1) + "", false);

					if (!isExistDevice(deviceInfo)) {
						deviceInfoList.add(deviceInfo);
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	};

	@Override
	public void initListener() {
		button_left.setOnClickListener(this);
		btn_continue.setOnClickListener(this);
		listView.setOnItemClickListener(new MyOnItemClick());
	}

	@Override
	public void initView() {
		super.initView();
		title_txt.setText(getResources().getString(R.string.device_founded_device));

		listView = (ListView) findViewById(R.id.listView);
		btn_continue = (Button) findViewById(R.id.btn_continue);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_Left:
			this.finish();
			break;
		case R.id.btn_continue:
			if (deviceInfoList.size() == 0) {
				return;
			}
			// tempposition stays -1 until a row is tapped, so Continue does nothing before a
			// choice is made.
			if (tempposition == -1 || tempposition >= deviceInfoList.size()) {
				return;
			}
			
			// 这里开始连接设备
			
			app.getBluethoothCenterManager().scanBLeDevice(false, true);
			DeviceInfo deviceInfo = deviceInfoList.get(tempposition);
			SharedPreferences spf = app.spf;
			SharedPreferences.Editor e = spf.edit();

			e.putString("userPeripheralDevice", deviceInfo.getName());
			e.putString("userPeripheralDeviceMacAddr", deviceInfo.getAddress());
			e.commit();
			app.loginUserInfo.setUserPeripheralDevice(deviceInfo.getName());
			app.loginUserInfo.setUserPeripheralDeviceMacAddr(deviceInfo.getAddress());

			
			// 停止扫描并断开旧连接后，连接新选择的设备
			BluetoothCenterManager.current_san_period = 18001;
			app.getBluethoothCenterManager().getBluetoothLeService().mBluetoothAdapter.stopLeScan(null);
			app.getBluethoothCenterManager().getBluetoothLeService().disconnect();
			app.getBluethoothCenterManager().getBluetoothLeService().close();
			app.getBluethoothCenterManager().getBluetoothLeService().connect(deviceInfo.getAddress());
			// Any open AddDeviceActivity is finished by class-name match, so the user returns past
			// it to the screen that opened it.
			for (int i = 0; i < app.allActivity.size(); i++) {
				Activity ac = app.allActivity.get(i);
				if (ac.getClass().getName().indexOf("AddDeviceActivity") >= 0) {
					ac.finish();
				}
			}
			this.finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Index of the selected row, or -1 when none is selected; set by MyOnItemClick.
	 */
	int tempposition = -1;

	class MyOnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only one row is ever marked chosen: every flag is cleared before the tapped one is
			// set, then the adapter redraws the tick.
			tempposition = position;
			int count = deviceInfoList.size();
			for (int i = 0; i < count; i++) {
				deviceInfoList.get(i).setIs_choice(false);
			}
			deviceInfoList.get(position).setIs_choice(true);

			adapter.notifyDataSetChanged();
		}

	}
}
