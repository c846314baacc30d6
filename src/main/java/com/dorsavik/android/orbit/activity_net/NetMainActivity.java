/*
 * Main screen for a networked tracker account. It binds to a BLE profile service and listens for
 * that service's broadcasts: connection, battery, signal, find-button, firmware update, login,
 * logout, account deletion and device-list events. Most events become messages for the handler, so
 * list, marker and dialog updates run on the main thread. When the service connects, the activity
 * resets its cached connection states and refreshes the list. It then logs in automatically with a
 * Facebook token or stored email and password, or treats the device list as already available if
 * the service holds a login cookie.
 */
package com.dorsavik.android.orbit.activity_net;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.fragment.NoonlightDialogFragment;
import com.dorsavik.android.orbit.fragment.SettingsDialogFragment;
import com.dorsavik.android.orbit.model.ProtectContactBean;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.service.LocationService;
import com.dorsavik.android.orbit.ui.AutofitRegularTextView;
import com.dorsavik.android.orbit.ui.BoldTextView;
import com.dorsavik.android.orbit.ui.SelfDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfEditePasswordDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleDeleteButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfSingleButtonDialog;
import com.dorsavik.android.orbit.ui.Self_ProgressDialog;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.FlashlightProvider;
import com.dorsavik.android.orbit.utility.LogUtils;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.dorsavik.android.suta.async.DeviceConnectTask;
import com.dorsavik.android.suta.bluetooth.BluetoothManager;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Also acts as the location listener, the map-ready callback, the Google API client callbacks, the
 * email callback of the left menu fragment and the listener for per-device actions in the list
 * adapter.
 */
public class NetMainActivity extends BaseSlidingFragmentActivity implements LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener, NetLeftFragment.OnEmailListener,DeviceListNetAdapter.DeviceListener 
{
	/**
	 * Callback pair kept in bleScanController, so a pending scan prompt can be confirmed or
	 * cancelled.
	 */
	interface BleScanController {
		void onConfirm();

		void onCancel();
	}

	private class BluetoothStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// adapter state changes are recognised but not acted on
			switch(action)
			{
				case "android.bluetooth.adapter.action.STATE_CHANGED": {
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	protected static final int BATTERY_MIN_LEVEL = 40;
	/**
	 * The three timing constants are in milliseconds and are used only to build locationRequest
	 * below.
	 */
	protected static final int FAST_LOCAL_DELAY = 10*1000;//毫秒
	protected static final int LOCAL_DELAY = 60*1000;//毫秒
	protected static final int REQUEST_ENABLE_BT = 2;
	protected static final String TAG = "NetMainActivity";
	protected static final int WAIT_LOCAL_DELAY = 5*1000;//毫秒
	public static NetMainActivity _instance;
	public static boolean isMainActivityForeground = false;
	private static NetMainActivity instance;

	/* Google Map */
	private GoogleMap googleMap;
	private TextView noDeviceText;
	/**
	 * Both marker maps are keyed by device address string, so each address has at most one marker
	 * and one marker description.
	 */
	private Map<String, MarkerOptions> markerOptionsByAddress;
	private Map<String, Marker> markerMap;
	private Location lastLocation;
	private String addressText;
	private GoogleApiClient googleApiClient;
	private CountDownTimer alertCountDownTimer;
	private int screenWidth;
	private int screenHeight;
	private int listHeight;
	private int footerHeight;
	private List<ProtectContactBean> protectContacts;
	private BluetoothStateReceiver bluetoothStateReceiver;
	private RelativeLayout contentLayout;
	private ListView deviceListView;
	private ScrollView scrollView;
	private FlashlightProvider flashlightProvider;
	private LinearLayout bottomLayout;
	private RelativeLayout pullUpLayout;
	private AccessToken accessToken;
	private ImageView footTopDivide;
	/**
	 * Receives the numbered messages posted from the broadcast receiver and the service
	 * connection; several are cleared with removeMessages before sending, so only one copy is ever
	 * queued.
	 */
	private DfuHandler handler;
	private Button confirmButton;
	private LinearLayout footerContainer;
	private ImageButton menuButton;
	private AutofitRegularTextView titleTextView;
	private Animation blinkAnimation;
	private RadioGroup mapTypeGroup;
	MyApplication application;
	private RadioButton firstRadioButton;
	private BluetoothDevice bluetoothDevice;
	private RadioButton satelliteRadio;
	private String dfuAddress;
	private RadioButton hybridRadio;
	private String dfuProductType;
	private ImageButton addButton;
	private int selectedPosition;
	private BoldTextView headerTextView;
	private BroadcastReceiver connectionReceiver;
	private LinearLayout bottomContainer;
	private BroadcastReceiver bluetoothGattReceiver;
	private View bleWarningView;
	private BroadcastReceiver alarmReceiver;
	public BluetoothManager bluetoothManager;
	private ImageButton locationButton;
	private BroadcastReceiver connectionStateReceiver;
	private View dividerView;
	private DeviceConnectTask connectTask;
	private TextView featuresPermissionText;
	private BleScanController bleScanController;
	private String email;
	private String currentAddress;
	private String password;
	private Runnable timeoutRunnable;
	// true or false for auto login
	private Boolean autoLoginFlag;
	/**
	 * Last result code from the login-state broadcast, or -200 when that broadcast carries no
	 * code.
	 */
	private int loginState;
	private String deviceName;
	private int pendingAction;
	private String deviceType;
	private String alarmInfo;

	/* Dialogs */
	private SelfEditePasswordDialog passwordDialog;
	private SelfNoTitleDoubleButtonDialog deleteDialog;
	private SelfNoTitleSingleButtonDialog singleButtonDialog;
	private SelfNoTitleDoubleButtonDialog addContactDialog;
	private SelfDoubleButtonDialog doubleButtonDialog2;
	private Context context;
	private NoonlightDialogFragment noonlightDialog;
	private NetLeftFragment leftFragment;
	private SettingsDialogFragment settingsDialog;
	private SlidingMenu slidingMenu;
	private SelfSingleButtonDialog messageDialog;
	private BleProfileService bleProfileService;
	private SelfNoTitleDoubleDeleteButtonDialog deleteAccountDialog;
	private LocationService locationService;
	private SelfNoTitleDoubleButtonDialog confirmDialog;
	/**
	 * Service-side index of the device named by the last find-phone or find-button broadcast; -1
	 * when the extra is missing.
	 */
	private int deviceIndex;
	private BleConnStateData selectedDevice;
	private int alarmDeviceIndex;
	private DeviceListNetAdapter deviceAdapter;
	private Map<String, SelfNoTitleSingleButtonDialog> singleButtonDialogs;
	/**
	 * Cleared every time the BLE service connects, so cached states never outlive a service
	 * binding.
	 */
	private Map<String, BleConnStateData> connStateMap;
	private SupportMapFragment mapFragment;
	private RelativeLayout noDeviceLayout;
	/**
	 * While true, ready-for-DFU broadcasts are ignored entirely.
	 */
	private boolean alertReceived = false;
	/**
	 * Set when a DFU start message is posted, so a second ready broadcast cannot queue another
	 * start while this flag holds.
	 */
	private boolean connecting = false;
	private boolean isDfuFinished = false;
	/**
	 * Passed to dfuConnectAddr after a DFU error broadcast; -1 until a DFU device is chosen.
	 */
	private int dfuDeviceIndex = -1;
	private String deviceAddress = "";
	private String lastDeviceAddress = "";
	private Self_ProgressDialog progressDialog = null;
	private SelfDoubleButtonDialog doubleButtonDialog = null;
	private SelfNoTitleSingleButtonDialog alertDialog = null;
	private int pendingDeviceIndex = -1;
	private boolean alarmActive = false;
	private boolean geoSafeDialogShowing = false;
	private int connectRetries = 0;
	private Marker alertMarker = null;
	private Marker alarmMarker = null;
	private boolean isFastRefresh = false;
	/**
	 * Becomes true when a device-list broadcast arrives, or at service connection if the service
	 * already holds a login cookie.
	 */
	private boolean hasDeviceList = false;
	private boolean hasPendingNoonlightDialog = false;
	/**
	 * Set just before finish() on logout or account deletion, so teardown can tell a deliberate
	 * exit from a normal close.
	 */
	private boolean isLoggingOut = false;
	/**
	 * Fused location updates: about every 60 000 ms, never faster than 10 000 ms, balanced power,
	 * and delivery held back at most 5 000 ms.
	 */
	private final LocationRequest locationRequest = LocationRequest.create().setInterval(LOCAL_DELAY).setFastestInterval(FAST_LOCAL_DELAY).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setMaxWaitTime(WAIT_LOCAL_DELAY);

	/* Broadcasts from the BLE service, DFU and account handling */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared against each constant in turn, and the first match wins;
			// actions that match nothing fall through without effect.
			String action = intent.getAction();
			LogUtils.i("NetMainActivity", "action==" + action);
			if ("com.dorsavik.android.orbit.ready_dfu".equals(action)) {
				int readyIndex = intent.getIntExtra("com.dorsavik.android.orbit.extra_ready_dfu", -1);
				// An active alert blocks firmware update starts, so the alarm UI is not
				// interrupted.
				if (alertReceived) {
					return;
				}
				// A start needs all of these: a non-negative index, a bound service that reports
				// the device can update, no finished DFU and no start in flight. For example,
				// index 3 with all checks passing sets connecting and posts what=1 with arg1=3.
				if (readyIndex >= 0 && bleProfileService != null && bleProfileService.isCandfu(readyIndex)
						&& !isDfuFinished && !connecting) {
					connecting = true;
					Message message = Message.obtain();
					message.what = 1;
					message.arg1 = readyIndex;
					handler.sendMessage(message);
				}
			} else if ("com.dorsavik.android.orbit.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
				int progress = intent.getIntExtra("com.dorsavik.android.orbit.dfu.extra.EXTRA_DATA", 0);
				int partCurrent = intent.getIntExtra("com.dorsavik.android.orbit.dfu.extra.EXTRA_PART_CURRENT", 1);
				int partsTotal = intent.getIntExtra("com.dorsavik.android.orbit.dfu.extra.EXTRA_PARTS_TOTAL", 1);
				// Positive values go out as a percentage on a fixed 0–100 scale, so 45 becomes
				// dispatchDfuProgressFull(0, 45, 100, false, false). Zero or negative values go to
				// dispatchDfuProgress with the part counters, which default to 1.
				if (progress > 0) {
					dispatchDfuProgressFull(0, progress, 100, false, false);
				} else {
					dispatchDfuProgress(progress, partCurrent, partsTotal, false, false);
				}
			} else if ("com.dorsavik.android.orbit.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
				int error = intent.getIntExtra("com.dorsavik.android.orbit.dfu.extra.EXTRA_DATA", 0);
				// Only an error-type extra of exactly 1 flags the failure as an error; a missing
				// extra counts as 0.
				boolean isError = intent.getIntExtra("com.dorsavik.android.orbit.dfu.extra.EXTRA_ERROR_TYPE", 0) == 1;
				dispatchDfuProgress(error, 0, 0, true, isError);
				// After reporting the failure, the service is asked to reconnect the device stored
				// in dfuDeviceIndex.
				bleProfileService.dfuConnectAddr(dfuDeviceIndex);
			} else if (action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_STATE")) {
				int state = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_STATE", -200);
				loginState = state;
				// Only codes 0, -101 and -100 persist the current email and password; any other
				// code, including the -200 default, only updates loginState.
				if (state == 0) {
					DateUtil.saveEmailInfo(NetMainActivity.this.context, email, password);
				} else if (state == -101) {
					DateUtil.saveEmailInfo(NetMainActivity.this.context, email, password);
				} else if (state == -100) {
					DateUtil.saveEmailInfo(NetMainActivity.this.context, email, password);
				}
			} else if (action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_DELETEACCOUNT_STATE")) {
				// Account deletion always returns to the login screen with the first-start flag
				// false, then closes this activity.
				Intent loginIntent = new Intent(NetMainActivity.this, NetFaceBookLogInActivity.class);
				loginIntent.putExtra("szeureka_blefirst_start", false);
				startActivity(loginIntent);
				isLoggingOut = true;
				finish();
			} else if (action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_GETDEVICESLIST_STATE")) {
				// Code 0 means a fresh list. The adapter, the markers and message 19 are
				// refreshed, and removing 19 before sending leaves exactly one copy queued.
				if (intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_GETDEVICESLIST_STATE", -1) == 0) {
					updateDevicesList();
					refreshMarkers();
					handler.removeMessages(19);
					handler.sendEmptyMessage(19);
					refreshDeviceList2();
				}
				// An empty adapter is refreshed even when the list request failed, so the
				// no-device view can appear.
				if (deviceAdapter.getCount() == 0) {
					refreshDeviceList2();
				}
				hasDeviceList = true;
				// Debounced: each list broadcast pushes message 12 back 500 ms, so a burst of
				// broadcasts triggers it once, 500 ms after the last.
				handler.removeMessages(12);
				handler.sendEmptyMessageDelayed(12, 500L);
			} else if (!action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_FCM_GETDEVICESLIST_STATE")) {
				if (action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_FCM_INFO")) {
					String fcm = intent.getStringExtra("fcm");
					String address = intent.getStringExtra("address");
					// Shows the FCM text for the given address in a one-button dialog, then
					// refreshes the view state.
					showDeviceDialog(address, fcm, com.dorsavik.android.orbit.R.string.ok);
					updateViewState();
				} else if (action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_LOGOUT_STATE")) {
					// Only logout code 0 leaves the screen, after a 500 ms delay; other codes
					// change nothing.
					if (intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGOU_STATE", -1) == 0) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent loginIntent = new Intent(NetMainActivity.this, NetFaceBookLogInActivity.class);
								loginIntent.putExtra("szeureka_blefirst_start", false);
								startActivity(loginIntent);
								isLoggingOut = true;
								finish();
							}
						}, 500L);
					}
				} else if ("com.dorsavik.android.orbit.proximity.BROADCAST_BLUETOOTH_OFF".equals(action)) {
					// Replaces any queued message 17 so a bluetooth-off storm is handled once.
					handler.removeMessages(17);
					handler.sendEmptyMessage(17);
				} else if ("com.dorsavik.android.orbit.proximity.BROADCAST_FINDPHONE".equals(action)) {
					deviceIndex = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_OBJECT",
							-1);
					int alarmFlag = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_ALARM_FLAG", 0);
					// The device is looked up in the service by index rather than read from the
					// intent.
					selectedDevice = bleProfileService.getDeviceManager(deviceIndex);
					updateFindButton(alarmFlag);
					deviceAdapter.updateItem(selectedDevice);
					updateViewState();
					int position = deviceAdapter.getPosition(selectedDevice);
					deviceAdapter.setClickPosition(position);
					// The list scrolls to the device only while it is alarming (flag above 0) and
					// the panel is collapsed.
					if (alarmFlag > 0 && !isPanelExpanded()) {
						smoothScrollToClicked();
					}
					new StringBuilder().append("BROADCAST_ORBITFINDPHONE position ").append(position);
				} else if ("com.dorsavik.android.orbit.proximity.BROADCAST_FINBUTTON_STATE".equals(action)) {
					deviceIndex = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_OBJECT",
							-1);
					new StringBuilder().append("BROADCAST_DISCONNECTFINDBUTTON_STATE deviceIndex ")
							.append(deviceIndex);
					int alarmFlag = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_ALARM_FLAG", 0);
					// Unlike find-phone, this branch takes the device snapshot from the intent's
					// "obj" parcelable and also redraws its map marker.
					selectedDevice = (BleConnStateData) intent.getParcelableExtra("obj");
					boolean popPlayStore = intent.getBooleanExtra("com.dorsavik.android.orbit.proximity.EXTRA_POP_PLAYSTOREFLAG",
							false);
					updateFindButton(alarmFlag);
					deviceAdapter.updateItem(selectedDevice);
					updateViewState();
					updateMarker(selectedDevice.getAddress(), selectedDevice.getProductType());
					int position = deviceAdapter.getPosition(selectedDevice);
					// A negative position means the device is not in the adapter, so no item is
					// marked or scrolled to.
					if (position >= 0) {
						deviceAdapter.setClickPosition(position);
						if (alarmFlag > 0 && !isPanelExpanded()) {
							smoothScrollToClicked();
						}
						new StringBuilder().append("BROADCAST_DISCONNECTFINDBUTTON_STATE position ").append(position);
					}
					if (popPlayStore) {
						// The store prompt runs 100 ms later, and repeated requests collapse into
						// one message 26.
						handler.removeMessages(26);
						handler.sendEmptyMessageDelayed(26, 100L);
					}
				} else if ("com.dorsavik.android.orbit.lost_addr".equals(action)) {
					// Redraws the marker for the lost device from the MAC address and product type
					// extras.
					updateMarker(intent.getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS"),
							intent.getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_TYPE"));
				} else if ("com.dorsavik.android.orbit.proximity.BROADCAST_UPDATE_NEWPASSWORD".equals(action)) {
					// Keeps the new password both here, for later saves, and in the left menu
					// fragment.
					password = intent.getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_UPDATE_NEWPASSWORD");
					leftFragment.updatePassword(password);
				} else if (!"com.dorsavik.android.orbit.proximity.BROADCAST_UPDATE_LASTLOCATION".equals(action)
						&& !"com.dorsavik.android.orbit.found_device_bynear".equals(action)
						&& !"com.dorsavik.android.orbit.newmarkoption".equals(action)) {
					if ("com.dorsavik.android.orbit.proximity.BROADCAST_BATTERY_LEVEL".equals(action)) {
						// Battery and RSSI snapshots share message 16. Only the battery path also
						// checks whether to show the low-battery dialog.
						BleConnStateData stateData = (BleConnStateData) intent.getParcelableExtra("obj");
						Message message = Message.obtain();
						message.what = 16;
						message.obj = stateData;
						handler.sendMessage(message);
						showLessBatteryDialog();
					} else if ("com.dorsavik.android.orbit.proximity.BROADCAST_RSSI_VALUE".equals(action)) {
						BleConnStateData stateData = (BleConnStateData) intent.getParcelableExtra("obj");
						Message message = Message.obtain();
						message.what = 16;
						message.obj = stateData;
						handler.sendMessage(message);
					} else if ("com.dorsavik.android.orbit.proximity.BROADCAST_DISCONNECTED_STATE".equals(action)) {
						// Disconnect and connect events are forwarded as messages 18 and 20, each
						// carrying the device snapshot as its obj.
						Message message = Message.obtain();
						message.what = 18;
						message.obj = (BleConnStateData) intent.getParcelableExtra("obj");
						handler.sendMessage(message);
					} else if ("com.dorsavik.android.orbit.proximity.BROADCAST_CONNECTED_STATE".equals(action)) {
						Message message = Message.obtain();
						message.what = 20;
						message.obj = (BleConnStateData) intent.getParcelableExtra("obj");
						handler.sendMessage(message);
					}
				}
			}
		}
	};

	private final ServiceConnection bleServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Cast to the service's LocalBinder, so the service must run in this process.
			bleProfileService = ((BleProfileService.LocalBinder) service).getService();
			bleProfileService.setSelectIndex(-2);
			bleProfileService.setCurrActivity(true);
			
			// Emptied before the list refresh, so the list is rebuilt only from data the newly
			// bound service reports.
			connStateMap.clear();
			
			refreshDeviceList2();
			
			// Message 22 follows 500 ms after binding, giving the list refresh time to settle.
			handler.sendEmptyMessageDelayed(22, 500);
			if (autoLoginFlag) {
				autoLoginFlag = false;
				// With auto login and no devices yet, message 29 is queued for 2 s later.
				if (deviceAdapter.getCount() == 0) {
					handler.sendEmptyMessageDelayed(29, 2000);
				}
			}
			// No email cookie means no session. A Facebook token that is present and unexpired is
			// tried first; otherwise the stored email and password are used.
			if (bleProfileService.getEmailIDCookie() == null) {
				boolean accessTokenValid = accessToken != null && !accessToken.isExpired();
				if (accessTokenValid) {
					bleProfileService.Command2_AutoFaceBookLogIn(accessToken.getToken());
				} else {
					email = DateUtil.readEmailID(context);
					password = DateUtil.readEmailPassword(context);
					// Missing or empty stored credentials are wiped and login success is saved as
					// false, so no login is attempted.
					if (email == null || password == null || "".equals(email) || "".equals(password)) {
						DateUtil.saveEmailInfo(context, "", "");
						DateUtil.saveLogInSuccess(context, false);
					} else {
						bleProfileService.Command2_AutoLogIn(email, password);
					}
				}
			} else {
				hasDeviceList = true;
			}
			// Periodic list updates start whether or not a login was just sent.
			bleProfileService.startTimedUpdatesDevicesList();
			isPermissionStateValid();
			// A pending protect alert is shown once and then cleared in the service, so a later
			// rebind does not show it again; the alarm-info string below works the same way.
			if (bleProfileService.getProtectAlertBean() != null) {
				showProtectAlert(bleProfileService.getProtectAlertBean());
				bleProfileService.setProtectAlertBean(null);
			}
			if (!TextUtils.isEmpty(bleProfileService.getProtectAlarmInfo())){
				loadProtectContacts(bleProfileService.getProtectAlarmInfo());
				bleProfileService.setProtectAlarmInfo(null);
			}
			MessageEvent msg = new MessageEvent();
			// Asks EventBus subscribers to register all geo safe zones now that the service is
			// available.
			msg.setRequest("request add all geo safe zone");
			EventBus.getDefault().post(msg);
		}
		 
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropped so later code can tell the binding is gone.
			bleProfileService = null;
		}

	};

	/**
	 * Binding success needs no action here; only the disconnect callback clears the location
	 * service reference.
	 */
	private final ServiceConnection locationServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			locationService = null;
		}
	};

}
