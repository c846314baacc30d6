/*
 * Turns Bluetooth GATT callbacks from a firmware-update link into local broadcasts. Each callback
 * checks the characteristic UUID and status, then picks a step number, an error code or a read
 * value, and sends it through LocalBroadcastManager. Most broadcasts use the action
 * "BluetoothGattUpdate"; connection changes use "ConnectionState". Several choices read the
 * bluetoothManager of whichever ForceDialogOTAActivity or NetMainActivity instance is live, so
 * their type, memoryType, blockIndex and suppressWriteErrors fields steer the sequence. Service
 * discovery rewrites the shared Statics UUID fields to the old or new service set, and the other
 * callbacks match characteristics against those fields.
 */
package com.dorsavik.android.suta.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.activity_net.ForceDialogOTAActivity;
import com.dorsavik.android.orbit.activity_net.NetMainActivity;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.suta.async.DeviceConnectTask;
import com.dorsavik.android.suta.data.Statics;

public class Callback extends BluetoothGattCallback {
	public static String TAG = "SuotaCallback";
	/**
	 * new Handler() binds to the looper of the thread that builds this Callback; here it is only
	 * cleared on disconnect.
	 */
	private Handler handler = new Handler();
	/**
	 * Its context is used for every broadcast, so it must be set before any callback fires.
	 */
	DeviceConnectTask connectTask;
	/**
	 * Counts refresh-and-rediscover rounds in onServicesDiscovered; nothing here resets it.
	 */
	private int discoveryRetries;
	/**
	 * Becomes true once BluetoothManager.refresh succeeds, which ends the rediscovery rounds.
	 */
	private boolean refreshed;
	public Callback(DeviceConnectTask connectTask) {
		super();
		this.connectTask = connectTask;
	}
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		// The first byte is read as unsigned 8-bit, so status is 0..255.
		int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		int step = -1;
		int error = -1;
		int memDevValue = -1;

		// SPOTA_SERV_STATUS notification: known values map to a step or a mem dev value, the rest are errors
		switch (status) {
		case 16:
			step = 3;
			break;
		case 2:
			// If a ForceDialogOTAActivity instance exists, its manager type decides; otherwise
			// NetMainActivity's does, or false when that is null too. Type 1 gives step 5,
			// anything else step 8; with no instance, status 2 gives step 8.
			if(ForceDialogOTAActivity.getInstance() != null?ForceDialogOTAActivity.getInstance().bluetoothManager.type == 1:NetMainActivity.getInstance() != null && NetMainActivity.getInstance().bluetoothManager.type == 1) {
				step = 5;
			} else {
				step = 8;
			}
			break;
		case 3:
		case 1:
			memDevValue = status;
			break;
		// Any other value, 0 included, is reported as an error code.
		default:
			error = status;
		}

		// With status in 0..255 one of the three is always set, so every notification is
		// broadcast; the two unset extras carry -1, e.g. status 16 sends step 3, error -1,
		// memDevValue -1.
		if (step >= 0 || error >= 0 || memDevValue >= 0) {
			Intent intent = new Intent();
			intent.setAction("BluetoothGattUpdate");
			intent.putExtra("step", step);
			intent.putExtra("error", error);
			intent.putExtra("memDevValue", memDevValue);
			LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		boolean isinfo = false;
		int notifyStep = -1;
		int characteristicType = -1;

		// characteristicType 0..3 marks the device info strings. Nothing is broadcast when the
		// read fails.
		if (characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
			characteristicType = 0;
			isinfo = true;
		} else if (characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
			characteristicType = 1;
			isinfo = true;
		} else if (characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
			characteristicType = 2;
			isinfo = true;
		} else if (characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
			characteristicType = 3;
			isinfo = true;
		} else if (characteristic.getUuid().equals(Statics.SPOTA_MEM_INFO_UUID)) {
			notifyStep = 5;
			isinfo = true;
		}
		if (isinfo && status == BluetoothGatt.GATT_SUCCESS) {
			Intent intent = new Intent();
			intent.setAction("BluetoothGattUpdate");
			if (characteristicType >= 0) {
				intent.putExtra("characteristic", characteristicType);
				// The raw bytes are decoded with the platform default charset.
				intent.putExtra("value", new String(characteristic.getValue()));
			} else {
				intent.putExtra("step", notifyStep);
				// Read as an unsigned 32-bit little-endian value at offset 0 and sent as the
				// "value" extra next to step 5.
				Integer mem_info = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
				intent.putExtra("value", mem_info);
			}

			LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
		}

		super.onCharacteristicRead(gatt, characteristic, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		int step = -1;
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Writes to these two characteristics leave step at -1, so nothing is broadcast.
			if (characteristic.getUuid().equals(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID)
					|| characteristic.getUuid().equals(Constant.ORBIT_CHARACTERISTIC_UUID)) {
				// nothing to report for these writes
			} else if (characteristic.getUuid().equals(Statics.SPOTA_MEM_DEV_UUID)) {
				// Defaults to 0, which yields no step; ForceDialogOTAActivity is checked second,
				// so its value wins when both exist.
				int memoryType = 0;
				if(NetMainActivity.getInstance() != null) {
					memoryType = NetMainActivity.getInstance().bluetoothManager.memoryType;
				}
				if(ForceDialogOTAActivity.getInstance() != null) {
					memoryType = ForceDialogOTAActivity.getInstance().bluetoothManager.memoryType;
				}
				// Only memory types 2 and 3 advance to step 3 after the mem dev write.
				if (memoryType == 2 || memoryType == 3) {
					step = 3;
				}
			} else if (characteristic.getUuid().equals(Statics.SPOTA_GPIO_MAP_UUID)) {
				step = 4;
			} else if (characteristic.getUuid().equals(Statics.SPOTA_PATCH_LEN_UUID)) {
				// Same precedence as above: the ForceDialogOTAActivity check runs last and
				// overrides. Type 1 gives step 5, else 7; with neither instance step stays -1.
				if(NetMainActivity.getInstance() != null) {
					if(NetMainActivity.getInstance().bluetoothManager.type == 1) {
						step = 5;
					} else {
						step = 7;
					}
				}
				if(ForceDialogOTAActivity.getInstance() != null) {
					if(ForceDialogOTAActivity.getInstance().bluetoothManager.type == 1) {
						step = 5;
					} else {
						step = 7;
					}
				}
			} else if (characteristic.getUuid().equals(Statics.SPOTA_PATCH_DATA_UUID)) {
				// Each successful data write sends the next block, which chains the transfer;
				// blockIndex -1 stops the chain.
				if(ForceDialogOTAActivity.getInstance() != null && ForceDialogOTAActivity.getInstance().bluetoothManager.blockIndex != -1) {
					ForceDialogOTAActivity.getInstance().bluetoothManager.sendBlock();
				} else if(NetMainActivity.getInstance() != null && NetMainActivity.getInstance().bluetoothManager.blockIndex != -1){
					NetMainActivity.getInstance().bluetoothManager.sendBlock();
				}
			}
			// Only steps 3, 4, 5 and 7 reach here; -1 means no broadcast.
			if (step > 0) {
				Intent intent = new Intent();
				intent.setAction("BluetoothGattUpdate");
				intent.putExtra("step", step);
				LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
			}
		} else {
			// When ForceDialogOTAActivity exists, only its flag counts. Otherwise the error goes
			// out unless NetMainActivity exists and suppresses it, so with neither instance 65535
			// is broadcast.
			if(ForceDialogOTAActivity.getInstance()!=null) {
				if (!ForceDialogOTAActivity.getInstance().bluetoothManager.suppressWriteErrors) {
					Intent intent = new Intent();
					intent.setAction("BluetoothGattUpdate");
					intent.putExtra("error", 65535);
					LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
				}
			}else{
				if (NetMainActivity.getInstance() == null || !NetMainActivity.getInstance().bluetoothManager.suppressWriteErrors) {
					Intent intent = new Intent();
					intent.setAction("BluetoothGattUpdate");
					intent.putExtra("error", 65535);
					LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
				}
			}
		}

		super.onCharacteristicWrite(gatt, characteristic, status);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			// The result arrives in onServicesDiscovered.
			gatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// Drops every pending post on the handler so nothing queued runs after the link is
			// gone.
			handler.removeCallbacksAndMessages(null);
		}
		// Every state change is broadcast with the new state, connected and disconnected included.
		Intent intent = new Intent();
		intent.setAction("ConnectionState");
		intent.putExtra("state", newState);
		LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Only the status characteristic's descriptor advances to step 2; other successful
			// descriptor writes stay silent.
			if (descriptor.getCharacteristic().getUuid().equals(Statics.SPOTA_SERV_STATUS_UUID)) {
				Intent intent = new Intent();
				intent.setAction("BluetoothGattUpdate");
				intent.putExtra("step", 2);
				LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
			}
		} else {
			// Any failed descriptor write reports 65535.
			Intent intent = new Intent();
			intent.setAction("BluetoothGattUpdate");
			intent.putExtra("error", 65535);
			LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothGattService service;

		// A failed discovery reports 65535 and skips the refresh rounds.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Intent intent = new Intent();
			intent.setAction("BluetoothGattUpdate");
			intent.putExtra("error", 65535);
			LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
			return;
		} else {
			// refresh the GATT cache and discover again, at most 10 times
			if (!refreshed && ++discoveryRetries <= 10) {
				refreshed = BluetoothManager.refresh(gatt);
				gatt.discoverServices();
				return;
			}
		}

		// The old service is checked first, so a device exposing both is handled as old.
		service = gatt.getService(Statics.SPOTA_SERVICE_UUID_OLD);
		if (service != null) {
			// These static fields are global, so the UUID matches in every other callback follow
			// this choice.
			Statics.SPOTA_SERVICE_UUID = Statics.SPOTA_SERVICE_UUID_OLD;
			Statics.SPOTA_MEM_DEV_UUID = Statics.SPOTA_MEM_DEV_UUID_OLD;
			Statics.SPOTA_GPIO_MAP_UUID = Statics.SPOTA_GPIO_MAP_UUID_OLD;
			Statics.SPOTA_MEM_INFO_UUID = Statics.SPOTA_MEM_INFO_UUID_OLD;
			Statics.SPOTA_PATCH_LEN_UUID = Statics.SPOTA_PATCH_LEN_UUID_OLD;
			Statics.SPOTA_PATCH_DATA_UUID = Statics.SPOTA_PATCH_DATA_UUID_OLD;
			Statics.SPOTA_SERV_STATUS_UUID = Statics.SPOTA_SERV_STATUS_UUID_OLD;
			// All six characteristics, plus the descriptor on the status characteristic, must
			// exist; any gap reports 65534.
			if (service.getCharacteristic(Statics.SPOTA_MEM_DEV_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_GPIO_MAP_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_MEM_INFO_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_PATCH_LEN_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_PATCH_DATA_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_SERV_STATUS_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_SERV_STATUS_UUID)
							.getDescriptor(Statics.SPOTA_DESCRIPTOR_UUID) != null) {
				Intent intent = new Intent();
				intent.setAction("BluetoothGattUpdate");
				// Step 0 tells receivers the service is usable.
				intent.putExtra("step", 0);
				LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
			} else {
				Intent intent = new Intent();
				intent.setAction("BluetoothGattUpdate");
				intent.putExtra("error", 65534);
				LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
			}
			// Returning here stops the new-service check from overwriting the old UUID set.
			return;
		}

		service = gatt.getService(Statics.SPOTA_SERVICE_UUID_NEW);
		if (service != null) {
			// Same rewrite as above with the new UUID set.
			Statics.SPOTA_SERVICE_UUID = Statics.SPOTA_SERVICE_UUID_NEW;
			Statics.SPOTA_MEM_DEV_UUID = Statics.SPOTA_MEM_DEV_UUID_NEW;
			Statics.SPOTA_GPIO_MAP_UUID = Statics.SPOTA_GPIO_MAP_UUID_NEW;
			Statics.SPOTA_MEM_INFO_UUID = Statics.SPOTA_MEM_INFO_UUID_NEW;
			Statics.SPOTA_PATCH_LEN_UUID = Statics.SPOTA_PATCH_LEN_UUID_NEW;
			Statics.SPOTA_PATCH_DATA_UUID = Statics.SPOTA_PATCH_DATA_UUID_NEW;
			Statics.SPOTA_SERV_STATUS_UUID = Statics.SPOTA_SERV_STATUS_UUID_NEW;

			if (service.getCharacteristic(Statics.SPOTA_MEM_DEV_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_GPIO_MAP_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_MEM_INFO_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_PATCH_LEN_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_PATCH_DATA_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_SERV_STATUS_UUID) != null
					&& service.getCharacteristic(Statics.SPOTA_SERV_STATUS_UUID)
							.getDescriptor(Statics.SPOTA_DESCRIPTOR_UUID) != null) {
				Intent intent = new Intent();
				intent.setAction("BluetoothGattUpdate");
				intent.putExtra("step", 0);
				LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
			} else {
				Intent intent = new Intent();
				intent.setAction("BluetoothGattUpdate");
				intent.putExtra("error", 65534);
				LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
			}
		} else {
			// Neither service present also reports 65534.
			Intent intent = new Intent();
			intent.setAction("BluetoothGattUpdate");
			intent.putExtra("error", 65534);
			LocalBroadcastManager.getInstance(connectTask.context).sendBroadcast(intent);
		}
	}

}
