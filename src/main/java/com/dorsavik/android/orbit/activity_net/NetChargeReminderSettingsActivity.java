/*
 * Runs the per-device charge reminder and Wi-Fi safe zone settings screen for the device whose MAC
 * arrives in the launching intent. Each setting is keyed by that MAC: two booleans in the
 * "szeureka_bleinstall" preferences file and a list of SSIDs kept through SharedPrefsStrListUtil.
 * Both toggles share one listener that saves the new state and then restyles the safe zone
 * section, and the reminder toggle decides whether the safe zone toggle is enabled. Adding or
 * removing an SSID only works while both toggles are on. BleProfileService is bound in onResume
 * and released in onPause.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.SafeZoneListAdapter;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.ListViewForScrollView;
import com.dorsavik.android.orbit.utility.SharedPrefsStrListUtil;

import java.util.List;

/**
 * Implements the adapter's RemoveListener so that removals requested from list rows come back
 * through onRemoveItem.
 */
public class NetChargeReminderSettingsActivity extends BaseActivity implements SafeZoneListAdapter.RemoveListener {
	protected static final String TAG = "ChargeReminderActivity";
	private Context context;
	private int bleDeviceIndex;

	private ToggleButton chargeReminderSwitch;
	private ToggleButton safeZoneSwitch;

	private TextView addWifiText;
	private ImageView addWifiButton;

	private SafeZoneListAdapter adapter;
	private ListViewForScrollView wifiListView;

	/**
	 * Saved SSIDs for this device, loaded once in onCreate and handed to the adapter; the current
	 * network is offered for adding only when it is absent from this list.
	 */
	private List<String> zoneWifiList;

	/**
	 * Re-read from WifiManager before every UI refresh, so it reflects the network at the last
	 * refresh rather than at creation.
	 */
	private String currentSsid;

	private BleProfileService bleService;
	private boolean isServiceBound;
	/**
	 * Replaced in onCreate by the intent extra; if the extra is absent it becomes null, and string
	 * concatenation then builds keys that begin with "null".
	 */
	private String deviceMac = "";
	private BleConnStateData connState;

	/**
	 * Dispatches on the toggle's view id, so a single instance serves both switches.
	 */
	private class SafeZoneSwitchListener implements
			CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.settings_SafeZoo_switcher:
				// The new state is saved before the UI is updated, so the isChargeZoneOn()
				// reads that follow see the new value.
				saveChargeZoneState(isChecked);
				if (isChecked) {

					applySafeZoneMode(isChecked);
				} else {
					resetSafeZoneUi();
				}
				break;
			// Turning the reminder off disables the safe zone switch without changing its stored
			// state, so turning it back on restores the earlier zone choice.
			case R.id.settings_separationAlarm_switcher:
				saveChargeReminderState(isChecked);
				updateSafeZoneSwitch(isChecked);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Posted through runOnUiThread; when called on the UI thread, as from onCreate, it runs at
	 * once. With the reminder on, the zone section follows the stored zone state; with it off, the
	 * switch stays visible but disabled and the section is put in its closed mode.
	 */
	private void updateSafeZoneSwitch(final boolean isChecked) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isChecked) {
					safeZoneSwitch.setEnabled(true);
					safeZoneSwitch.setVisibility(View.VISIBLE);
					if(isChargeZoneOn()){
						applySafeZoneMode(true);
					}else{
						resetSafeZoneUi();
					}
				} else {
					safeZoneSwitch.setEnabled(false);
					safeZoneSwitch.setVisibility(View.VISIBLE);
					applySafeZoneMode(false);
				}
			}
		});
	}

	/**
	 * Returns "" when Wi-Fi is off or the SSID is null, empty or "<unknown ssid>". Otherwise it
	 * returns the name exactly as WifiManager reports it, which for UTF-8 names includes
	 * surrounding double quotes, and list entries are stored in that same form.
	 */
	private String getCurrentWifiSsid() {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			return "";
		}
		String wifiSsid = wifiManager.getConnectionInfo().getSSID();
		if (null == wifiSsid || "".equals(wifiSsid) || "<unknown ssid>".equals(wifiSsid)) {
			return "";
		}
		return wifiSsid;
	}

	/**
	 * Example: for MAC "AA:BB" the key is "AA:BBChargeZoneState"; a missing key reads as false.
	 */
	private boolean isChargeZoneOn() {
		String key = getDeviceMac() + "ChargeZoneState";
		SharedPreferences shareInfo = context.getSharedPreferences(
				"szeureka_bleinstall",
				Context.MODE_PRIVATE);

		return shareInfo.getBoolean(key, false);
	}

	/**
	 * Same preferences file as the zone state, with the suffix "ChargeReminder"; defaults to
	 * false.
	 */
	private boolean isChargeReminderOn() {
		String key = getDeviceMac() + "ChargeReminder";
		SharedPreferences shareInfo = context.getSharedPreferences(
				"szeureka_bleinstall",
				Context.MODE_PRIVATE);

		return shareInfo.getBoolean(key, false);
		
	}

	private String getDeviceMac() {
		return deviceMac;
	}

	/**
	 * Used when the reminder is on but the zone is off. It sets adapter type 1 and shows a
	 * disabled add button with the "no" image, while the current SSID can still be displayed.
	 */
	@SuppressWarnings("deprecation")
	private void resetSafeZoneUi() {
		adapter.setEnabledType(1);
		addWifiButton.setEnabled(false);
		addWifiButton.setBackgroundResource(R.mipmap.settings_add_no);
		((TextView) findViewById(R.id.settings_SafeZooTitle)).setTextColor(getResources().getColor(R.color.prox_white));
		((TextView) findViewById(R.id.settingsSafeZoneTxt)).setTextColor(getResources().getColor(R.color.prox_white));
		((TextView) findViewById(R.id.setting_add_wifi_txt)).setTextColor(getResources().getColor(R.color.prox_white));
		addWifiText.setTextColor(getResources().getColor(R.color.prox_white));
		currentSsid = getCurrentWifiSsid();
		addWifiText.setText(currentSsid);
		// Example: if the connected network "\"Home\"" is already saved, or no network is
		// connected, both the SSID label and the add button are hidden.
		if (!zoneWifiList.contains(currentSsid) && !"".equals(currentSsid)) {
			addWifiText.setVisibility(View.VISIBLE);
			addWifiButton.setVisibility(View.VISIBLE);
		} else {
			addWifiText.setVisibility(View.INVISIBLE);
			addWifiButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * apply() updates the in-memory preferences at once and writes to disk later, which is why an
	 * isChargeZoneOn() call made right after this one already sees the new value.
	 */
	private void saveChargeZoneState(boolean isOpen) {
		String key = getDeviceMac() + "ChargeZoneState";
		SharedPreferences sharedata = context.getSharedPreferences(
				"szeureka_bleinstall",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putBoolean(key, isOpen);
		editor.apply();
	}
	
	
	private void saveChargeReminderState(boolean isOpen) {
		String key = getDeviceMac() + "ChargeReminder";
		SharedPreferences sharedata = context.getSharedPreferences(
				"szeureka_bleinstall",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putBoolean(key, isOpen);
		editor.apply();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settingchargereminder);
		setActionBarColor();
		context = this;

		deviceMac =
				getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS");
		getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_TYPE");

		// Must be loaded before the switches and adapter are set up, because both the add handler
		// and the UI helpers read this list.
		zoneWifiList = SharedPrefsStrListUtil.getStrListValue(context,
				getDeviceMac() + "ChargeZoneWifi");

		SafeZoneSwitchListener listener = new SafeZoneSwitchListener();
		chargeReminderSwitch = findViewById(R.id.settings_separationAlarm_switcher);
		// Each switch is checked before its listener is attached, so restoring the saved state
		// neither saves it again nor triggers a UI update.
		chargeReminderSwitch.setChecked(isChargeReminderOn());
		chargeReminderSwitch.setOnCheckedChangeListener(listener);
		safeZoneSwitch = findViewById(R.id.settings_SafeZoo_switcher);
		safeZoneSwitch.setChecked(isChargeZoneOn());
		safeZoneSwitch.setOnCheckedChangeListener(listener);

		addWifiText = findViewById(R.id.settings_add_wifi);
		addWifiButton = findViewById(R.id.gs_addwifi_button);

		addWifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Additions are ignored unless both switches are on. The SSID comes from the
				// displayed label, and empty or duplicate names are skipped, so each name is
				// stored at most once.
				if (chargeReminderSwitch.isChecked()
						&& safeZoneSwitch.isChecked()) {
					String ssid = String.valueOf(addWifiText.getText());
					if (!"".equals(ssid) && !zoneWifiList.contains(ssid)) {
						zoneWifiList.add(ssid);
						// The whole list is persisted before the adapter and label are updated.
						SharedPrefsStrListUtil.putStrListValue(context,
								getDeviceMac() + "ChargeZoneWifi",
								zoneWifiList);
						adapter.addItem(ssid);
						refreshWifiUi();
					}
				}
			}
		});

		((TextView) findViewById(R.id.settingsSeparation_back))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NetChargeReminderSettingsActivity.this.finish();
					}
				});

		// The adapter has to exist before updateSafeZoneSwitch runs below, since the helpers it
		// calls use the adapter.
		adapter = new SafeZoneListAdapter(context);
		wifiListView = findViewById(R.id.net_wifilistview);
		adapter.setList(zoneWifiList);
		wifiListView.setAdapter(adapter);

		currentSsid = getCurrentWifiSsid();

		// Sets the initial state of the safe zone section from the saved reminder and zone values.
		updateSafeZoneSwitch(isChargeReminderOn());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with bindBleService in onResume, so the service is bound only while the screen is
		// in the foreground.
		unbindBleService();

	}

	@Override
	public void onRemoveItem(String val) {
		// Removal requests are ignored while either switch is off, leaving the saved list and the
		// adapter unchanged.
		if (chargeReminderSwitch.isChecked() && safeZoneSwitch.isChecked()) {
			SharedPrefsStrListUtil.removeStrListItem(context,
					getDeviceMac() + "ChargeZoneWifi", val);
			adapter.removeItem(val);
			refreshWifiUi();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentSsid = getCurrentWifiSsid();

		bindBleService();

		refreshWifiUi();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Open mode sets adapter type 2 and enables the add button with its normal image; closed mode
	 * sets type 0 and disables the button with the "no" image. Label colours and the SSID
	 * visibility rule are the same in both branches.
	 */
	@SuppressWarnings("deprecation")
	private void applySafeZoneMode(boolean isOpen) {

		if (isOpen) {
			adapter.setEnabledType(2);
		} else {
			adapter.setEnabledType(0);
		}

		if (isOpen) {
			((TextView) findViewById(R.id.settings_SafeZooTitle)).setTextColor(getResources().getColor(R.color.prox_white));
			((TextView) findViewById(R.id.settingsSafeZoneTxt)).setTextColor(getResources().getColor(R.color.prox_white));
			((TextView) findViewById(R.id.setting_add_wifi_txt)).setTextColor(getResources().getColor(R.color.prox_white));
			addWifiText.setTextColor(getResources().getColor(R.color.prox_white));
			currentSsid = getCurrentWifiSsid();
			addWifiText.setText(currentSsid);
			if (!zoneWifiList.contains(currentSsid) && !"".equals(currentSsid)) {
				addWifiText.setVisibility(View.VISIBLE);
				addWifiButton.setVisibility(View.VISIBLE);
			} else {
				addWifiText.setVisibility(View.INVISIBLE);
				addWifiButton.setVisibility(View.INVISIBLE);
			}
			addWifiButton.setEnabled(true);
			addWifiButton.setBackgroundResource(R.mipmap.settings_add);
		} else {
			((TextView) findViewById(R.id.settings_SafeZooTitle)).setTextColor(getResources().getColor(R.color.prox_white));
			((TextView) findViewById(R.id.settingsSafeZoneTxt)).setTextColor(getResources().getColor(R.color.prox_white));
			((TextView) findViewById(R.id.setting_add_wifi_txt)).setTextColor(getResources().getColor(R.color.prox_white));
			addWifiText.setTextColor(getResources().getColor(R.color.prox_white));
			currentSsid = getCurrentWifiSsid();
			addWifiText.setText(currentSsid);
			if (!zoneWifiList.contains(currentSsid) && !"".equals(currentSsid)) {
				addWifiText.setVisibility(View.VISIBLE);
				addWifiButton.setVisibility(View.VISIBLE);
			} else {
				addWifiText.setVisibility(View.INVISIBLE);
				addWifiButton.setVisibility(View.INVISIBLE);
			}
			addWifiButton.setEnabled(false);
			addWifiButton.setBackgroundResource(R.mipmap.settings_add_no);
		}
	}

	private void bindBleService() {
		// Releasing any earlier binding first means that repeated onResume calls never hold two
		// bindings at once.
		unbindBleService();
		Intent passedIntent = new Intent();
		passedIntent.putExtra("buttonType", -1);
		passedIntent.setClass(context, BleProfileService.class);
		startLocalService(context, passedIntent);
		// The result of bindService is recorded so that unbindBleService only calls unbindService
		// when a binding exists.
		isServiceBound = bindService(passedIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	private void unbindBleService() {

		// bleService is non-null only after onServiceConnected; the binding itself is released
		// whenever one is held. setCurrActivity(false) is sent while the reference is still valid.
		if (bleService != null) {
			bleService.setCurrActivity(false);
			bleService = null;
		}
		if (isServiceBound) {
			unbindService(serviceConnection);
			isServiceBound = false;
		}
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// The binder is cast to the service's LocalBinder, which only works for a service
			// running in the same process.
			bleService = ((BleProfileService.LocalBinder) service).getService();

			// Both lookups use the MAC taken from the intent in onCreate.
			connState = bleService.getDeviceManager(deviceMac);
			bleDeviceIndex = bleService.getBleDeviceIndex(deviceMac);
			
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// We are not binding anymore
			bleService = null;
		}
	};

	/**
	 * Refreshes only the SSID label and the add button visibility, using the same rule as the mode
	 * helpers; the button's enabled state and image are left as they are.
	 */
	private void refreshWifiUi() {
		runOnUiThread(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				currentSsid = getCurrentWifiSsid();
				addWifiText.setText(currentSsid);
				if (!zoneWifiList.contains(currentSsid)
						&& !"".equals(currentSsid)) {
					addWifiText.setVisibility(View.VISIBLE);
					if (("").equals(addWifiText.getText().toString())) {
					    addWifiButton.setVisibility(View.INVISIBLE);
					} else {
					    addWifiButton.setVisibility(View.VISIBLE);
					}
				    
				} else {
					addWifiText.setVisibility(View.INVISIBLE);
					addWifiButton.setVisibility(View.INVISIBLE);
				}
			}
		});

	}
}
