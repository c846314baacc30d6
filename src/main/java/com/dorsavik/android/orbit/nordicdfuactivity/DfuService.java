/*
 * Runs the DFU library's update service and republishes its progress and error broadcasts under
 * the app's own action and extra names. onCreate registers a local receiver for both library
 * actions. The receiver rewrites each action and copies the known int extras. onDestroy
 * unregisters it before the library's own teardown.
 */
package com.dorsavik.android.orbit.nordicdfuactivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.activity_net.NetMainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU update, run by Nordic's DFU library. Its progress and error broadcasts are sent on
 * under the app's names: "com.dorsavik.android.orbit.dfu.broadcast.BROADCAST_PROGRESS" and
 * "...BROADCAST_ERROR" with the int extras "com.dorsavik.android.orbit.dfu.extra.EXTRA_DATA",
 * "...EXTRA_PART_CURRENT", "...EXTRA_PARTS_TOTAL" and "...EXTRA_ERROR_TYPE", same values.
 */
public class DfuService extends DfuBaseService {
	private static final String LIBRARY_PREFIX = "no.nordicsemi.android.dfu.";
	private static final String APP_PREFIX = "com.dorsavik.android.orbit.dfu.";
	private static final String[] EXTRAS = {"extra.EXTRA_DATA", "extra.EXTRA_PART_CURRENT", "extra.EXTRA_PARTS_TOTAL", "extra.EXTRA_ERROR_TYPE"};

	private final BroadcastReceiver relayReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every occurrence of the library prefix in the action becomes the app prefix; the
			// rest of the action, such as broadcast.BROADCAST_ERROR, is kept.
			Intent relayed = new Intent(intent.getAction().replace(LIBRARY_PREFIX, APP_PREFIX));
			for (String extra : EXTRAS) {
				if (intent.hasExtra(LIBRARY_PREFIX + extra)) {
					// Only extras present on the incoming intent are copied, so an absent one is
					// not turned into a 0.
					relayed.putExtra(APP_PREFIX + extra, intent.getIntExtra(LIBRARY_PREFIX + extra, 0));
				}
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(relayed);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(BROADCAST_PROGRESS);
		filter.addAction(BROADCAST_ERROR);
		// Registered with the local broadcast manager, so it hears only broadcasts sent within
		// this process.
		LocalBroadcastManager.getInstance(this).registerReceiver(relayReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// Unregistered before the base class shuts down, so no relay runs on a destroyed service.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(relayReceiver);
		super.onDestroy();
	}

	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return NetMainActivity.class;
	}
}
