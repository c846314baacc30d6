package com.dorsavik.android.suta.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.dorsavik.android.suta.data.Statics;

/**
 * SUOTA steps, each started by the confirmation of the one before (see Callback):
 * 1 notifications of SPOTA_SERV_STATUS on, 2 memory device written, 3 GPIO map written (once the
 * write and the device's "image started" status have both come back), 4 block length written,
 * 5 a block is sent; each block the device confirms gives step 5 again, then the end signal
 * (device checks the image), its confirmation the reboot signal.
 */
public class SuotaManager extends BluetoothManager {
	private static final int MEMORY_TYPE_SPI = 3;
	// Image bank 0: the device writes over the older of its two images
	private static final int IMAGE_BANK = 0;
	// SPI flash pins, each port << 4 | pin: MISO P0_5, MOSI P0_6, CS P0_3, SCK P0_0
	private static final int GPIO_MAP = 0x05 << 24 | 0x06 << 16 | 0x03 << 8 | 0x00;
	private static final int END_SIGNAL = 0xFE000000;
	private static final int REBOOT_SIGNAL = 0xFD000000;

	private int gpioMapPrerequisites = 0;
	private boolean endSignalSent = false;

	public SuotaManager(Context context, String hardware) {
		super(context);
		type = 1;
		memoryType = MEMORY_TYPE_SPI;
	}

	@Override
	protected void processStep(int step) {
		switch (step) {
		case 1:
			BluetoothGattCharacteristic status = getCharacteristic(Statics.SPOTA_SERV_STATUS_UUID);
			BluetoothGattSingleton.getGatt().setCharacteristicNotification(status, true);
			BluetoothGattDescriptor descriptor = status.getDescriptor(Statics.SPOTA_DESCRIPTOR_UUID);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			BluetoothGattSingleton.getGatt().writeDescriptor(descriptor);
			break;
		case 2:
			// 0x10 | memory type: an image, not a patch
			writeValue(Statics.SPOTA_MEM_DEV_UUID, (0x10 | memoryType) << 24 | IMAGE_BANK, BluetoothGattCharacteristic.FORMAT_UINT32);
			break;
		case 3:
			// Later step 3s (the end and reboot signals are memory device writes too) are ignored
			if (++gpioMapPrerequisites == 2) {
				writeValue(Statics.SPOTA_GPIO_MAP_UUID, GPIO_MAP, BluetoothGattCharacteristic.FORMAT_UINT32);
			}
			break;
		case 4:
			writeValue(Statics.SPOTA_PATCH_LEN_UUID, blocks[0].length, BluetoothGattCharacteristic.FORMAT_UINT16);
			break;
		case 5:
			if (endSignalSent) {
				// The device accepted the image: restart it with the new one
				sendProgress(100);
				suppressWriteErrors = true;
				rebootsignalSent = true;
				writeValue(Statics.SPOTA_MEM_DEV_UUID, REBOOT_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32);
				sendComplete();
			} else if (blockIndex >= 0 && blockOffset == blocks[blockIndex].length) {
				// The device confirmed the block
				blockOffset = 0;
				if (++blockIndex == blocks.length) {
					blockIndex = -1;
					endSignalSent = true;
					writeValue(Statics.SPOTA_MEM_DEV_UUID, END_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32);
				} else if (blocks[blockIndex].length < BLOCK_SIZE) {
					// The shorter last block needs its own length first
					writeValue(Statics.SPOTA_PATCH_LEN_UUID, blocks[blockIndex].length, BluetoothGattCharacteristic.FORMAT_UINT16);
				} else {
					sendProgress(100 * blockIndex / blocks.length);
					sendBlock();
				}
			} else if (blockOffset == 0) {
				// The block length is written
				if (blockIndex < 0) {
					blockIndex = 0;
				}
				sendProgress(100 * blockIndex / blocks.length);
				sendBlock();
			}
			break;
		}
	}
}
