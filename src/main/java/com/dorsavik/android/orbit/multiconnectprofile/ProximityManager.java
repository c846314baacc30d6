/*
 * Drives one Bluetooth LE device through the BleManager base, using characteristics that
 * ProximityGattCallback finds and fills in. Writes depend on profileName: under "NORDIC" single
 * unsigned bytes go to the immediate alert, alarm delay or product characteristics, while MCU
 * commands fill fields of static byte arrays in Constant, add a checksum and go to
 * rxCharacteristic. Because profileName starts empty, the profile-specific methods do nothing
 * until setProfileName is called. The command arrays are shared static data changed in place, so
 * each send leaves its bytes set for the next one.
 */
package com.dorsavik.android.orbit.multiconnectprofile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dorsavik.android.orbit.utility.Constant;

public class ProximityManager extends BleManager<ProximityManagerCallbacks> {
	private final String logTag = "ProximityManager";
	private boolean autoConnect;

	private BluetoothDevice device;
	private String profileName;
	private String productType;
	private String hardware;

	/**
	 * These fields stay package-private so ProximityGattCallback can set them during discovery and
	 * clear them on disconnect.
	 */
	BluetoothGattCharacteristic immediateCharacteristic, alarmDelayCharacteristic, productCharacteristic;
	BluetoothGattCharacteristic versionCharacteristic = null;
	BluetoothGattCharacteristic hardwareVersionCharacteristic = null;
	BluetoothGattCharacteristic rxCharacteristic;
	BluetoothGattCharacteristic dialogSoftwareVersionCharacteristic;
	BluetoothGattCharacteristic dialogFlashIdCharacteristic;

	public ProximityManager(Context context, boolean autoConnect, BluetoothDevice device, String productType, String hardware) {
		super(context);
		this.autoConnect = autoConnect;
		this.device = device;
		this.profileName = "";
		this.productType = productType;
		this.hardware = hardware;
	}

	/**
	 * The initializer runs after super(context) and before the rest of the constructor body,
	 * passing this manager to its own callback.
	 */
	private final BleManagerGattCallback gattCallback = new ProximityGattCallback(this);

	@Override
	public BluetoothDevice getDevice() {
		return device;
	}

	@Override
	public BluetoothGattCharacteristic getDialogCardFlashIdChara() {
		return dialogFlashIdCharacteristic;
	}

	@Override
	public BluetoothGattCharacteristic getDialogSoftwareVersionChara() {
		return dialogSoftwareVersionCharacteristic;
	}

	@Override
	protected BleManagerGattCallback getGattCallback() {
		return gattCallback;
	}

	@Override
	public BluetoothGattCharacteristic getHardwareVersionChara() {
		return hardwareVersionCharacteristic;
	}

	@Override
	public BluetoothGattCharacteristic getImmediateChara() {
		return immediateCharacteristic;
	}

	@Override
	public BluetoothGattCharacteristic getProductChara() {
		return productCharacteristic;
	}

	@Override
	public String getProductType() {
		return productType;
	}

	@Override
	public String getProfileName() {
		return profileName;
	}

	@Override
	public BluetoothGattCharacteristic getVersionChara() {
		return versionCharacteristic;
	}

	@Override
	public boolean readRSSI() {
		return readRSSIGATT();
	}

	@Override
	public boolean setNordicAlarmDelay5s(final int value) {
		if (!isConnected())
			return false;
		if (alarmDelayCharacteristic != null) {
			alarmDelayCharacteristic.setWriteType(alarmDelayCharacteristic.getWriteType());
			// The value is offset by 5 and written as one unsigned byte; for example, 3 is written
			// as 8.
			alarmDelayCharacteristic.setValue(value+5, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			return writeCharacteristic(alarmDelayCharacteristic);
		}

		return false;
	}

	@Override
	public boolean setNordicRingtone(final int value) {
		if (!isConnected())
			return false;
		// Only ringtones 5, 6 and 7 map to 128, 129 and 130; any other value keeps the default of
		// 128.
		int nordicVol = 128;
		boolean isSuccess = false;
		if("NORDIC".equals(profileName)){
			switch (value){
				case 0x05:
					nordicVol = 128;
					break;
				case 0x06:
					nordicVol = 129;
					break;
				case 0x07:
					nordicVol = 130;
					break;
			}
			if (productCharacteristic != null) {
				productCharacteristic.setWriteType(productCharacteristic.getWriteType());
				productCharacteristic.setValue(nordicVol, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				isSuccess = writeCharacteristic(productCharacteristic);
			}
		}

		return isSuccess;
	}

	@Override
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	@Override
	public boolean shouldAutoConnect() {
		return autoConnect;
	}

	@Override
	public boolean writeImmediateAlert(final int value) {

		//添加判断这个存不存在
		if (!isConnected())
			return false;

		// Only the NORDIC profile writes the alert; DIALOG and any other profile return false.
		if("NORDIC".equals(profileName)){
			if (immediateCharacteristic != null) {
				immediateCharacteristic.setWriteType(immediateCharacteristic.getWriteType());
				immediateCharacteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				return writeCharacteristic(immediateCharacteristic);
			}
		} else if ("DIALOG".equals(profileName)){
			return false;
		}
		return false;
	}

	@Override
	public void writeReadyDFU() {
		if (!isConnected())
			return;
		// readyDfu runs for every profile once the device is connected, before the
		// profile-specific command is sent.
		readyDfu();
		if("NORDIC".equals(profileName)){
			if (productCharacteristic != null) {
				productCharacteristic.setWriteType(productCharacteristic.getWriteType());
				productCharacteristic.setValue(0xAA, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				writeCharacteristic(productCharacteristic);
			}
		} else if ("DIALOG".equals(profileName)){

			// computeChecksum already writes the array's last byte, and the assignment stores its
			// return value at index 5 as well.
			Constant.cmd_setmcu_dfumode[5] = computeChecksum(Constant.cmd_setmcu_dfumode);
			writeAlarmCommand(Constant.cmd_setmcu_dfumode);
		}
	}

	// stores the checksum in the last byte of the packet and returns it
	private byte computeChecksum(byte[] pack){
		// Subtracts each byte from index 2 up to the last one, keeping 8 bits, so the bytes plus
		// the checksum sum to 0 modulo 256. For example, bytes 0x01 and 0x02 give 0xFF and then
		// 0xFD, and 0x01+0x02+0xFD is 0x100. The first two bytes are left out. An empty array
		// fails on the last-index access.
		byte checkSum = 0x00;
		for(int i=2;i<pack.length-1;i++){
			checkSum = (byte) ((checkSum - pack[i])&0x0ff);
		}
		pack[pack.length-1] = checkSum;
		return pack[pack.length-1];
	}

	//**********MCU COMMAND PROTOCOL********//
	private boolean writeAlarmCommand(final byte[] command){
		boolean isSuccess = false;
		// Returns false when no RX characteristic was found. Unlike the NORDIC paths, no
		// connection check is made here.
		if (rxCharacteristic != null) {
			rxCharacteristic.setWriteType(rxCharacteristic.getWriteType());
			rxCharacteristic.setValue(command);
			isSuccess = writeAlarmCharacteristic(rxCharacteristic);

		}
		return isSuccess;
	}

	//close MCU alarm//
	@Override
	public boolean cmdCloseMCUAlarm() {
		// Byte 5 holds the alarm mode and byte 6 the checksum; the static array keeps this mode
		// until the next call changes it.
		Constant.cmd_mcualarm[5] = 0x00; // close alarm

		Constant.cmd_mcualarm[6] = computeChecksum(Constant.cmd_mcualarm);
		return writeAlarmCommand(Constant.cmd_mcualarm);
	}

	//open MCU alarm//
	@Override
	public boolean cmdOpenMCUAlarm() {
		Constant.cmd_mcualarm[5] = 0x02; // open alarm

		Constant.cmd_mcualarm[6] = computeChecksum(Constant.cmd_mcualarm);
		return writeAlarmCommand(Constant.cmd_mcualarm);
	}

	//read battery//
	@Override
	public boolean cmdReadBattery() {
		// The battery command is sent as stored, with no checksum recomputed.
		return writeAlarmCommand(Constant.cmd_read_mcubattery);
	}

	//read settings//
	@Override
	public boolean cmdReadSettings() {
		Constant.cmd_read_mcusettings[5] = computeChecksum(Constant.cmd_read_mcusettings);
		return writeAlarmCommand(Constant.cmd_read_mcusettings);
	}

	//set alarm delay//
	@Override
	public boolean cmdSetAlarmDelay5s(byte units) {
		// Byte 5 holds the delay plus 5, cast to a byte; for example, units 3 gives 8.
		Constant.cmd_setmcu_alarmdelay[5] = (byte) (5 + units);
		Constant.cmd_setmcu_alarmdelay[6] = computeChecksum(Constant.cmd_setmcu_alarmdelay);
		return writeAlarmCommand(Constant.cmd_setmcu_alarmdelay);
	}

	//set settings//
	@Override
	public boolean cmdSettingsMCU(final boolean ledStatus, final boolean accStatus) {
		Constant.cmd_settings_mcu[5] = (byte)(ledStatus ? 0x01 : 0x00); //led status
		Constant.cmd_settings_mcu[6] = (byte)(accStatus ? 0x01 : 0x00); //gsensor status
		Constant.cmd_settings_mcu[7] = computeChecksum(Constant.cmd_settings_mcu);
		return writeAlarmCommand(Constant.cmd_settings_mcu);
	}

	//set ringtone//
	@Override
	public boolean cmdSetRingtone(int ringtone) {
		// Ringtones 5 to 9 are copied into byte 5; any other value leaves the byte from the
		// previous call in place before the checksum is recomputed.
		switch(ringtone){
			case 0x05:
				Constant.cmd_setmcu_ringtone[5] = 0x05;
				break;
			case 0x06:
				Constant.cmd_setmcu_ringtone[5] = 0x06;
				break;
			case 0x07:
				Constant.cmd_setmcu_ringtone[5] = 0x07;
				break;
			case 0x08:
				Constant.cmd_setmcu_ringtone[5] = 0x08;
				break;
			case 0x09:
				Constant.cmd_setmcu_ringtone[5] = 0x09;
				break;
		}

		Constant.cmd_setmcu_ringtone[6] = computeChecksum(Constant.cmd_setmcu_ringtone);
		return writeAlarmCommand(Constant.cmd_setmcu_ringtone);
	}

	//set ringtone volume//
	@Override
	public boolean cmdSetRingtoneVol(int vol) {
		// Volumes 1 to 3 are kept; any other value falls back to 1.
		switch(vol){
			case 0x01:
				Constant.cmd_setmcu_ringtoneVol[5] = 0x01;
				break;
			case 0x02:
				Constant.cmd_setmcu_ringtoneVol[5] = 0x02;
				break;
			case 0x03:
				Constant.cmd_setmcu_ringtoneVol[5] = 0x03;
				break;
			default:
				Constant.cmd_setmcu_ringtoneVol[5] = 0x01;
				break;
		}
		Constant.cmd_setmcu_ringtoneVol[6] = computeChecksum(Constant.cmd_setmcu_ringtoneVol);
		return writeAlarmCommand(Constant.cmd_setmcu_ringtoneVol);
	}
}
