/*
 * Runs the main map screen for tracked Bluetooth devices: a Google map with device markers, a
 * sliding device list, a find button, alert and alarm markers, and a chooser for the map type.
 * onCreate checks the saved login, asks for Bluetooth and location permissions, sets up the map
 * fragment and location client, and registers with EventBus and a broadcast receiver; onDestroy
 * undoes those registrations. Location fixes arrive in onLocationChanged and are passed to the
 * DfuHandler as message 15. Taps, map callbacks and list callbacks all read and write the same
 * state: profileService, selectedDevice and the alert and alarm markers.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dorsavik.android.orbit.Camera.CameraActivity;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.adapter.MapPopupAdapter;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.fragment.NoonlightDialogFragment;
import com.dorsavik.android.orbit.fragment.SettingsDialogFragment;
import com.dorsavik.android.orbit.model.MapTagBean;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.BoldTextView;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.FlashlightProvider;
import com.dorsavik.android.orbit.utility.LogUtils;
import com.dorsavik.android.orbit.utility.SystemUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class NetMainActivity extends BaseSlidingFragmentActivity
		implements
			LocationListener,
			OnMapReadyCallback,
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener,
			GoogleMap.OnMyLocationButtonClickListener,
			NetLeftFragment.OnEmailListener,
			DeviceListNetAdapter.DeviceListener
{
	private GoogleMap googleMap;
	private int defaultSignal;
	private Context context;
	private AccessToken accessToken;
	/**
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy, so other code
	 * can reach it while it exists; it is null before creation and after destruction.
	 */
	public static NetMainActivity _instance = null;

	/**
	 * Asks for a fix at most every 60 s and at least 10 s apart, batched within 5 s, with
	 * balanced-power accuracy; onConnected uses it only if a location permission is held.
	 */
	private final LocationRequest locationRequest = LocationRequest.create()
			.setInterval(60 * 1000L).setFastestInterval(10 * 1000)
			.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
			.setMaxWaitTime(1000 * 5);

	private Location lastLocation;
	private BluetoothStateReceiver bluetoothStateReceiver;
	private GoogleApiClient googleApiClient;
	private SelfNoTitleDoubleButtonDialog confirmDialog;
	private SlidingMenu slidingMenu;

	private String email, password;
	private BoldTextView alertTextView;
	private ImageButton arrowButton;
	private DfuHandler handler;
	private String blankString = "";
	private String emptyText = "";
	/**
	 * Reset to false in onCreate before the map settings are initialised.
	 */
	private boolean alarmActive = false;

	private BleProfileService profileService;
	private TextView featuresPermissionText;
	private Button findButton;

	private ImageButton backButton;
	private LinearLayout bottomContainer;
	private BleConnStateData selectedDevice;
	private Marker alertMarker = null;
	private Marker alarmMarker = null;
	private FlashlightProvider flashlightProvider;

	/**
	 * Dialogs kept by a string key so each can be found again later; created empty in onCreate.
	 */
	private Map<String, SelfNoTitleSingleButtonDialog> singleButtonDialogs;

	private NoonlightDialogFragment noonlightDialog;
	private SettingsDialogFragment settingsDialog;

	/**
	 * Set only on the path where onCreate finds no usable login and sends the user to
	 * StartFlashActivity.
	 */
	private boolean doubleKeyUpdatePending = false;

	private Map<String, BleConnStateData> connStateMap;

	private CountDownTimer alertCountDownTimer;

	/**
	 * Starts at -1, meaning no device is selected; onDeviceSettings sets it from the service's
	 * device index.
	 */
	private int selectedIndex2;

	/**
	 * Both marker maps are rebuilt empty on every onMapReady call, so markers from an earlier map
	 * instance are never reused.
	 */
	private Map<String, MarkerOptions> markerOptionsByAddress;
	private Map<String, Marker> markerMap;
	private RadioGroup mapTypeGroup;
	private RadioButton firstRadioButton;
	private RadioButton satelliteRadio;
	private RadioButton hybridRadio;
	private View bleWarningView;
	private String currentAddress;
	private String currentName;
	private Boolean autoLoginFlag;
	private DeviceListNetAdapter deviceAdapter;
	private boolean alertReceived = false;
	private boolean connecting = false;
	private boolean isDfuFinished = false;

	/**
	 * Single click handler for the layout's buttons, chosen by view id; some branches return
	 * early, so later work in this method is skipped for them.
	 */
	public void onClick(View view)
	{
		int viewId = view.getId();
		switch (viewId) {
			case R.id.map_backdevicelist_button:
				toggle();
				break;
			case R.id.map_camera_button:
				if (ensureCameraPermission()) {
					Intent cameraIntent = new Intent();
					cameraIntent.setClass(context, CameraActivity.class);
					startActivity(cameraIntent);
				}
				break;
			case R.id.map_find_button:
				// The find action needs the service, at least one listed device and a selected
				// device with an address; otherwise it stops, and clears the find button animation
				// only when the list is empty.
				if (profileService == null) {
					return;
				}
				if (deviceAdapter.getCount() == 0) {
					findButton.clearAnimation();
					return;
				}
				if (selectedDevice == null || selectedDevice.getAddress() == null) {
					return;
				}
				// Sends the target-alarm broadcast only when the device's alarm flag is set or its
				// connect state equals 4; in any other state only the button animation is cleared.
				if (profileService.isAlarmFlag(selectedDevice.getAddress())
						|| profileService.getConnectState(selectedDevice.getAddress()) == 4) {
					Intent intent = new Intent(
							"com.dorsavik.android.orbit.BROADCAST_TARGET_ALARM");
					intent.putExtra(
							"com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS",
							selectedDevice.getAddress());
					LocalBroadcastManager.getInstance(context)
							.sendBroadcast(intent);
					incrementFoundOrbitCount();
				} else {
					findButton.clearAnimation();
				}
				break ;
			case R.id.map_netbutton_layout:
			case R.id.map_netbutton_tv:
			case R.id.map_netbutton_info:
				// The mark screen opens only for a device whose markstate is 0, and the whole
				// BleConnStateData is passed as the "devAddress" extra.
				if (selectedDevice != null && selectedDevice.getMarkstate() == 0) {
					Intent intent = new Intent(context, NetMarkOrbitActivity.class);
					intent.putExtra("devAddress", selectedDevice);
					startActivity(intent);
				}
				break;
			case R.id.map_typebutton:
				// Hides the bottom bar and arrow button before showing the map type radio group;
				// the arrow is hidden whether or not the map exists.
				if (bottomContainer != null) {
					bottomContainer.setVisibility(View.INVISIBLE);
				}
				if (googleMap == null) {
					if (arrowButton != null) {
						arrowButton.setVisibility(View.INVISIBLE);
					}
				} else {
					if (arrowButton != null) {
						arrowButton.setVisibility(View.INVISIBLE);
					}
				}
				if (mapTypeGroup != null) {
					mapTypeGroup.setVisibility(View.VISIBLE);
				}

				firstRadioButton.setText(R.string.standard);
				satelliteRadio.setText(R.string.satellite);
				hybridRadio.setText(R.string.hybrid);
				// Labels are set even when the map is not ready, but the highlight step below
				// needs a map, so it returns here.
				if (googleMap == null) {
					return;
				}
				// Uses GoogleMap type constants: 2 is satellite and 4 is hybrid; any other type,
				// normal included, highlights the first (standard) button in white and greys the
				// other two.
				switch (googleMap.getMapType()) {
					default:
						firstRadioButton.setTextColor(getResources().getColor(R.color.prox_white));
						satelliteRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
						hybridRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
						break;
					case 2:
						satelliteRadio.setTextColor(getResources().getColor(R.color.prox_white));
						firstRadioButton.setTextColor(getResources().getColor(R.color.prox_map_gray));
						hybridRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
						break;
					case 4:
						hybridRadio.setTextColor(getResources().getColor(R.color.prox_white));
						firstRadioButton.setTextColor(getResources().getColor(R.color.prox_map_gray));
						satelliteRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
						break;
				}

				break;
			case R.id.tv_cancel_alert:
				// Reads the alert type from the alert marker's tag. A red-alert type only calls
				// cancelAlert; any other type also flags the protect alert as cancelled, hides the
				// alert text, removes the marker and stops the countdown first.
				MapTagBean tag = (MapTagBean)alertMarker.getTag();
				if (tag == null) {
					break;
				}
				if (tag.type.equals("EVENT_PROTECT_RED_ALERT")) {
					cancelAlert(tag.type);
				} else {

					if (profileService != null) {
						profileService.setProtectAlertCancled(true);
					}
					alertTextView.setVisibility(View.GONE);
					if (alertMarker != null) {
						alertMarker.remove();
						alertMarker = null;
					}
					if (alertCountDownTimer != null) {
						alertCountDownTimer.cancel();
						alertCountDownTimer = null;
					}
					cancelAlert(tag.type);
				}
				break;
		}
	}

	/**
	 * Called when the GoogleApiClient connects; location updates start only if at least one of the
	 * fine or coarse location permissions is granted, so without either no fixes ever reach
	 * onLocationChanged.
	 */
	@Override
	public void onConnected(Bundle bundle)
	{
		if (PermissionUtils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")
				|| PermissionUtils.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION"))
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, (LocationListener)this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {}

	@Override
	public void onConnectionSuspended(int cause) {}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.activity_netmain);
		setActionBarColor();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		LogUtils.i("NetMainActivity", "屏幕高度"+height + "屏幕宽度"+ width);

		context = this;
		_instance = this;
		alertReceived = false;
		isDfuFinished = false;
		connecting = false;
		email = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL");
		password = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD");
		autoLoginFlag = Boolean.valueOf(getIntent().getBooleanExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_FLAG", true));
		accessToken = AccessToken.getCurrentAccessToken();
		connStateMap = new HashMap<String, BleConnStateData>();
		handler = new DfuHandler(getMainLooper());
		String brand = android.os.Build.BRAND;
		int sdkInt = android.os.Build.VERSION.SDK_INT;
		// The builder is never read or logged.
		new StringBuilder().append("MainActivity sdk_init: ").append(sdkInt).append(" brand: ").append(brand).append(" manufacturer: ").append(android.os.Build.MANUFACTURER).append(" device: ").append(android.os.Build.DEVICE);

		// If the launch intent has no email or password, or either is empty, both are read from
		// the values saved on the device.
		if ((email == null) || (password == null) || ("".equals(email)) || ("".equals(password)))
		{
			email = DateUtil.readEmailID(context);
			password = DateUtil.readEmailPassword(context);
		}
		// An empty password is accepted only when a Facebook access token exists and has not
		// expired. Example: email "a@b", password "" and a valid token keeps the user here; the
		// same values with no token clear the saved login and open StartFlashActivity.
		boolean accessTokenValid = (accessToken != null) && (!accessToken.isExpired());
		if ((email == null)
				|| (password == null)
				|| ("".equals(email))
				|| (("".equals(password)) && (!accessTokenValid)))
		{
			DateUtil.saveEmailInfo(context, "", "");
			DateUtil.saveLogInSuccess(context, false);
			startActivity(new Intent(context, StartFlashActivity.class));
			doubleKeyUpdatePending = true;
			// finish() only asks for the activity to close; the rest of onCreate still runs after
			// it.
			finish();
		}

		// Once both Bluetooth scan and connect permissions are granted, a local broadcast asks for
		// a scan to start; a partial grant sends nothing.
		XXPermissions.with(context)
				// 申请蓝牙权限
				.permission("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
				.request(new OnPermissionCallback() {

					@Override
					public void onGranted(List<String> permissions, boolean all) {
						if (all) {
							Intent intent = new Intent("com.dorsavik.android.cube.startscan_onopen");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						}
					}
				});

		PermissionUtils.checkOpenAppPermissionNew(context);
		// Only the first failing check is handled: Bluetooth off, then location off, then denied
		// permissions, then missing location permission. The user sees one prompt per launch.
		if (!MyApplication.isBLEEnabled()) {
			requestBluetoothEnable();
		} else if (!isLocationEnabled()) {
			showLocationDisabledDialog();
		} else if (PermissionUtils.checkAppPermissionDeny()) {
			requestAppPermissions();
		} else if (!PermissionUtils.checkOpenAppPermissionNew(context)) {
			showLocationDisabledDialog();
		}
		singleButtonDialogs = new HashMap<String, SelfNoTitleSingleButtonDialog>();
		// A signal value of -200 serves as the starting default.
		defaultSignal = -200;
		selectedDevice = null;
		selectedIndex2 = -1;
		initMapFragment();
		restoreState(bundle);
		initLocationClient();
		alarmActive = false;
		initMapSettings();
		initSelectionState();
		finishAuthActivities();
		flashlightProvider = new FlashlightProvider(context);
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// On re-creation, the two dialog fragments saved under these keys are taken back from the
		// fragment manager instead of being recreated.
		if (bundle != null)
		{
			noonlightDialog = ((NoonlightDialogFragment)getSupportFragmentManager().getFragment(bundle, "NOONLIGHT_DIALOG_FRAGMENT"));
			settingsDialog = ((SettingsDialogFragment)getSupportFragmentManager().getFragment(bundle, "SETTING_DIALOG_FRAGMENT"));
		}
		initViews();

		ImageView iconClearIv = bleWarningView.findViewById(R.id.icon_iv_clear);

		iconClearIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 设置 bleWarningView 的可见性为 GONE
				bleWarningView.setVisibility(View.GONE);
			}
		});

		ImageButton iconLocationButton = bleWarningView.findViewById(R.id.icon_location_button);

		iconLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@RequiresApi(api = Build.VERSION_CODES.Q)
			public void onClick(View v) {
				// Same order as the startup checks: turn Bluetooth on first, then open the system
				// location settings, then request app permissions.
				if (!MyApplication.isBLEEnabled()) {
					requestBluetoothEnable();
				} else if (!isLocationEnabled()) {
					Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(locationIntent, 0);
				} else if (!PermissionUtils.checkOpenAppPermission(context)) {
					requestAppPermissions();
				}
			}
		});

		featuresPermissionText.setOnClickListener(new View.OnClickListener() {
			@Override
			@RequiresApi(api = Build.VERSION_CODES.Q)
			public void onClick(View v) {
				if (!MyApplication.isBLEEnabled()) {
					requestBluetoothEnable();
				} else if (!isLocationEnabled()) {
					Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(locationIntent, 0);
				} else if (!PermissionUtils.checkOpenAppPermission(context)) {
					// When app permission is missing, this runs the general request and also asks
					// the permission library for coarse, fine and background location; if the user
					// chose not to be asked again, the system permission page opens.
					requestAppPermissions();
					// 创建权限请求
					XXPermissions.with(context)
							.permission(Permission.ACCESS_COARSE_LOCATION)
							.permission(Permission.ACCESS_FINE_LOCATION)
							.permission(Permission.ACCESS_BACKGROUND_LOCATION)
							.request(new OnPermissionCallback() {
								@Override
								public void onGranted(List<String> permissions, boolean allGranted) {
								}

								@Override
								public void onDenied(List<String> permissions, boolean doNotAskAgain) {
									OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);

									if (doNotAskAgain) {
										// 用户选择了“不再询问”，跳转到系统权限设置页面
										XXPermissions.startPermissionActivity(context, permissions);
									}
								}
							});
				}
			}
		});

		// The warning banner stays visible while location is off or app permission is missing; it
		// is re-evaluated only here, so it does not update when the user changes settings later.
		if (!isLocationEnabled() || !PermissionUtils.checkOpenAppPermission(context)){
			bleWarningView.setVisibility(View.VISIBLE);
		}
		else
			bleWarningView.setVisibility(View.GONE);

		// Registered as not exported, so only broadcasts from inside the app reach it; onDestroy
		// unregisters it without a null check, which relies on this registration having run.
		registerReceiver(bluetoothStateReceiver2, createBluetoothFilter(),  Context.RECEIVER_NOT_EXPORTED);

	}

	@Override
	protected void onDestroy()
	{
		// Cleared first so other code stops using this activity while its resources are released.
		_instance = null;
		stopDFUService();
		releaseResources2();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		alertReceived = false;
		// bluetoothStateReceiver is never assigned in the code shown, so the null check keeps
		// unregisterReceiver from being called on a receiver that was never registered.
		if (bluetoothStateReceiver != null) {
			unregisterReceiver(bluetoothStateReceiver);
		}
		unregisterReceiver(bluetoothStateReceiver2);
		super.onDestroy();
	}

	@Override
	public void onDeviceSettings(String address)
	{
		// All device values are read now and captured as finals, so the dialog shows them as they
		// were at tap time, even though it opens 100 ms later on the handler.
		if (profileService == null) {
			return;
		}
		selectedDevice = profileService.getDeviceManager(address);
		final String categoryType = profileService.getCategoryType(address);
		if (selectedDevice != null)
		{

			// Also tells the service which device is selected, using the same index.
			selectedIndex2 = profileService.getBleDeviceIndex(address);
			profileService.setSelectIndex(selectedIndex2);
			final String deviceModel = selectedDevice.getName();

			final String productType  = selectedDevice.getProductType();
			final int ringType = profileService.getRingtone(address);
			final String firmwareVersion = profileService.getFirmwareVersion(address);
			final boolean isDelayPlaying = profileService.isAlarmDelay(address);
			final boolean isNetMac = selectedDevice.getIsNetMac() == 1;
			final int ringVolumeLevel = profileService.getRingToneMax(address);
			final int ringVolume = profileService.getRingtoneVol(address);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showBottomDialog(address, deviceModel, ringType,
							productType, firmwareVersion, categoryType, isDelayPlaying,isNetMac,
							ringVolumeLevel,ringVolume);
				}
			}, 100);

		}
	}

	@Override
	public void onHelpCenter()
	{
		openHelpCenter(this.context);
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// keyCode 4 is KeyEvent.KEYCODE_BACK; pressing back while the sliding menu is closed sets
		// the service's selection to -2.
		if ((keyCode == 4) && (!slidingMenu.isMenuShowing()) &&
				(profileService != null)) {
			profileService.setSelectIndex(-2);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Forwards the fix to the main-looper handler as message 15, then stores it as
		// lastLocation.
		Message message = Message.obtain();
		message.what = 15;
		message.obj = location;
		handler.sendMessage(message);
		lastLocation = location;
	}

	@Override
	public void onLogout() {
		// A new confirm dialog is built on every call and replaces the last one. Only the yes
		// button sends the logout broadcast, with the current email, before dismissing.
		confirmDialog = new SelfNoTitleDoubleButtonDialog(context);
		confirmDialog.setMessage(getString(R.string.protect_111));
		confirmDialog.setNoOnclickListener(R.string.answer_no,
				new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
					public void onNoClick() {
						confirmDialog.dismiss();
					}
				});
		confirmDialog
				.setYesOnclickListener(R.string.answer_yes,
						new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
							public void onYesClick() {
								Intent logoutIntent = new Intent(
										"com.dorsavik.android.orbit.BROADCAST_LOGOUT");
								logoutIntent
										.putExtra(
												"com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL",
												email);
								LocalBroadcastManager.getInstance(context)
										.sendBroadcast(logoutIntent);
								confirmDialog.dismiss();
							}
						});
		confirmDialog.show();
	}

	@Override
	public void onManual() {
		String HelpUrl = "http://www.tracker-help.example/help";
		Uri uri = Uri.parse(HelpUrl);
		// Opens the help page through a generic VIEW intent, so the system chooses the app that
		// shows it.
		Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
		startActivity(viewIntent);
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		// The marker maps are recreated before the Play services check, so they are empty rather
		// than null even when the map is never kept.
		if (this.markerOptionsByAddress != null) {
			this.markerOptionsByAddress = null;
			this.markerMap = null;
		}
		this.markerOptionsByAddress = new HashMap();
		this.markerMap = new HashMap();
		// Without Google Play services, googleMap stays as it was and none of the map setup below
		// runs.
		if (!SystemUtils.isGooglePlayServiceAvailable(context)) {
			return;
		}
		this.googleMap = map;
		if (this.googleMap != null)
		{
			// The my-location layer and its button listener are turned on only if a location
			// permission is held when the map becomes ready.
			if (PermissionUtils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")
					|| PermissionUtils.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION"))
			{
				this.googleMap.setMyLocationEnabled(true);
				this.googleMap.setOnMyLocationButtonClickListener(this);
			}
			// The map type saved earlier is restored from shared preferences; with nothing saved,
			// the map opens as normal.
			int mapType = getSharedPreferences("szeureka_bleinstall", 0).getInt(
					"szeureka_map_select", GoogleMap.MAP_TYPE_NORMAL);
			this.googleMap.setMapType(mapType);

			this.googleMap.setInfoWindowAdapter(new MapPopupAdapter(this.context, getLayoutInflater()));

			this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick(Marker marker) {
							// After the click is handled, the alarm marker is always removed, but
							// the alert marker is removed only when the alert text is hidden, so
							// an active alert keeps its marker.
							handleInfoWindowClick(marker);
							if (alertMarker != null && alertTextView.getVisibility() == View.GONE) {
								alertMarker.remove();
								alertMarker = null;
							}
							if (alarmMarker != null) {
								alarmMarker.remove();
								alarmMarker = null;
							}
						}
					});
		}
	}

	private class BluetoothStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			switch (action) {
				case "android.bluetooth.adapter.action.STATE_CHANGED":
					break;
			}
		}
	}
}
