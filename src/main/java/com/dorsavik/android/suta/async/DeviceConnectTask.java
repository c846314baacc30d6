package com.dorsavik.android.suta.async;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.AsyncTask;

import com.dorsavik.android.suta.bluetooth.BluetoothGattSingleton;
import com.dorsavik.android.suta.bluetooth.Callback;

/**
 * Opens the GATT connection of the SUOTA update in the background and keeps it in
 * BluetoothGattSingleton. Callback reports everything that follows as local broadcasts sent
 * through context.
 */
public class DeviceConnectTask extends AsyncTask<Void, BluetoothGatt, Boolean> {
	public Context context;
	private final BluetoothDevice device;
	// Created here, on the caller's thread, because Callback makes a Handler for that thread's looper
	private final Callback callback;

	public DeviceConnectTask(Context context, BluetoothDevice device) {
		this.context = context;
		this.device = device;
		this.callback = new Callback(this);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		BluetoothGatt gatt = device.connectGatt(context, false, callback);
		BluetoothGattSingleton.setGatt(gatt);
		publishProgress(gatt);
		return gatt != null;
	}

	public void cancel() {
		cancel(true);
	}
}
