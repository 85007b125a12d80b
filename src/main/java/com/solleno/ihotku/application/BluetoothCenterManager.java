/*
 * Singleton between the screens and BluetoothLeService. init stores the application context, and
 * the service must be bound through serviceConnection before scans or GATT calls do anything.
 * Scans broadcast each found device and reconnect when the saved MAC address appears. When the
 * service reports discovered services, gattUpdateReceiver turns on notifications and reads the
 * battery. Reads, writes and notification changes all look up a characteristic by UUID string
 * among the connected device's services, and return false when the service is unbound or the
 * characteristic is absent. writePlanDataToDevice also schedules reminders and saves the plan's
 * size and update time.
 */
package com.solleno.ihotku.application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.solleno.ihotku.bluetooth.BluetoothLeService;
import com.solleno.ihotku.entity.PlanInfo;
import com.solleno.ihotku.util.DateConvertUtil;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 蓝牙中心: scans for bottles, reconnects the saved one, and reads, writes and listens to its
 * characteristics through BluetoothLeService.
 */
public class BluetoothCenterManager {
	/**
	 * Scan broadcasts sent by this class; makeGattUpdateIntentFilter includes them alongside the
	 * service's GATT actions.
	 */
	public static final String ACTION_GATT_DEVICES_DISCOVERING = "com.ihotku.bluetooth.le.ACTION_GATT_DEVICES_DISCOVERING";
	public static final String ACTION_GATT_DEVICES_DISCOVERED = "com.ihotku.bluetooth.le.ACTION_GATT_DEVICES_DISCOVERED";
	public static final String ACTION_GATT_DEVICES_DISTIMEOUT = "com.ihotku.bluetooth.le.ACTION_GATT_DEVICES_DISTIMEOUT";

	/** 扫描时长 (ms) */
	public static int current_san_period = 10000;

	/**
	 * Created on the first getInstance call.
	 */
	private static BluetoothCenterManager instance;
	private Context context;
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private boolean mScanning;
	/**
	 * Stored so that the timeout and the reconnect stop apply the same broadcast choice as the
	 * scan that started them.
	 */
	private boolean mSendScanState;
	/**
	 * Bound to the main looper, so the scan timeout runs on the main thread whatever thread
	 * started the scan.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static BluetoothCenterManager getInstance() {
		if (instance == null) {
			instance = new BluetoothCenterManager();
		}
		return instance;
	}

	public void init(Context ctx) {
		context = ctx.getApplicationContext();
		mScanning = false;
	}

	public void setDeviceAddress(String address) {
		mDeviceAddress = address;
	}

	public BluetoothLeService getBluetoothLeService() {
		return mBluetoothLeService;
	}

	public boolean isScanning() {
		return mScanning;
	}

	public boolean isConnected() {
		// Reads the service's state field, which its GATT callback sets. An unbound service counts
		// as not connected.
		return mBluetoothLeService != null && mBluetoothLeService.mConnectionState == BluetoothLeService.STATE_CONNECTED;
	}

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's LocalBinder, so this works only for a bind
			// within the same process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Once the bottle's services are known, listen to its action data, battery and plan answers,
	 * and read its battery.
	 */
	public final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
				setCharacteristicNotification(BLEAttributes.FFF0, BLEAttributes.FFF1, true, true);
				// Passing null as the service searches every service for FFD3.
				setCharacteristicNotification(null, BLEAttributes.FFD3, true, true);
				setCharacteristicNotification(BLEAttributes.FFE0, BLEAttributes.FFE1, true, true);
				// The battery value arrives later as an ACTION_DATA_AVAILABLE broadcast from the
				// service.
				searchPower();
			}
		}
	};

	/**
	 * Receivers registered with this filter get both the service's connection and data actions and
	 * this class's scan actions.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		filter.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
		filter.addAction(BluetoothLeService.ACTION_DATA_WRITED);
		filter.addAction(ACTION_GATT_DEVICES_DISCOVERING);
		filter.addAction(ACTION_GATT_DEVICES_DISCOVERED);
		filter.addAction(ACTION_GATT_DEVICES_DISTIMEOUT);
		return filter;
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Each scan result is broadcast with its name, address and type before the reconnect
			// check runs.
			Intent intent = new Intent(ACTION_GATT_DEVICES_DISCOVERED);
			intent.putExtra("device_name", device.getName());
			intent.putExtra("device_address", device.getAddress());
			intent.putExtra("device_type", device.getType());
			context.sendBroadcast(intent);
			// 找到已绑定的奶瓶则重新连接
			String saved = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("userPeripheralDeviceMacAddr", "");
			if (device.getAddress().equals(saved) && !isConnected()) {
				// Stops the scan first, keeping the current broadcast choice, then connects; this
				// happens only when the service is not already in the connected state.
				scanBLeDevice(false, mSendScanState);
				mBluetoothLeService.connect(saved);
			}
		}
	};

	private final Runnable mScanTimeout = new Runnable() {
		@Override
		public void run() {
			// Runs current_san_period ms after a start. Stopping first means isScanning is already
			// false when the timeout broadcast arrives.
			scanBLeDevice(false, mSendScanState);
			if (mSendScanState) {
				context.sendBroadcast(new Intent(ACTION_GATT_DEVICES_DISTIMEOUT));
			}
		}
	};

	/**
	 * Starts (enable) or stops a scan of current_san_period ms; with sendScanState the start and
	 * the timeout are broadcast too.
	 */
	public void scanBLeDevice(boolean enable, boolean sendScanState) {
		// With no bound service or no adapter, both starting and stopping do nothing, and
		// mScanning keeps its old value.
		if (mBluetoothLeService == null || mBluetoothLeService.mBluetoothAdapter == null) {
			return;
		}
		BluetoothAdapter adapter = mBluetoothLeService.mBluetoothAdapter;
		// Cancels any pending timeout, so a restart gets a full new period and a stop leaves no
		// timeout behind.
		mHandler.removeCallbacks(mScanTimeout);
		mSendScanState = sendScanState;
		if (enable) {
			// The timeout is posted even if startLeScan returned false, so a failed start still
			// broadcasts DISTIMEOUT when sendScanState is set.
			mScanning = adapter.startLeScan(mLeScanCallback);
			mHandler.postDelayed(mScanTimeout, current_san_period);
			if (sendScanState) {
				context.sendBroadcast(new Intent(ACTION_GATT_DEVICES_DISCOVERING));
			}
		} else {
			mScanning = false;
			adapter.stopLeScan(mLeScanCallback);
		}
	}

	/** The characteristic of the service, or of any service when serviceUuid is null. */
	private BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String charUuid) {
		if (mBluetoothLeService == null) {
			return null;
		}
		for (BluetoothGattService service : mBluetoothLeService.getSupportedGattServices()) {
			// Service UUIDs are compared as the lowercase strings that UUID.toString gives, so the
			// constants must stay lowercase.
			if (serviceUuid == null || service.getUuid().toString().equals(serviceUuid)) {
				// The first match wins. With a null service, the first service in discovery order
				// that holds charUuid is used.
				BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(charUuid));
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	public boolean writeCharacteristic(String serviceUuid, String charUuid, byte[] data) {
		BluetoothGattCharacteristic c = findCharacteristic(serviceUuid, charUuid);
		// Returns false if the characteristic is absent, its value cannot be set, or the service
		// refuses the write. True only means the write was started.
		return c != null && c.setValue(data) && mBluetoothLeService.writeCharacteristic(c);
	}

	public boolean readCharacteristic(String serviceUuid, String charUuid) {
		BluetoothGattCharacteristic c = findCharacteristic(serviceUuid, charUuid);
		return c != null && mBluetoothLeService.readCharacteristic(c);
	}

	public boolean setCharacteristicNotification(String serviceUuid, String charUuid, boolean enabled, boolean writeDescriptor) {
		BluetoothGattCharacteristic c = findCharacteristic(serviceUuid, charUuid);
		return c != null && mBluetoothLeService.setCharacteristicNotification(c, enabled, writeDescriptor);
	}

	/** 读取电量 */
	public void searchPower() {
		readCharacteristic(null, BLEAttributes.FFD3);
	}

	/**
	 * 写入喂养计划: each entry goes to FFE1 as "HH:mm:ss ml flag", and each entry that is on gets a
	 * daily reminder.
	 */
	public void writePlanDataToDevice(ArrayList<PlanInfo> list) {
		CApplication app = CApplication.getInstance();
		app.cancelAlertTime(-1, 0);
		for (int i = 0; i < list.size(); i++) {
			PlanInfo info = list.get(i);
			// For example, an entry with time "07:30:00", 120 ml and flag "1" is sent as the bytes
			// of "07:30:00 120 1" in the platform's default charset.
			String text = info.getTimeHms() + " " + info.getMl() + " " + info.getFlag();
			if (writeCharacteristic(BLEAttributes.FFE0, BLEAttributes.FFE1, text.getBytes())) {
				// A GATT connection takes one write at a time, so this blocks the calling thread
				// for up to 1 s waiting for the write callback. A refused write skips the wait.
				mBluetoothLeService.waitIdle(1000);
			}
			if ("1".equals(info.getFlag())) {
				// The reminder's index is the entry's position in the list, and the reminder is
				// set whether or not the write succeeded.
				app.setAlertTime(DateConvertUtil.convertTampStap(info.getTime()), i, 0);
			}
		}
		app.lastUpdateDrinkPlanTime = System.currentTimeMillis();
		// Saves the entry count and this time; commit writes them synchronously.
		app.spf.edit().putInt("size", list.size()).putLong("lastUpdateDrinkPlanTime", app.lastUpdateDrinkPlanTime).commit();
	}
}
