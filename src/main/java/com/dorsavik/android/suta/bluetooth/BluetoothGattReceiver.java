package com.dorsavik.android.suta.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the receivers the update screens register for the SUOTA broadcasts ("ConnectionState",
 * "BluetoothGattUpdate", "ProgressUpdate", "ProgressComplete"); they call super.onReceive first.
 */
public class BluetoothGattReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
