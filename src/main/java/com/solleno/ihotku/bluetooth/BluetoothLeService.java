/*
 * Holds one GATT connection. connect opens a new client or reuses the existing one, and the
 * callback tracks the connection state and starts service discovery once connected. Reads,
 * notifications and writes become broadcasts carrying the characteristic's UUID and value. Each
 * write sets mIdle to false and its callback sets it back, so waitIdle lets a caller pace
 * consecutive writes. The adapter, client and state are public fields that BluetoothCenterManager
 * reads directly, and unbinding closes the connection.
 */
package com.solleno.ihotku.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.solleno.ihotku.application.BLEAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bound service holding the GATT connection to the bottle; every GATT event goes out as a
 * broadcast "com.ihotku.bluetooth.le.*".
 */
public class BluetoothLeService extends Service {
	public static final String ACTION_GATT_CONNECTED = "com.ihotku.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.ihotku.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.ihotku.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.ihotku.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String ACTION_DATA_NOTIFY = "com.ihotku.bluetooth.le.ACTION_DATA_NOTIFY";
	public static final String ACTION_DATA_WRITED = "com.ihotku.bluetooth.le.ACTION_DATA_WRITED";
	/**
	 * Extras of the data broadcasts: the characteristic's UUID string, its value as text, and its
	 * raw bytes.
	 */
	public static final String EXTRA_UUID = "com.ihotku.bluetooth.le.EXTRA_UUID";
	public static final String EXTRA_DATA = "com.ihotku.bluetooth.le.EXTRA_DATA";
	public static final String EXTRA_BYTE = "com.ihotku.bluetooth.le.EXTRA_BYTE";

	/**
	 * Values of mConnectionState; BluetoothCenterManager.isConnected tests for STATE_CONNECTED.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothGatt mBluetoothGatt;
	public String mBluetoothDeviceAddress;
	/**
	 * connect sets it to CONNECTING, the callback to CONNECTED or DISCONNECTED, and close resets
	 * it.
	 */
	public int mConnectionState = STATE_DISCONNECTED;
	/** false from a write until its callback came */
	private volatile boolean mIdle = true;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Returned by onBind so that a client in the same process can reach this instance directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Without a BluetoothManager the adapter stays null, and connect then returns false.
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// close releases the GATT client and nulls it, so the next connect opens a new one.
		close();
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only the connected and disconnected states are handled. Other states leave
			// mConnectionState unchanged, and status is not checked.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				// Discovery starts on every connect, and its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends no broadcast, so listeners never turn on notifications for
			// that connection.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(ACTION_DATA_NOTIFY, characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Set before broadcasting and whatever the status, so waitIdle also returns after a
			// failed write.
			mIdle = true;
			broadcastUpdate(ACTION_DATA_WRITED, characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Descriptor writes started by setCharacteristicNotification also hold mIdle false
			// until this point.
			mIdle = true;
		}
	};

	/**
	 * The bottle sends text, so the value goes out as text (EXTRA_DATA) and as it came (EXTRA_BYTE).
	 */
	private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
		byte[] value = characteristic.getValue();
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		// Bytes are decoded with the platform default charset. A null value becomes "" in
		// EXTRA_DATA but stays null in EXTRA_BYTE.
		intent.putExtra(EXTRA_DATA, value == null ? "" : new String(value));
		intent.putExtra(EXTRA_BYTE, value);
		sendBroadcast(intent);
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// For the same address with an existing client, reconnects on that client instead of
		// opening a second one.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			mConnectionState = STATE_CONNECTING;
			return mBluetoothGatt.connect();
		}
		// autoConnect is false, so this makes one direct attempt. The method returns true once the
		// attempt has started, and the outcome arrives in the callback. getRemoteDevice throws
		// IllegalArgumentException for a malformed address.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Only disconnects. The client stays, so connect can reuse it, and the state changes
			// when the callback reports it.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnectionState = STATE_DISCONNECTED;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns an empty list rather than null before a connection exists, so callers can loop
		// without a null check.
		return mBluetoothGatt == null ? new ArrayList<BluetoothGattService>() : mBluetoothGatt.getServices();
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null) {
			return false;
		}
		// Cleared before the write starts, so the callback cannot set it true first.
		mIdle = false;
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		return mBluetoothGatt != null && mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Turns notifications of the characteristic on or off here and, with writeDescriptor, on the
	 * bottle too.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, boolean writeDescriptor) {
		// The characteristic is registered locally first; if that fails, the descriptor is not
		// written.
		if (mBluetoothGatt == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
			return false;
		}
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BLEAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		// Without writeDescriptor, or when the characteristic has no configuration descriptor,
		// only the local side changes and the result is true.
		if (!writeDescriptor || descriptor == null) {
			return true;
		}
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mIdle = false;
		return mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Waits up to timeout ms for the last write's callback; true once it came.
	 */
	public boolean waitIdle(int timeout) {
		// Uses uptime rather than the wall clock, so clock changes do not alter the wait. With a
		// timeout of 1000 the flag is polled every 10 ms, about 100 times.
		long end = SystemClock.uptimeMillis() + timeout;
		while (!mIdle && SystemClock.uptimeMillis() < end) {
			SystemClock.sleep(10);
		}
		// Returns the flag itself, so false means the timeout passed first.
		return mIdle;
	}
}
