package com.dorsavik.android.orbit.multiconnectprofile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Events a BLE manager reports to its owner about connection state, discovered services and GATT
 * operations for one device.
 */
public interface BleManagerCallbacks {

    /**
     * bluetooth turning off
     * @param device : device
     */
    void onBluetoothTurningOff(final BluetoothDevice device);

    /**
     * linkloss occur
     * @param device : device
     * @param status : link loss status
     */
    void onDeviceLinklossOccur(final BluetoothDevice device, int status);

    /**
     * Callback when device will connecting
     *
     * @param device : a device when connecting
     */
    void onDeviceConnecting(final BluetoothDevice device);

    /**
     * Callback when device has connected
     *
     * @param device : a device when connected
     */
    void onDeviceConnected(final BluetoothDevice device);

    /**
     * Callback when device will disconnecting
     *
     * @param device : a device which will disconnect
     */
    void onDeviceDisconnecting(final BluetoothDevice device);

    /**
     * Callback when device has disconnected
     *
     * @param device : disconnected device
     */
    void onDeviceDisconnected(final BluetoothDevice device, int status);

    /**
     * Callback after services and characteristics have been discovered
     *
     * @param device: device created
     * @param optionalServicesFound: indicate if find optional service
     */
    void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound);

    /**
     * ready
     */
    void onDeviceReady(final BluetoothDevice device);

    /**
     * reconnection failed
     */
    void onDeviceReconnectFail(final BluetoothDevice device);

    /**
     * Callback when battery value read from device
     *
     * @param device : device contains this battery
     * @param value : battery value
     */
    void onBatteryValueReceived(final BluetoothDevice device, int value);

    /**
     * Device is not supported
     *
     * @param device : device not supported
     */
    void onDeviceNotSupported(final BluetoothDevice device);

    /**
     * Reports an error for a device; the address is passed separately alongside the device object.
     */
    void onDeviceError(final BluetoothDevice bluetoothDevice, final String deviceAddress, final int errorType);

    /**
     * Callback indicating the RSSI has been read
     *
     * @param gatt : The GATT database object
     * @param rssi : The current RSSI value
     */
    void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi);

    /**
     * Callback indicating the change of characteristic
     *
     * @param gatt   The GATT database object
     * @param characteristic   The characteristic which value has changed
     */
    void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);
    /**
     * Callback reporting the result of a characteristic read operation.
     *
     * @param gatt   The GATT database object
     * @param characteristic   The characteristic which were read
     */
    void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);
    /**
     * Callback reporting the result of a characteristic write operation.
     * <p>
     *
     * @param gatt   The GATT database object
     * @param characteristic   Characteristic to be written
     */
    void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);

    /**
     * Reports the result of a descriptor read on the given GATT connection.
     */
    void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor);

    /**
     * Reports the result of a descriptor write on the given GATT connection.
     */
    void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor);

    /**
     * Returns the safe zone value of a connected NORDIC device
     */
    byte[] onNordicDeviceSafeZoonValue(BluetoothDevice device);

}
