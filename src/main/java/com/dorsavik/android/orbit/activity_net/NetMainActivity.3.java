/*
 * Shows paired tracking devices on a Google map and connects the activity to Bluetooth broadcasts,
 * firmware-update progress and stored settings. refreshMarkers rebuilds every marker from the
 * profile service's link slots, while updateMarker rebuilds only the marker for one address. Both
 * run on the UI thread and keep markerMap and markerOptionsByAddress in step, both keyed by device
 * address. registerReceivers ties four local broadcast actions to handlers and starts a fresh
 * connect task. The other helpers read and write flags and counters in one private preferences
 * file, and map work is skipped until both googleMap and profileService are set.
 */
package com.dorsavik.android.orbit.activity_net;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.ImageButton;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.suta.async.DeviceConnectTask;
import com.dorsavik.android.suta.bluetooth.BluetoothGattReceiver;
import com.dorsavik.android.suta.bluetooth.BluetoothManager;
import com.dorsavik.android.suta.bluetooth.SuotaManager;
import java.util.Map;

public class NetMainActivity extends BaseSlidingFragmentActivity implements
		LocationListener, OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		GoogleMap.OnMyLocationButtonClickListener, NetLeftFragment.OnEmailListener, DeviceListNetAdapter.DeviceListener {

	/**
	 * Points at whichever activity last ran registerReceivers.
	 */
	private static NetMainActivity instance;

	private GoogleMap googleMap;
	/**
	 * Options behind each drawn marker, keyed by device address; it always holds the same keys as
	 * markerMap, so the camera code can read a device's position without querying the marker.
	 */
	private Map<String, MarkerOptions> markerOptionsByAddress;
	/**
	 * Drawn markers keyed by device address; a marker must be removed from the map before its
	 * entry is dropped, or it stays visible with nothing tracking it.
	 */
	private Map<String, Marker> markerMap;
	/**
	 * Position given to every connected device's marker; while it is null, connected devices get
	 * no marker at all.
	 */
	private Location lastLocation;
	private GoogleApiClient googleApiClient;
	private BluetoothStateReceiver bluetoothStateReceiver;
	private ImageButton imageButton;
	/**
	 * Set in initState; registerReceivers writes application.device, so initState must run first
	 * or that write throws.
	 */
	MyApplication application;
	private BluetoothDevice bluetoothDevice;
	private String deviceAddress;

	private BroadcastReceiver connectionStateReceiver;
	private BroadcastReceiver bluetoothGattReceiver;
	private BroadcastReceiver connectionReceiver;
	public BluetoothManager bluetoothManager;
	private BroadcastReceiver alarmReceiver;

	private DeviceConnectTask connectTask;
	private BleScanController bleScanController;
	private Runnable timeoutRunnable;
	private Context context;
	private BleProfileService profileService;
	private BleConnStateData selectedDevice;
	private int foundOrbitCount;
	/**
	 * Link slot passed to dfuConnectAddr when a "ProgressComplete" broadcast arrives; -1 means no
	 * slot has been chosen.
	 */
	private int dfuDeviceIndex = -1;
	/**
	 * While either this or alarmMarker is set, refreshMarkers leaves the info windows of connected
	 * markers closed.
	 */
	private Marker alertMarker = null;
	private Marker alarmMarker = null;
	private boolean doubleKeyUpdatePending = false;
	private boolean scanning = false;

	private class BluetoothStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					break;
			}
		}
	}

	/**
	 * Clears all markers and rebuilds them slot by slot. A connected slot gets a fresh "Connected"
	 * marker at lastLocation, and a disconnected slot reuses the options the service kept for it.
	 * The camera then moves, and the whole pass is posted to the UI thread because map objects may
	 * only be touched there.
	 */
	private void refreshMarkers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (googleMap == null)
					return;

				if (profileService == null)
					return;

				// Each marker is removed from the map before both maps are cleared, so no orphan
				// marker stays drawn.
				for (Map.Entry<String, Marker> entry : markerMap.entrySet()) {
					entry.getValue().remove();
				}
				markerMap.clear();
				markerOptionsByAddress.clear();

				// Visits slots 0 to LINK_DEVICE_MAX - 1; a slot counts as connected or not only
				// through profileService.isConnected.
				for (int i = 0; i < BleProfileService.LINK_DEVICE_MAX; i++) {
					if (profileService.isConnected(i)) {
						BleConnStateData deviceConnected = profileService.getDeviceManager(i);

						if (lastLocation != null && deviceConnected != null) {
							MarkerOptions markerOptions = new MarkerOptions();
							markerOptions.visible(true);
							markerOptions.title(deviceConnected.getName());
							markerOptions.snippet("Connected");
							markerOptions.position(new LatLng(lastLocation.getLatitude(),
									lastLocation.getLongitude()));
							markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_));
							markerOptions.anchor(0.5f, 0.5f);

							markerOptionsByAddress.put(deviceConnected.getAddress(), markerOptions);
							Marker otMarker = googleMap.addMarker(markerOptions);
							// The tag carries the product type so later marker handling can tell
							// device kinds apart.
							otMarker.setTag(deviceConnected.getProductType());
							markerMap.put(deviceConnected.getAddress(), otMarker);
							if (alertMarker == null && alarmMarker == null)
								otMarker.showInfoWindow();
						}
					} else {
						// Last known position of a device that is not connected
						MarkerOptions markerOptions = profileService.getMarkerOptions(i);
						// A disconnected slot with no stored options is left off the map.
						if (markerOptions != null) {
							BleConnStateData deviceManager = profileService.getDeviceManager(i);
							markerOptionsByAddress.put(deviceManager.getAddress(), markerOptions);
							Marker deviceManagerMarker = googleMap.addMarker(markerOptions);
							deviceManagerMarker.setTag(deviceManager.getProductType());
							markerMap.put(deviceManager.getAddress(), deviceManagerMarker);

							new StringBuilder().append("overlayLostLocationMark ").append(deviceManager.getName())
									.append("  ").append(deviceManagerMarker.getTitle()).append("  ").append(deviceManagerMarker.getSnippet())
									.append("  latitude: ").append(markerOptions.getPosition().latitude)
									.append("  longitude: ").append(deviceManagerMarker.getPosition().longitude);
						}
					}
				}

				// Camera target order: the selected device's stored position, then the service's
				// current location, then no move. For example, a selected device with no marker
				// falls through to getCurrLocation, and if that is null the camera keeps its
				// place.
				if (selectedDevice != null) {
					MarkerOptions momTmp = markerOptionsByAddress.get(selectedDevice.getAddress());
					if (momTmp != null && momTmp.getPosition() != null) {
						LatLng cameraPosition = new LatLng(momTmp.getPosition().latitude, momTmp.getPosition().longitude);
						moveCameraTo(cameraPosition);
					}
					else {
						Location loc = profileService.getCurrLocation();
						if (loc != null) {
							LatLng cameraPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
							moveCameraTo(cameraPosition);
						}
					}
				}
				else {
					Location loc = profileService.getCurrLocation();
					if (loc != null) {
						LatLng cameraPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
						moveCameraTo(cameraPosition);
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the marker for one address only. Unlike refreshMarkers, a connected device always
	 * gets its info window opened, and a disconnected device is tagged with the caller's
	 * deviceType rather than a product type read from the service. The camera is also moved onto
	 * the disconnected marker.
	 */
	private void updateMarker(String address, String deviceType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (googleMap == null)
					return;

				if (profileService == null)
					return;

				Marker markerTmp = markerMap.get(address);
				if (markerTmp != null) {
					// Removed from the map first, then from the index, so the old marker does not
					// stay drawn beside the new one.
					markerMap.get(address).remove();
					markerMap.remove(address);
				}

				// The stale options go too, so a device that now has no position cannot leave an
				// old entry for camera lookups.
				MarkerOptions ooTmp = markerOptionsByAddress.get(address);
				if (ooTmp != null) {
					markerOptionsByAddress.remove(address);
				}

				if (profileService.isConnected(address)) {
					BleConnStateData deviceConnected = profileService.getDeviceManager(address);

					if (lastLocation != null && deviceConnected != null) {
						MarkerOptions markerOptions = new MarkerOptions();
						markerOptions.visible(true);
						markerOptions.title(deviceConnected.getName());
						markerOptions.snippet("Connected");
						markerOptions.position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
						markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_));
						markerOptions.anchor(0.5f, 0.5f);

						markerOptionsByAddress.put(deviceConnected.getAddress(), markerOptions);
						Marker marker = googleMap.addMarker(markerOptions);
						marker.setTag(deviceConnected.getProductType());
						markerMap.put(deviceConnected.getAddress(), marker);
						marker.showInfoWindow();
					}
				} else {
					MarkerOptions markerOptions = profileService.getMarkerOptions(address);
					if (markerOptions != null) {
						markerOptionsByAddress.put(address, markerOptions);
						Marker marker = googleMap.addMarker(markerOptions);
						marker.setTag(deviceType);
						markerMap.put(address, marker);
						// Only the disconnected branch moves the camera; a device that is still
						// connected leaves the view where it is.
						LatLng cameraPosition = new LatLng(markerOptions.getPosition().latitude, markerOptions.getPosition().longitude);
						moveCameraTo(cameraPosition);
					}
				}
			}
		});
	}

	private void initMapSettings() {
		// Loads the stored counter into foundOrbitCount; incrementFoundOrbitCount adds to the
		// field and writes it back, so this must run first or the saved count restarts from 0.
		SharedPreferences pref = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		foundOrbitCount = pref.getInt("foundOrbitCount", 0);
	}

	private boolean shouldShowStoreRate() {
		SharedPreferences pref = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		// Defaults to true, so the rating prompt stays enabled until disableStoreRatePopup stores
		// false.
		boolean needShowRateDialog = pref.getBoolean("PopPlayStoreRate", true);
		return needShowRateDialog;
	}

	private boolean isPrivacyAccepted() {
		String email = DateUtil.readEmailID(context);
		// The key joins the current email with a fixed suffix, so each account keeps its own flag;
		// savePrivacyAccepted builds the same key.
		String keyStr = email + "privacyaccept";
		SharedPreferences pref = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		boolean accepted = pref.getBoolean(keyStr, false);
		return accepted;
	}

	/**
	 * Each receiver calls super.onReceive before its own handling.
	 */
	private void registerReceivers() {
		if (instance != null) {
			instance = null;
		}
		instance = this;
		connectionStateReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				int newState = intent.getIntExtra("state", 0);
				new StringBuilder().append("ScanActivityReceiver connectionStateReceiver: ").append(newState);
				// The state extra defaults to 0 when it is missing.
				handleBleState(newState);
			}
		};

		bluetoothGattReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				// GATT updates that arrive before bluetoothManager exists are dropped. That can
				// happen because the receivers are registered before the manager is built below.
				if (bluetoothManager != null) {
					int newStep = intent.getIntExtra("step", -1);
					int error = intent.getIntExtra("error", -1);
					int memDevValue = intent.getIntExtra("memDevValue", -1);
					new StringBuilder().append("ScanActivityReceiver bluetoothGattReceiver: newStep ").append(newStep)
							.append("  error ").append(error).append("  memDevValue ").append(memDevValue);
					bluetoothManager.processStep(intent);
				}
			}
		};

		connectionReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				int progress = intent.getIntExtra("progess", 0);
				new StringBuilder().append("ScanActivityReceiver progressUpdateReceiver: progress ").append(progress);
				// Maps the progress percentage to a dispatch call: 100 or more gives (-6, 0, 0),
				// 40 gives (0, 40, 100), and 0 or less gives (0, 0, 0).
				if (progress >= 100) {
					dispatchDfuProgressFull(-6, 0, 0, false, false);
				} else if (progress > 0) {
					dispatchDfuProgressFull(0, progress, 100, false, false);
				} else {
					dispatchDfuProgressFull(0, 0, 0, false, false);
				}
			}
		};

		alarmReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				dispatchDfuProgressFull(-8, 0, 0, false, false);
				if(profileService != null)
					profileService.dfuConnectAddr(dfuDeviceIndex);
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver, new
				IntentFilter("ConnectionState"));
		LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothGattReceiver, new IntentFilter("BluetoothGattUpdate"));
		LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter("ProgressUpdate"));
		LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver, new IntentFilter("ProgressComplete"));

		// Must come before the SuotaManager setup, which reads application.device.
		application.device = this.bluetoothDevice;

		bluetoothManager = new SuotaManager(this, deviceAddress);
		((SuotaManager) bluetoothManager).setDevice(application.device);

		// A previous task that has not finished is cancelled before being replaced.
		if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
			connectTask.cancel();
		}
		connectTask = null;
		// A new task is built on every call because an AsyncTask instance can be executed only
		// once.
		connectTask = new DeviceConnectTask(this, application.device) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}

			@Override
			protected void onProgressUpdate(BluetoothGatt... gatts) {
				super.onProgressUpdate(gatts);
			}
		};

		connectTask.execute();
	}

	/**
	 * Creates the adapter-state receiver once and reuses that same instance on later calls,
	 * registering it for ACTION_STATE_CHANGED.
	 */
	private void initSelectionState() {
		ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
		if (bluetoothStateReceiver == null) {
			bluetoothStateReceiver = new BluetoothStateReceiver();
		}
		IntentFilter bluetoothStateFilter = new IntentFilter();
		bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
	}

	// Opens the run-in-background hint when the service kill count changed since the last check
	private void reportServiceKill() {
		if (profileService == null) {
			return;
		}
		profileService.Command26_ReportServiceKillCount();
		SharedPreferences pref = getSharedPreferences("szeureka_bleinstall",
				Context.MODE_PRIVATE);
		// Compares the kill count now stored against the value recorded at the last pop-up check.
		int cur_kill_pop = pref
				.getInt("szeureka_service_kill", 0);
		int pre_kill_pop = pref.getInt("szeureka_service_kill_pop", 0);
		int kill_count = pref.getInt("szeureka_service_kill_pop_count", 0);
		if (pre_kill_pop != cur_kill_pop) {
			kill_count++;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("szeureka_service_kill_pop", cur_kill_pop);
			editor.putInt("szeureka_service_kill_pop_count", kill_count);
			editor.apply();
			// Example: stored pop 3, current 4, count 1 gives count 2, which is saved, and since 2
			// < 5 and 3 > 0 the hint opens. A first change from 0 is recorded without opening it,
			// and the hint can open at most four times in all.
			if (kill_count <5 && pre_kill_pop > 0) {
				Intent intent = new Intent(context,
						NetRunBackgroundActivity.class);
				startActivity(intent);
			}
		}
	}

	private void incrementFoundOrbitCount() {
		SharedPreferences pref = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Increments the in-memory field and then persists it, so the field and the preference
		// stay equal.
		++foundOrbitCount;
		editor.putInt("foundOrbitCount", foundOrbitCount);
		editor.apply();
	}

	private void saveMapSelection(int mapSelect) {
		SharedPreferences pref = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("szeureka_map_select", mapSelect);
		editor.apply();
	}

	private void disableStoreRatePopup() {
		SharedPreferences pref = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("PopPlayStoreRate", false);
		editor.apply();
	}

	private void savePrivacyAccepted(boolean accepted) {
		String email = DateUtil.readEmailID(context);
		String keyStr = email + "privacyaccept";
		SharedPreferences pref = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(keyStr, accepted);
		editor.apply();
	}

	/**
	 * Moves the camera without animation and keeps the user's zoom. For example, a zoom of 12
	 * stays 12, but a zoom at or below the map's minimum becomes 16, so the first jump does not
	 * land on a whole-world view.
	 */
	private void moveCameraTo(LatLng position) {
		if (googleMap != null) {
			CameraPosition cameraPosition = googleMap.getCameraPosition();
			float zoom = cameraPosition.zoom;
			if (zoom <= googleMap.getMinZoomLevel()) {
				zoom = 16;
			}
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					position, zoom));
		}
	}

	/**
	 * When isDoubleKeyUpdateNeeded returns true, this stores the update flag, opens
	 * NetUpdateDoubleKeyActivity marked as not a first start, and finishes this activity. A true
	 * return tells the caller that this activity is closing.
	 */
	private boolean isPermissionStateValid() {
		if (isDoubleKeyUpdateNeeded()) {
			SharedPreferences pref = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("DoubleKey Update", true);
			editor.apply();

			Intent intent = new Intent(context, NetUpdateDoubleKeyActivity.class);
			intent.putExtra("szeureka_blefirst_start", false);
			startActivity(intent);
			doubleKeyUpdatePending = true;
			finish();
			return true;
		}
		return false;
	}

	/**
	 * The field is cleared even when no client existed, so a new client must be built before any
	 * later use.
	 */
	private void disconnectGoogleApi() {
		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}
		googleApiClient = null;
	}

	/**
	 * Resets scan state and builds timeoutRunnable without scheduling it; when the runnable is
	 * run, it calls checkPendingConnection(true).
	 */
	private void initState() {
		bleScanController = leScanner;
		application = MyApplication.getInstance();

		scanning = false;

		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				checkPendingConnection(true);
			}
		};
	}
}
