/*
 * Bound service that manages one BLE GATT connection to the scale. A client binds, calls
 * initialize, and then calls connect with the device address. The GATT callback broadcasts
 * connection changes, starts service discovery once connected, and reports the discovery result.
 * After that, the client looks up services with getService and turns on notifications with
 * setCharacteristicNotification. Each notification value is broadcast as ACTION_DATA_AVAILABLE
 * with its text in EXTRA_DATA, and unbinding closes the GATT handle.
 */
package com.brariza.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brariza.utils.LogUtils;

import java.util.UUID;

/**
 * 蓝牙BLE连接服务,连接体脂秤并把收到的数据广播出去
 */
@SuppressLint({ "NewApi", "MissingPermission" })
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	// These strings are used as Intent actions with sendBroadcast, so receivers must filter on
	// exactly these values.
	public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_SERVICES_FAILURE = "ACTION_GATT_SERVICES_FAILURE";
	public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "EXTRA_DATA";

	/* 通知开关描述符 */
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	// Together with mBluetoothGatt, this remembers the last connection, so connect can reuse the
	// same handle for the same address.
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;

	private final IBinder mBinder = new LocalBinder();

	// These callbacks arrive on a Binder thread, not the main thread, and they only turn events
	// into broadcasts.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			LogUtils.v(TAG, "status = " + status + " newState = " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Discovery starts automatically on every connect, so clients should wait for
				// SERVICES_DISCOVERED or SERVICES_FAILURE before calling getService. Other states,
				// such as connecting, broadcast nothing.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				LogUtils.v(TAG, "onServicesDiscovered status = " + status);
				broadcastUpdate(ACTION_GATT_SERVICES_FAILURE);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Only characteristics whose notifications were enabled through
			// setCharacteristicNotification reach this callback.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
		}
	};

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	/* 数据格式: 原始字符串 + 换行 + 每个字节的十六进制("%02X ") */
	private void broadcastUpdate(final String action, final byte[] data) {
		// The extra holds the raw text, a newline, then each byte in hex followed by a space; for
		// example, bytes 0x31 0x32 give "12", a newline, and "31 32 ".
		final Intent intent = new Intent(action);
		// A null or empty value sends the action without EXTRA_DATA.
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			intent.putExtra(EXTRA_DATA, new String(data) + "\n"
					+ stringBuilder.toString());
		}
		sendBroadcast(intent);
	}

	// This binder works within the same process: clients cast the IBinder from onBind and call
	// getService to reach this instance directly.
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closing on unbind sets mBluetoothGatt to null. The saved address stays, so a client that
		// binds again must call connect, which then creates a new connectGatt.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * 初始化蓝牙适配器
	 * 
	 * @return 成功返回true
	 */
	public boolean initialize() {
		// The manager is fetched once and cached, while the adapter is read again on every call.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LogUtils.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogUtils.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * 连接设备
	 * 
	 * @param address
	 *            设备地址
	 * @return 开始连接返回true
	 */
	public boolean connect(final String address) {
		// connect refuses to start unless initialize has succeeded first.
		if (mBluetoothAdapter == null || address == null) {
			LogUtils.v(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// 同一设备重新连接
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			// Reconnects the existing GATT object instead of creating another one; the result only
			// tells whether the reconnect was started.
			return mBluetoothGatt.connect();
		}
		// getRemoteDevice throws IllegalArgumentException for a malformed address rather than
		// returning null.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			LogUtils.v(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// autoConnect false asks for a direct connection attempt. The outcome arrives later in
		// onConnectionStateChange, so true here only means the attempt began.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		// The address is stored after connectGatt, so a later call for the same address takes the
		// reconnect path above.
		mBluetoothDeviceAddress = address;
		return true;
	}

	/* 关闭连接 */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * 获取设备上的服务
	 * 
	 * @param uuid
	 *            服务UUID
	 */
	public BluetoothGattService getService(String uuid) {
		// Returns null before connect or after close, and services are only filled in after
		// discovery has completed.
		if (mBluetoothGatt == null) {
			return null;
		}
		// UUID.fromString throws IllegalArgumentException if the uuid string is malformed.
		return mBluetoothGatt.getService(UUID.fromString(uuid));
	}

	/* 开启或关闭特征值通知 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogUtils.v(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Enabling notifications locally only routes them to the callback; writing the client
		// configuration descriptor is what tells the device to send them. A characteristic without
		// that descriptor only gets the local change.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			// The descriptor write is asynchronous; Android allows only one GATT operation to be
			// pending at a time.
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}
}
