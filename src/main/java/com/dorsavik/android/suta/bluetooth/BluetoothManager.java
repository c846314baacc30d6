package com.dorsavik.android.suta.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.ForceDialogOTAActivity;
import com.dorsavik.android.orbit.activity_net.NetMainActivity;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.suta.data.Statics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;

/**
 * Base of the update manager. The update screen hands it every "BluetoothGattUpdate" broadcast of
 * Callback through processStep: errors, Device Information values, and the numbered steps, which
 * the subclass carries out. It holds the image from assets/dialog_img, split into blocks of
 * BLOCK_SIZE bytes sent in chunks of CHUNK_SIZE, and reports "ProgressUpdate" ("progess" 0..100),
 * "ProgressComplete" and "ProgressError" ("title", "msg", "device") as local broadcasts.
 */
public abstract class BluetoothManager {
	// One PATCH_DATA write fits the default ATT MTU of 23 bytes
	static final int CHUNK_SIZE = 20;
	static final int BLOCK_SIZE = 240;

	/** 1 = SUOTA: Callback maps the status "completed" (2) and the PATCH_LEN write to step 5. */
	public int type;
	/** 2 = I2C, 3 = SPI; the written memory device is then confirmed as step 3 (GPIO map next). */
	public int memoryType;
	/** Block being sent; -1 before the first and after the last, which stops Callback's chain. */
	public int blockIndex = -1;
	/** Set once write failures no longer matter: the device restarts after the reboot signal. */
	public boolean suppressWriteErrors = false;
	/** Characteristics to read one after another, filled by the screen's initMainScreen. */
	public Queue<BluetoothGattCharacteristic> characteristicsQueue = new ArrayDeque<BluetoothGattCharacteristic>();

	protected Context context;
	protected byte[][] blocks;
	// Bytes of the current block written so far
	protected int blockOffset = 0;
	protected boolean rebootsignalSent = false;
	private BluetoothDevice device;
	private boolean refreshPending = false;

	public BluetoothManager(Context context) {
		this.context = context;
	}

	/**
	 * Clears Android's cached services of the connection (hidden BluetoothGatt.refresh()), so the
	 * next discovery reads them from the device. Returns false when that is not possible.
	 */
	public static boolean refresh(BluetoothGatt gatt) {
		try {
			Method refresh = gatt.getClass().getMethod("refresh");
			return (Boolean) refresh.invoke(gatt);
		} catch (Exception e) {
			return false;
		}
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public boolean isRefreshPending() {
		return refreshPending;
	}

	public void setRefreshPending(boolean refreshPending) {
		this.refreshPending = refreshPending;
	}

	public boolean isRebootsignalSent() {
		return rebootsignalSent;
	}

	/**
	 * Loads the image assets/dialog_img/fileName and appends the SUOTA checksum byte (all bytes
	 * XORed). The hardware and firmware version need no settings of their own.
	 */
	public void initParameterSettings(String fileName, String hardware, int firmwareVersion) {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		try (InputStream in = context.getAssets().open(MyApplication.dialog_image_path + "/" + fileName)) {
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) > 0; ) {
				image.write(buffer, 0, count);
			}
		} catch (IOException e) {
			// With no image, also after a read that failed midway, the device rejects the update
			// and reports it as an error
			e.printStackTrace();
			image.reset();
		}
		byte[] data = Arrays.copyOf(image.toByteArray(), image.size() + 1);
		for (int i = 0; i < image.size(); i++) {
			data[image.size()] ^= data[i];
		}
		blocks = new byte[(data.length + BLOCK_SIZE - 1) / BLOCK_SIZE][];
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = Arrays.copyOfRange(data, i * BLOCK_SIZE, Math.min(data.length, (i + 1) * BLOCK_SIZE));
		}
	}

	public void processStep(Intent intent) {
		int step = intent.getIntExtra("step", -1);
		int error = intent.getIntExtra("error", -1);
		if (error >= 0) {
			onError(error);
		} else if (intent.hasExtra("characteristic")) {
			MyApplication application = MyApplication.getInstance();
			String value = intent.getStringExtra("value");
			switch (intent.getIntExtra("characteristic", -1)) {
			case 0:
				application.infoManufacturer = value;
				break;
			case 1:
				application.infoModelNumber = value;
				break;
			case 2:
				application.infoFirmwareVersion = value;
				break;
			case 3:
				application.infoSoftwareRevision = value;
				break;
			}
			readNextCharacteristic();
		} else if (step == 0) {
			// The SUOTA service is there: the screen checks the connection and starts step 1
			if (context instanceof NetMainActivity) {
				((NetMainActivity) context).initMainScreen();
			} else if (context instanceof ForceDialogOTAActivity) {
				((ForceDialogOTAActivity) context).initMainScreen();
			}
		} else if (step > 0) {
			processStep(step);
		}
	}

	protected abstract void processStep(int step);

	public void readNextCharacteristic() {
		BluetoothGattCharacteristic characteristic = characteristicsQueue.poll();
		if (characteristic != null) {
			BluetoothGattSingleton.getGatt().readCharacteristic(characteristic);
		}
	}

	/**
	 * Writes the next chunk of the current block. Callback calls it again after each written
	 * chunk; once the whole block is out it does nothing until the device confirms the block.
	 */
	public void sendBlock() {
		byte[] block = blocks[blockIndex];
		if (blockOffset < block.length) {
			int end = Math.min(blockOffset + CHUNK_SIZE, block.length);
			BluetoothGattCharacteristic characteristic = getCharacteristic(Statics.SPOTA_PATCH_DATA_UUID);
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			characteristic.setValue(Arrays.copyOfRange(block, blockOffset, end));
			blockOffset = end;
			BluetoothGattSingleton.getGatt().writeCharacteristic(characteristic);
		}
	}

	protected BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		return BluetoothGattSingleton.getGatt().getService(Statics.SPOTA_SERVICE_UUID).getCharacteristic(uuid);
	}

	/** Writes an unsigned little-endian value (format FORMAT_UINT16 or FORMAT_UINT32). */
	protected void writeValue(UUID uuid, int value, int format) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
		characteristic.setValue(value, format, 0);
		BluetoothGattSingleton.getGatt().writeCharacteristic(characteristic);
	}

	protected void sendProgress(int progress) {
		Intent intent = new Intent("ProgressUpdate");
		intent.putExtra("progess", progress);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	protected void sendComplete() {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ProgressComplete"));
	}

	/**
	 * Stops sending and reports the error: 65535 a failed GATT operation, 65534 no usable SUOTA
	 * service, any other value the status the device sent.
	 */
	protected void onError(int error) {
		blockIndex = -1;
		int message = error == 65535 ? R.string.suota_error_gatt
				: error == 65534 ? R.string.suota_error_service : R.string.suota_error_status;
		Intent intent = new Intent("ProgressError");
		intent.putExtra("title", context.getString(R.string.suota_error_title));
		intent.putExtra("msg", context.getString(message, error));
		intent.putExtra("device", device.getAddress());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
