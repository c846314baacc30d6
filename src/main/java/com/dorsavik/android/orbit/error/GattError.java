/*
 * Turns a GATT status code into a fixed upper-case label for log messages. Codes that
 * BluetoothGatt names are matched through its constants, and the others are matched through hex
 * literals. Any code not listed still produces a string that includes the number, so the method
 * never returns null.
 */
package com.dorsavik.android.orbit.error;

import android.bluetooth.BluetoothGatt;

/**
 * Names for the status codes that GATT callbacks report, for log text.
 */
public class GattError {

    public static String parse(final int error) {
        switch (error) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT SUCCESS";
            // Hex literals cover codes that have no BluetoothGatt constant; every case label must
            // be distinct, so a literal equal to one of the constants would not compile.
            case 0x01:
                return "GATT INVALID HANDLE";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT READ NOT PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT WRITE NOT PERMITTED";
            case 0x04:
                return "GATT INVALID PDU";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT INSUFFICIENT AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT REQUEST NOT SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT INVALID OFFSET";
            case 0x08:
                return "GATT CONN TIMEOUT";
            case 0x0a:
                return "GATT NOT FOUND";
            case 0x0b:
                return "GATT NOT LONG";
            case 0x0c:
                return "GATT INSUFFICIENT KEY SIZE";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT INVALID ATTRIBUTE LENGTH";
            case 0x0e:
                return "GATT UNLIKELY ERROR";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT INSUFFICIENT ENCRYPTION";
            case 0x10:
                return "GATT UNSUPPORTED GROUP TYPE";
            case 0x11:
                return "GATT INSUFFICIENT RESOURCES";
            case 0x13:
                return "GATT CONN TERMINATED BY PEER USER";
            case 0x16:
                return "GATT CONN TERMINATED BY LOCAL HOST";
            case 0x22:
                return "GATT CONN LMP TIMEOUT";
            case 0x3e:
                return "GATT CONN FAIL ESTABLISH";
            case 0x80:
                return "GATT NO RESOURCES";
            case 0x81:
                return "GATT INTERNAL ERROR";
            case 0x82:
                return "GATT WRONG STATE";
            case 0x83:
                return "GATT DB FULL";
            case 0x84:
                return "GATT BUSY";
            // For example, 0x85, which is 133 in decimal, returns "GATT ERROR".
            case 0x85:
                return "GATT ERROR";
            case 0x87:
                return "GATT ILLEGAL PARAMETER";
            case 0x89:
                return "GATT AUTH FAIL";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT CONNECTION CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT FAILURE";
            default:
                // The number is written in decimal, so 0x09, which has no case, returns "UNKNOWN
                // (9)".
                return "UNKNOWN (" + error + ")";
        }
    }
}
