/*
 * Renders byte arrays, including the values of Bluetooth GATT characteristics and descriptors, as
 * uppercase hexadecimal text in two formats. Both formatters return an empty string for null or
 * empty input.
 */
package com.dorsavik.android.orbit.utility;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class ParserUtils {
	/**
	 * Indexed by a 4-bit value from 0 to 15 to give its hex digit.
	 */
	private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * parse the content of the Bluetooth characteristic
	 */
	public static String parse(BluetoothGattCharacteristic characteristic) {
		return parse(characteristic.getValue());
	}

	/**
	 * hex string without separators, prefixed with "0x"
	 */
	public static String parseDebug(final byte[] data) {
		if (data == null || data.length == 0) {
			return "";
		}

		// Two characters per byte, so {0x1F, 0xA0} becomes "0x1FA0".
		final char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF turns a signed byte such as -96 into 160, so the shift yields 0xA
			// rather than a negative index.
			int b = data[i] & 0xFF;
			out[i * 2] = HEX_DIGITS[b >>> 4];
			out[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
		}
		return "0x" + new String(out);
	}
	/**
	 * parse the content of the Bluetooth descriptor
	 */
	public static String parse(BluetoothGattDescriptor descriptor) {
		return parse(descriptor.getValue());
	}

	/**
	 * hex string with '-' between bytes, prefixed with "(0x) "
	 */
	public static String parse(final byte[] data) {
		if (data == null || data.length == 0) {
			return "";
		}

		// Three characters per byte, minus the missing final dash: two bytes need 5 characters,
		// giving "(0x) 1F-A0".
		final char[] out = new char[data.length * 3 - 1];
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			out[i * 3] = HEX_DIGITS[b >>> 4];
			out[i * 3 + 1] = HEX_DIGITS[b & 0x0F];
			if (i != data.length - 1) {
				out[i * 3 + 2] = '-';
			}
		}
		return "(0x) " + new String(out);
	}

}
