/*
 * Plays the bottle's side of Bluetooth LE for tests through Robolectric's shadows. The constructor
 * turns on LE support and the adapter; then advertise feeds the app's running scan, connect or
 * accept brings up the newest GATT connection with all services and notifications in place, send
 * pushes characteristic values and lastWritten shows what the app wrote. Each step ends with idle
 * so callbacks the app posts to the paused main looper have run before the test checks anything.
 */
package com.solleno.ihotku;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.solleno.ihotku.application.BLEAttributes;
import com.solleno.ihotku.application.CApplication;

import java.util.List;
import java.util.UUID;

/**
 * The bottle, played through Robolectric's Bluetooth shadows: it advertises, accepts the app's
 * connection, serves its services and sends notifications.
 */
public final class Bottle {
	public final BluetoothAdapter adapter;
	public final BluetoothDevice device;
	public final BluetoothGattCharacteristic fff1 = characteristic(BLEAttributes.FFF1);
	public final BluetoothGattCharacteristic fff3 = characteristic(BLEAttributes.FFF3);
	public final BluetoothGattCharacteristic ffe1 = characteristic(BLEAttributes.FFE1);
	public final BluetoothGattCharacteristic ffe3 = characteristic(BLEAttributes.FFE3);
	public final BluetoothGattCharacteristic ffd3 = characteristic(BLEAttributes.FFD3);
	public final BluetoothGattCharacteristic ffc1 = characteristic(BLEAttributes.FFC1_OAD_IMAGE_NOTIFY_UUID);
	public final BluetoothGattCharacteristic ffc2 = characteristic(BLEAttributes.FFC2_OAD_IMAGE_BLOCK_REQUEST_UUID);
	/**
	 * Four primary services in fixed order; the FFD0 one carries only FFD3, and accept registers
	 * all four on the connection.
	 */
	private final BluetoothGattService[] services = { service("0000fff0-0000-1000-8000-00805f9b34fb", fff1, fff3),
			service("0000ffe0-0000-1000-8000-00805f9b34fb", ffe1, ffe3), service("0000ffd0-0000-1000-8000-00805f9b34fb", ffd3),
			service(BLEAttributes.FFC0_OAD_SERVICE_UUID, ffc1, ffc2) };

	/** A bottle in reach of a phone with Bluetooth LE switched on. */
	public Bottle(String address, String name) {
		CApplication app = CApplication.getInstance();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
	}

	private static BluetoothGattCharacteristic characteristic(String uuid) {
		// Every characteristic allows read, write and notify, so each one can serve any of these
		// operations.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		// Each characteristic gets the client configuration descriptor, so a client that enables
		// notifications finds one to write to.
		c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BLEAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... cs) {
		BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic c : cs) {
			s.addCharacteristic(c);
		}
		return s;
	}

	/** The app's running scan sees the bottle. */
	public void advertise() {
		// The shadow fails unless exactly one LE scan is running; the signal strength of -40 and
		// the empty advert bytes are fixed values.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
		idle();
	}

	public BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// Each connection attempt adds a GATT to the shadow's list, so the last one is the newest;
		// before any attempt this is null, and the methods below need a connection first.
		return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
	}

	/** Accepts the app's last connection attempt: connected, services found, notifications allowed. */
	public void accept() {
		BluetoothGatt gatt = gatt();
		// Services and notification permission must be in place before notifyConnection, so a
		// service discovery started on connect already finds them.
		for (BluetoothGattService s : services) {
			shadowOf(gatt).addDiscoverableService(s);
			for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
				shadowOf(gatt).allowCharacteristicNotification(c);
			}
		}
		shadowOf(gatt).notifyConnection(device.getAddress());
		idle();
	}

	/** The app connects the bottle, as FoundDeviceActivity does, and the bottle accepts. */
	public void connect() {
		// Connecting through the app's own service makes its GATT callback the one the shadow
		// notifies afterwards.
		CApplication.getInstance().getBluethoothCenterManager().getBluetoothLeService().connect(device.getAddress());
		accept();
	}

	public void dropConnection() {
		// gatt() must not be null here, so call this only after a connection.
		shadowOf(gatt()).notifyDisconnection(device.getAddress());
		idle();
	}

	/** The bottle notifies a new value as text. */
	public void send(BluetoothGattCharacteristic c, byte[] value) {
		// The value must be set first because the changed-characteristic callback reads the
		// characteristic's current value.
		c.setValue(value);
		// The app's callback runs directly on the test thread; idle then runs anything it posted.
		shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), c);
		idle();
	}

	public byte[] lastWritten() {
		// Bytes of the app's most recent characteristic write on the newest connection.
		return shadowOf(gatt()).getLatestWrittenBytes();
	}

	public static void idle() {
		// Runs every task already due on the paused main looper; tasks posted with a delay stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
