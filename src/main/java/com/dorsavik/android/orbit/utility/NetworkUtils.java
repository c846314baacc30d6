/*
 * Answers whether the device has a usable network and converts MAC address strings between two
 * text layouts. When no active network is reported, it falls back to scanning every network for a
 * connected Wi-Fi or mobile link. Along the way it records markers in shared preferences.
 */
package com.dorsavik.android.orbit.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static boolean isNetworkConnected(Context mContext) {
		// A null context always gives false.
		if (mContext != null) {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				// For the active network the answer comes from isAvailable, not isConnected.
				return networkInfo.isAvailable();
			} else {

				// Writes 1 under the key "http null" whenever no active network is reported.
				SharedPrefsStrListUtil.putIntValue(mContext, "http null",1);

				boolean connected_wifi = false;
				boolean connected_mobile = false;
				Network[] networks = cm.getAllNetworks();
				NetworkInfo netInfo;
				// ORs together the connection state for each type; networks that are neither Wi-Fi
				// nor mobile are ignored.
				for (Network nk : networks) {
					netInfo = cm.getNetworkInfo(nk);
					if (netInfo == null) continue;
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
						connected_wifi |= netInfo.isConnected();
					if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
						connected_mobile |= netInfo.isConnected();
				}

				if (connected_mobile || connected_wifi) {
					return true;
				} else {

					SharedPrefsStrListUtil.putIntValue(mContext, "http error",1);

					return false;
				}
			}
		}
		return false;
	}



	/**
	 * format address
	 */
	public static String Normal2NetMac(String Mac) {
		// Accepts only strings of length 17 (six two-character groups plus five separators) and
		// returns them unchanged; anything else gives null.
		if (Mac == null) {
			return null;
		}
		if (Mac.length() != 6 * 2 + 5) {
			return null;
		}

		return Mac;
	}

	/**
	 * format address
	 */
	public static String Normal2AdvMac(String Mac) {
		if (Mac == null) {
			return null;
		}
		if (Mac.length() != 6 * 2 + 5) {
			return null;
		}

		// Reverses the order of the six two-character groups and drops the separators, so
		// "AA:BB:CC:DD:EE:FF" becomes "FFEEDDCCBBAA". The characters at positions 2, 5, 8, 11 and
		// 14 are never read.
		StringBuffer buffer = new StringBuffer();

		buffer.append(Mac.subSequence(15, 17));
		buffer.append(Mac.subSequence(12, 14));
		buffer.append(Mac.subSequence(9, 11));
		buffer.append(Mac.subSequence(6, 8));

		buffer.append(Mac.subSequence(3, 5));
		buffer.append(Mac.subSequence(0, 2));

		return buffer.toString();
	}

}
