/*
 * Finds the GATT characteristics that a ProximityManager writes to and stores them in that
 * manager's package-private fields. Each isXxxSupported override looks up a service by UUID, takes
 * one characteristic from it, and reports support by whether the stored field is non-null.
 * initGatt returns an empty queue, so no setup requests run after discovery.
 * onDoDeviceDisconnected nulls all eight fields, so the next connection starts with nothing
 * cached.
 */
package com.dorsavik.android.orbit.multiconnectprofile;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.dorsavik.android.orbit.utility.Constant;

import java.util.Deque;
import java.util.LinkedList;

class ProximityGattCallback extends BleManager<ProximityManagerCallbacks>.BleManagerGattCallback {

	final ProximityManager proximityManager;
	ProximityGattCallback(ProximityManager proximityManager) {
		// BleManagerGattCallback is an inner class of BleManager, so the qualified super call
		// makes the given manager its enclosing instance; it must run before the field is
		// assigned.
		proximityManager.super();
		this.proximityManager = proximityManager;
	}

	@Override
	protected Deque<BleManager.Request> initGatt(final BluetoothGatt gatt) {
		final LinkedList<BleManager.Request> requests = new LinkedList<>();
		return requests;
	}

	@Override
	protected boolean isAlarmDelayServiceSupported(final BluetoothGatt gatt) {
		final BluetoothGattService alarmService = gatt.getService(Constant.ALARMDELAY_SERVICE_UUID);
		if (alarmService != null) {
			// When the service is absent the field is left as it was, so the result reflects
			// whatever value the field already holds.
			proximityManager.alarmDelayCharacteristic = alarmService.getCharacteristic(Constant.ALARMDELAY_CHARACTERISTIC_UUID);
		}
		return proximityManager.alarmDelayCharacteristic != null;
	}

	@Override
	protected boolean isDialogCardFlashIDSupported(BluetoothGatt gatt) {
		final BluetoothGattService flashIDService = gatt.getService(Constant.DIALOG_VERSION_SERVICE_UUID);
		if (flashIDService != null) {
			// The flash ID and the software version come from the same DIALOG_VERSION_SERVICE_UUID
			// service, through two different characteristics.
			proximityManager.dialogFlashIdCharacteristic = flashIDService.getCharacteristic(Constant.MODEL_NUMBER_CHARACTERISTIC_UUID);
		}
		return proximityManager.dialogFlashIdCharacteristic != null;
	}

	@Override
	protected boolean isDialogVersionIDServiceSupported(BluetoothGatt gatt) {
		final BluetoothGattService versionService = gatt.getService(Constant.DIALOG_VERSION_SERVICE_UUID);
		if (versionService != null) {
			proximityManager.dialogSoftwareVersionCharacteristic = versionService.getCharacteristic(Constant.DIALOG_SOFTWAREVERSION_CHARACTERISTIC_UUID);
		}
		return proximityManager.dialogSoftwareVersionCharacteristic != null;
	}

	@Override
	protected boolean isHardwareVersionIDServiceSupported(final BluetoothGatt gatt) {
		final BluetoothGattService hversionService = gatt.getService(Constant.HARDWARE_VERSION_SERVICE_UUID);
		if (hversionService != null) {
			proximityManager.hardwareVersionCharacteristic = hversionService.getCharacteristic(Constant.HARDWARE_VERSION_CHARACTERISTIC_UUID);
		}
		return proximityManager.hardwareVersionCharacteristic != null;
	}

	@Override
	protected boolean isProductIDServiceSupported(final BluetoothGatt gatt){
		final BluetoothGattService productService = gatt.getService(Constant.PRODUCT_TYPE_SERVICE_UUID);
		if (productService != null) {
			proximityManager.productCharacteristic = productService.getCharacteristic(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID);
		} else {
			// If the product type service is missing, the ORBIT service is tried next, so
			// productCharacteristic may come from either service.
			final BluetoothGattService orbitService = gatt.getService(Constant.ORBIT_SERVICE_UUID);
			if (orbitService != null){
				proximityManager.productCharacteristic = orbitService.getCharacteristic(Constant.ORBIT_CHARACTERISTIC_UUID);
			}
		}
		return proximityManager.productCharacteristic != null;
	}

	@Override
	protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
		final BluetoothGattService  immediateAlertService = gatt.getService(Constant.IMMEDIATE_ALERT_SERVICE_UUID);
		if (immediateAlertService != null) {
			proximityManager.immediateCharacteristic = immediateAlertService.getCharacteristic(Constant.ALERT_LEVEL_CHARACTERISTIC_UUID);
		}
		return proximityManager.immediateCharacteristic != null;
	}

	@Override
	protected boolean isRxServiceSupported(BluetoothGatt gatt) {
		final BluetoothGattService rxService = gatt.getService(Constant.RX_SERVICE_UUID);
		if (rxService != null) {
			proximityManager.rxCharacteristic = rxService.getCharacteristic(Constant.RX_CHAR_UUID);
		}
		return proximityManager.rxCharacteristic != null;
	}

	@Override
	protected boolean isVersionIDServiceSupported(final BluetoothGatt gatt) {

		final BluetoothGattService  versionService = gatt.getService(Constant.VERSION_SERVICE_UUID);
		if (versionService != null) {
			proximityManager.versionCharacteristic = versionService.getCharacteristic(Constant.VERSION_CHARACTERISTIC_UUID);
		}
		return proximityManager.versionCharacteristic != null;
	}

	@Override
	protected void onDoDeviceDisconnected() {
		// Clearing these makes the manager's null checks fail after a disconnect, so writes return
		// false until services are found again.
		proximityManager.immediateCharacteristic = null;
		proximityManager.alarmDelayCharacteristic = null;
		proximityManager.productCharacteristic = null;
		proximityManager.versionCharacteristic = null;
		proximityManager.rxCharacteristic = null;
		proximityManager.dialogSoftwareVersionCharacteristic = null;
		proximityManager.dialogFlashIdCharacteristic = null;
		proximityManager.hardwareVersionCharacteristic = null;
	}
}
