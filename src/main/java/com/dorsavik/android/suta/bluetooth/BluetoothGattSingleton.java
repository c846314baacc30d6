package com.dorsavik.android.suta.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Holds the one GATT connection of the SUOTA update, opened by DeviceConnectTask, and the
 * SPOTA_MEM_INFO characteristic found on it.
 */
public class BluetoothGattSingleton {
	private static BluetoothGatt gatt = null;
	private static BluetoothGattCharacteristic spotaMemInfoCharacteristic = null;

	public static BluetoothGatt getGatt() {
		return gatt;
	}

	public static void setGatt(BluetoothGatt newGatt) {
		gatt = newGatt;
	}

	/**
	 * Disconnects and closes the connection; nothing is reported for it afterwards.
	 */
	public static void releaseGatt() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		gatt = null;
		spotaMemInfoCharacteristic = null;
	}

	public static void setSpotaMemInfoCharacteristic(BluetoothGattCharacteristic characteristic) {
		spotaMemInfoCharacteristic = characteristic;
	}
}
