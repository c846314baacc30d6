/*
 * Main screen for a networked tracker account. It binds to a BLE profile service and listens for
 * that service's broadcasts: connection, battery, signal, find-button, firmware update, login,
 * logout, account deletion and device-list events. Most events become messages for the handler, so
 * list, marker and dialog updates run on the main thread. When the service connects, the activity
 * resets its cached connection states and refreshes the list. It then logs in automatically with a
 * Facebook token or stored email and password, or treats the device list as already available if
 * the service holds a login cookie.
 *
 * Runs the network-side device screen: it keeps a device list, a map, BLE scanning for a
 * firmware-update target, firmware-update progress and help-center access in step with a bound
 * BleProfileService. Scan results go through leScanCallback, which turns matches against
 * dfuTargetAddress and deviceModel into handler messages. Firmware-update results from the service
 * go through the dispatch methods to the progress dialog and to handler messages. The list methods
 * rebuild connStateMap and the adapter from the service, keep selectedDevice and selectedServiceIndex in
 * step, and then refresh the views. Almost every method returns early while profileService is
 * null, so nothing updates until it is set.
 *
 * Shows paired tracking devices on a Google map and connects the activity to Bluetooth broadcasts,
 * firmware-update progress and stored settings. refreshMarkers rebuilds every marker from the
 * profile service's link slots, while updateMarker rebuilds only the marker for one address. Both
 * run on the UI thread and keep markerMap and markerOptionsByAddress in step, both keyed by device
 * address. registerReceivers ties four local broadcast actions to handlers and starts a fresh
 * connect task. The other helpers read and write flags and counters in one private preferences
 * file, and map work is skipped until both googleMap and profileService are set.
 *
 * Drives the networked main screen: it gates adding a tracker on connectivity, sign-in state,
 * Bluetooth, location and permissions, and keeps the bottom action bar, arrow button and map-type
 * picker in step with the selected device. addDevice checks a cached login-state code, refreshes
 * it from BleProfileService, and either opens product selection, shows a verify or locked dialog,
 * or retries automatic login. showProtectAlert turns a contact's last protect alert into a
 * coloured map marker with a composed message. updateNetViews and refreshConnectionView share the
 * same views and selectedDevice and always post their work to the UI thread.
 *
 * Drives the main screen for the user's Bluetooth devices. It turns a protect alert into a
 * countdown banner, an icon-coded map marker, and optional dialogs or notifications. It keeps map
 * markers and the find button in step with the selected device, and starts and binds the BLE and
 * location services. The bound service fields are null until connected and are reset by
 * unbindServices, so each use here checks profileService before calling it. Device selection and
 * periodic refresh are handed to the DfuHandler as messages, and dialogs are kept in fields so one
 * already showing can be dismissed or not stacked.
 *
 * Runs the main signed-in screen, which combines a Google map, a device list with a footer of
 * protect contacts, Bluetooth LE state handling and several confirmation dialogs. Most work goes
 * through the shared DfuHandler: methods post integer message codes, and the handler reacts to
 * them later, so delays and de-duplication come from removing a code before sending it again. Each
 * dialog field holds the latest instance, and any copy still showing is dismissed before a new one
 * replaces it. loadProtectContacts rebuilds the list footer from a server response each time it
 * succeeds. releaseResources undoes the connection task, the GATT link and the local broadcast
 * receivers, and clears the static instance.
 *
 * Drives the main map screen: it builds a sliding left menu, map-type radio buttons, a pull-up
 * device list with an "add device" footer and a blinking find button, then fills the list from the
 * device connection states held by BleProfileService. The current selection lives in selectedServiceIndex
 * and selectedDevice and is pushed to the service, the adapter and the left menu. Much follow-up
 * work is posted as numbered messages to the DfuHandler instead of running inline. Call order
 * matters: initLocationClient must create the views before initialDevicesList uses them, and
 * leftFragment must exist before loadUserInfo's callback writes to it.
 *
 * Drives the main screen for a Bluetooth LE device: it checks and queues the connected device's
 * GATT characteristics for reading, resizes a pull-up device list panel on touch, and steps
 * firmware-update (DFU) dialogs through their states. Timing is handled by posting numbered
 * messages to a shared handler, so each method's delays and cancellations interact with the
 * others. The shared GATT connection lives in BluetoothGattSingleton, and characteristics are
 * handed to bluetoothManager's queue for sequential reads. Dialog fields are reused across calls,
 * so each flow dismisses and clears the old dialog before creating a new one.
 *
 * Runs the main map screen for tracked Bluetooth devices: a Google map with device markers, a
 * sliding device list, a find button, alert and alarm markers, and a chooser for the map type.
 * onCreate checks the saved login, asks for Bluetooth and location permissions, sets up the map
 * fragment and location client, and registers with EventBus and a broadcast receiver; onDestroy
 * undoes those registrations. Location fixes arrive in onLocationChanged and are passed to the
 * DfuHandler as message 15. Taps, map callbacks and list callbacks all read and write the same
 * state: profileService, selectedDevice and the alert and alarm markers.
 *
 * Runs a map-and-device-list screen whose work is funneled through one Handler: list clicks,
 * service callbacks and timers post numbered messages, and DfuHandler runs each one on the thread
 * that owns its Looper. Messages 0 to 11 form a firmware-update flow. Message 1 checks a device's
 * model, battery and update flag, copies its identity into activity fields, and schedules 7 to
 * show a dialog. Message 2 broadcasts readiness and arms a five-minute timeout (5), 3 starts
 * DfuService for "Nor_" models, 8 to 10 drive a SuotaManager, and 5 and 6 tear the update down.
 * Messages 12 and above refresh the list, markers, selection, location, privacy and rating
 * prompts, and because these messages share the fields below, 1 must fill them before 2, 3 or 8
 * read them.
 */
package com.dorsavik.android.orbit.activity_net;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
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
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.Camera.CameraActivity;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.activity_net.protect.ContactListActivity;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.adapter.MapPopupAdapter;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.domain.BleDeviceManager;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.fragment.NewDialogFragment;
import com.dorsavik.android.orbit.fragment.NoonlightDialogFragment;
import com.dorsavik.android.orbit.fragment.NoonlightStateFragment;
import com.dorsavik.android.orbit.fragment.SettingsDialogFragment;
import com.dorsavik.android.orbit.model.MapTagBean;
import com.dorsavik.android.orbit.model.ProtectAlertBean;
import com.dorsavik.android.orbit.model.ProtectContactBean;
import com.dorsavik.android.orbit.nordicdfu.DfuServiceInitiator;
import com.dorsavik.android.orbit.nordicdfuactivity.DfuService;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.service.LocationService;
import com.dorsavik.android.orbit.ui.AutofitRegularTextView;
import com.dorsavik.android.orbit.ui.BoldTextView;
import com.dorsavik.android.orbit.ui.RegularButton;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.ui.SelfDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfEditePasswordDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleDeleteButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfSingleButtonDialog;
import com.dorsavik.android.orbit.ui.Self_ProgressDialog;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.FlashlightProvider;
import com.dorsavik.android.orbit.utility.LogUtils;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.dorsavik.android.orbit.utility.NetworkUtils;
import com.dorsavik.android.orbit.utility.NotificationUtils;
import com.dorsavik.android.orbit.utility.PermissionUtil;
import com.dorsavik.android.orbit.utility.SystemUtils;
import com.dorsavik.android.orbit.utility.ToastUtils;
import com.dorsavik.android.suta.async.DeviceConnectTask;
import com.dorsavik.android.suta.bluetooth.BluetoothGattReceiver;
import com.dorsavik.android.suta.bluetooth.BluetoothGattSingleton;
import com.dorsavik.android.suta.bluetooth.BluetoothManager;
import com.dorsavik.android.suta.bluetooth.SuotaManager;
import com.dorsavik.android.suta.data.Statics;
import com.dorsavik.android.suta.data.Uuid;
import com.facebook.AccessToken;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

import zendesk.configurations.Configuration;
import zendesk.core.Zendesk;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.ViewArticleActivity;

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
	 * Listens for Bluetooth adapter broadcasts, but ACTION_STATE_CHANGED matches an empty case, so
	 * a received state change does nothing here.
	 * Matches the adapter state-change action but takes no action for it.
	 */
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
	/**
	 * When location permission is granted, permissionGrant passes this static field to the map as
	 * the my-location button listener, so it has to point at this activity by then.
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy, so other code
	 * can reach it while it exists; it is null before creation and after destruction.
	 */
	public static NetMainActivity _instance;
	/**
	 * Static flag read to choose between an in-app dialog and a system notification or a deferred
	 * dialog.
	 */
	public static boolean isMainActivityForeground = false;
	/**
	 * Points at whichever activity last ran registerReceivers.
	 * Static reference handed out by getInstance.
	 * Static handle to the activity; releaseResources2 sets it back to null so it no longer points
	 * at a screen that has been torn down.
	 * Static handle to the live activity; releaseResources sets it back to null so the finished
	 * activity is not reached through it.
	 */
	private static NetMainActivity instance;

	/* Google Map */
	private GoogleMap googleMap;
	private TextView noDeviceText;
	/**
	 * Both marker maps are keyed by device address string, so each address has at most one marker
	 * and one marker description.
	 * Options behind each drawn marker, keyed by device address; it always holds the same keys as
	 * markerMap, so the camera code can read a device's position without querying the marker.
	 * Both marker maps are rebuilt empty on every onMapReady call, so markers from an earlier map
	 * instance are never reused.
	 */
	private Map<String, MarkerOptions> markerOptionsByAddress;
	/**
	 * Drawn markers keyed by device address; a marker must be removed from the map before its
	 * entry is dropped, or it stays visible with nothing tracking it.
	 * Markers keyed by string; showMarkerInfoWindow hides every info window here, then shows at
	 * most one.
	 */
	private Map<String, Marker> markerMap;
	/**
	 * Position given to every connected device's marker; while it is null, connected devices get
	 * no marker at all.
	 * Last known position of the phone; while it is null, handleInfoWindowClick does not build
	 * directions.
	 */
	private Location lastLocation;
	/**
	 * Holds the noonlight alarm id, which is passed to the state dialog under the "userid" key.
	 */
	private String noonlightAlarmId;
	private GoogleApiClient googleApiClient;
	/**
	 * Timer of the alert now on screen; cancelAlert cancels it and sets it to null so a finished
	 * alert cannot restore the marker text.
	 */
	private CountDownTimer alertCountDownTimer;
	private int screenWidth;
	/**
	 * Screen height in pixels; a tapped contact row sizes the scroll view to a quarter of it.
	 * Base for the collapsed panel height (a quarter of this value); isPanelExpanded compares
	 * against the same quarter.
	 */
	private int screenHeight;
	private int listHeight;
	private int footerHeight;
	/**
	 * Replaced on every successful loadProtectContacts response, including with null or an empty
	 * list.
	 */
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
	 * Receives integer message codes such as 5, 10 and 23 that the methods below send, delay or
	 * cancel.
	 * Every message number below goes through this handler, so it must be assigned before any
	 * send, including the self-scheduling sends inside handleMessage.
	 */
	private DfuHandler handler;
	private Button confirmButton;
	private LinearLayout footerContainer;
	private ImageButton menuButton;
	private AutofitRegularTextView titleTextView;
	private Animation blinkAnimation;
	private RadioGroup mapTypeGroup;
	/**
	 * Set in initState; registerReceivers writes application.device, so initState must run first
	 * or that write throws.
	 * Holds the application object; handleBleState resets it to defaults when the state reported
	 * is 0.
	 */
	MyApplication application;
	private RadioButton normalRadio;
	/**
	 * First scan result whose address matches dfuTargetAddress; it stays null until that match, and
	 * later matches send message 4 instead of storing the device again.
	 * Set to null by the teardown in messages 5 and 6.
	 */
	private BluetoothDevice bluetoothDevice;
	private RadioButton satelliteRadio;
	private String dfuAddress;
	private RadioButton hybridRadio;
	//SUOTA uses product type
	private String dfuProductType;
	private ImageButton addButton;
	private int selectedPosition;
	private BoldTextView headerTextView;
	private BroadcastReceiver progressUpdateReceiver;
	private LinearLayout bottomContainer;
	private BroadcastReceiver bluetoothGattReceiver;
	private View bleWarningView;
	private BroadcastReceiver progressCompleteReceiver;
	/**
	 * Replaced by a new SuotaManager in message 8, which first copies the old manager's device and
	 * refresh-pending flag. Message 10 reads its reboot-signal flag.
	 */
	public BluetoothManager bluetoothManager;
	private ImageButton locationButton;
	/**
	 * Together with the three receivers below, unregistered from LocalBroadcastManager in
	 * releaseResources.
	 */
	private BroadcastReceiver connectionStateReceiver;
	private View dividerView;
	/**
	 * Cancelled in releaseResources unless it has already finished, then dropped.
	 * Cancelled in releaseResources2 if its AsyncTask status is not FINISHED, then dropped.
	 */
	//用于连接的thread
	private DeviceConnectTask connectTask;
	private TextView featuresPermissionText;
	private BleScanner bleScanController;
	private String email;
	private String currentAddress;
	private String password;
	/**
	 * Posted 30 seconds after each startScan call.
	 * Posted on the handler elsewhere; checkPendingConnection removes it so it can't fire after
	 * the pending callback is cancelled.
	 */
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
	/**
	 * Each dialog field holds the one instance on screen; a showing dialog is dismissed before the
	 * field is replaced, and the click listeners read the field, so they always dismiss the newest
	 * dialog.
	 */
	private SelfNoTitleSingleButtonDialog singleButtonDialog;
	private SelfNoTitleDoubleButtonDialog addContactDialog;
	private SelfDoubleButtonDialog doubleButtonDialog2;
	/**
	 * Used for system services, local broadcasts and permission checks throughout, so it must be
	 * set before any of those paths run.
	 * Context used by messages 2, 3, 5, 6 and 28 for local broadcasts, dialogs, starting
	 * DfuService and starting the privacy activity.
	 */
	private Context context;
	private NoonlightDialogFragment noonlightDialog;
	private NetLeftFragment leftFragment;
	private SettingsDialogFragment settingsDialog;
	private SlidingMenu slidingMenu;
	private SelfSingleButtonDialog messageDialog;
	private SelfNoTitleDoubleDeleteButtonDialog deleteAccountDialog;
	private LocationService locationService;
	private boolean bleBound, locationBound;
	private SelfNoTitleDoubleButtonDialog confirmDialog;
	/**
	 * Service-side index of the device named by the last find-phone or find-button broadcast; -1
	 * when the extra is missing.
	 */
	private int deviceIndex;
	/**
	 * Currently selected device; when it is null, the list methods fall back to the adapter's
	 * first item.
	 * Device whose state drives the bottom bar; null hides the bar in both refreshConnectionView
	 * and updateNetViews.
	 * Its name is substituted into the find button label by updateFindButton.
	 * Messages 18 and 20 replace it only when an incoming record has the same address. When it is
	 * null, those checks are skipped.
	 */
	private BleConnStateData selectedDevice;
	private int alarmDeviceIndex;
	private DeviceListNetAdapter deviceAdapter;
	/**
	 * Keyed by device address; showDeviceDialog stores a new dialog on every call, replacing any
	 * earlier entry for that address.
	 * Dialogs kept by a string key so each can be found again later; created empty in onCreate.
	 */
	private Map<String, SelfNoTitleSingleButtonDialog> singleButtonDialogs;
	/**
	 * Cleared every time the BLE service connects, so cached states never outlive a service
	 * binding.
	 * Keyed by device address and rebuilt from profileService.getConnStateList(); updateViewState
	 * treats an empty map as "no devices" and resets the find button.
	 * Connection state per device, keyed by address; initialDevicesList fills it, and a later
	 * entry with the same address replaces the earlier one.
	 * Cleared by message 29 before the list is rebuilt.
	 */
	private Map<String, BleConnStateData> connStateMap;
	private SupportMapFragment mapFragment;
	private RelativeLayout noDeviceLayout;
	/**
	 * While true, ready-for-DFU broadcasts are ignored entirely.
	 * Set to true by alertReceiver when an alert broadcast arrives; nothing in this class resets
	 * it.
	 * When true, message 1 resets deviceModel and returns at once, without reading the device and
	 * without clearing dfuCheckPending.
	 */
	private boolean alertReceived = false;
	/**
	 * Set when a DFU start message is posted, so a second ready broadcast cannot queue another
	 * start while this flag holds.
	 * Set true by messages 13 and 1113 just before they post message 1, and reset at the end of
	 * message 1, so those paths queue at most one message 1 at a time. The alertReceived return
	 * inside message 1 skips that reset, which leaves the flag true.
	 */
	private boolean dfuCheckPending = false;
	/**
	 * Set true when message 1 picks a device for update, and set false only by message 11, which 5
	 * and 6 schedule 3000 ms later. While it is true, messages 13 and 1113 do not post message 1.
	 */
	private boolean dfuActive = false;
	/**
	 * Passed to dfuConnectAddr after a DFU error broadcast; -1 until a DFU device is chosen.
	 * Stays -1 until assigned; passed to profileService.dfuConnectAddr when a firmware update ends
	 * with result -7 or -6.
	 * Link slot passed to dfuConnectAddr when a "ProgressComplete" broadcast arrives; -1 means no
	 * slot has been chosen.
	 * Starts at -1 and is handed to profileService.dfuConnectAddr during teardown.
	 * Index passed to profileService.getConnState; -1 means no device is chosen for the update,
	 * and the yes button then sends nothing.
	 * Stays -1 until message 1 picks a device. Messages 2, 3, 5 and 6 then use it as the device
	 * index passed to the profile service and put in the ready broadcast.
	 */
	private int dfuDeviceIndex = -1;
	/**
	 * Filled from the device manager's getHardware in message 1, and passed both to the
	 * SuotaManager constructor and to initParameterSettings in message 8.
	 */
	//SUOTA uses hardware
	private String dfuHardware = "";
	private String lastDeviceAddress = "";
	/**
	 * Firmware-update progress dialog; both dispatch methods return at once while it is null, so
	 * progress is dropped until the dialog exists.
	 * Dismissed and set to null by messages 5 and 6 whenever it is non-null.
	 */
	private Self_ProgressDialog progressDialog = null;
	private SelfDoubleButtonDialog doubleButtonDialog = null;
	/**
	 * Dismissed and nulled by 5 and 6. Message 5 then builds a new one holding the error message.
	 */
	private SelfNoTitleSingleButtonDialog alertDialog = null;
	private int pendingDeviceIndex = -1;
	/**
	 * Reset to false in onCreate before the map settings are initialised.
	 */
	private boolean firstResumeDone = false;
	private boolean geoSafeDialogShowing = false;
	private int connectRetries = 0;
	/**
	 * While either this or alarmMarker is set, refreshMarkers leaves the info windows of connected
	 * markers closed.
	 * The single marker for the current protect alert; showProtectAlert replaces it and
	 * cancelAlert removes it.
	 * While either this or alarmMarker is non-null, tapping a marker's info window does nothing.
	 */
	private Marker alertMarker = null;
	/**
	 * Marker for the latest protect alert; showProtectAlert removes the previous one before adding
	 * a new marker.
	 * Removed and cleared each time a device is selected in selectDevice.
	 */
	private Marker alarmMarker = null;
	/**
	 * When true on API 24 and above, scheduleRefresh uses the 2 second message instead of the 5
	 * second one.
	 */
	private boolean isFastRefresh = false;
	/**
	 * Becomes true when a device-list broadcast arrives, or at service connection if the service
	 * already holds a login cookie.
	 * Message 12 shows the no-device state for an empty adapter only when this is true. emptyHook
	 * runs in either case.
	 */
	private boolean hasDeviceList = false;
	/**
	 * Set when a noonlight alarm arrives while the activity is not in the foreground, so the state
	 * dialog was not shown.
	 */
	private boolean hasPendingNoonlightDialog = false;
	/**
	 * Set just before finish() on logout or account deletion, so teardown can tell a deliberate
	 * exit from a normal close.
	 */
	private boolean isLoggingOut = false;
	/**
	 * Fused location updates: about every 60 000 ms, never faster than 10 000 ms, balanced power,
	 * and delivery held back at most 5 000 ms.
	 * Asks for a fix at most every 60 s and at least 10 s apart, batched within 5 s, with
	 * balanced-power accuracy; onConnected uses it only if a location permission is held.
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
				// index 3 with all checks passing sets dfuCheckPending and posts what=1 with arg1=3.
				if (readyIndex >= 0 && profileService != null && profileService.isCandfu(readyIndex)
						&& !dfuActive && !dfuCheckPending) {
					dfuCheckPending = true;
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
				profileService.dfuConnectAddr(dfuDeviceIndex);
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
					updateDevicesListFromService();
					refreshMarkers();
					handler.removeMessages(19);
					handler.sendEmptyMessage(19);
					initialDevicesList();
				}
				// An empty adapter is refreshed even when the list request failed, so the
				// no-device view can appear.
				if (deviceAdapter.getCount() == 0) {
					initialDevicesList();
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
					selectedDevice = profileService.getDeviceManager(deviceIndex);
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
			profileService = ((BleProfileService.LocalBinder) service).getService();
			profileService.setSelectIndex(-2);
			profileService.setCurrActivity(true);
			
			// Emptied before the list refresh, so the list is rebuilt only from data the newly
			// bound service reports.
			connStateMap.clear();
			
			initialDevicesList();
			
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
			if (profileService.getEmailIDCookie() == null) {
				boolean accessTokenValid = accessToken != null && !accessToken.isExpired();
				if (accessTokenValid) {
					profileService.Command2_AutoFaceBookLogIn(accessToken.getToken());
				} else {
					email = DateUtil.readEmailID(context);
					password = DateUtil.readEmailPassword(context);
					// Missing or empty stored credentials are wiped and login success is saved as
					// false, so no login is attempted.
					if (email == null || password == null || "".equals(email) || "".equals(password)) {
						DateUtil.saveEmailInfo(context, "", "");
						DateUtil.saveLogInSuccess(context, false);
					} else {
						profileService.Command2_AutoLogIn(email, password);
					}
				}
			} else {
				hasDeviceList = true;
			}
			// Periodic list updates start whether or not a login was just sent.
			profileService.startTimedUpdatesDevicesList();
			isPermissionStateValid();
			// A pending protect alert is shown once and then cleared in the service, so a later
			// rebind does not show it again; the alarm-info string below works the same way.
			if (profileService.getProtectAlertBean() != null) {
				showProtectAlert(profileService.getProtectAlertBean());
				profileService.setProtectAlertBean(null);
			}
			if (!TextUtils.isEmpty(profileService.getProtectAlarmInfo())){
				loadProtectContacts(profileService.getProtectAlarmInfo());
				profileService.setProtectAlarmInfo(null);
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
			profileService = null;
		}

	};

	/**
	 * Binding success needs no action here; only the disconnect callback clears the location
	 * service reference.
	 * Keeps the bound service so that unbindServices can unbind it; the disconnect callback clears
	 * the reference so unbindServices will not try to unbind a lost service.
	 */
	private final ServiceConnection locationServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			locationService = ((LocationService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			locationService = null;
		}
	};
    /**
     * Index tested with isCandfu by messages 13 and 1113 and sent as arg1 of the message 1 they
     * post.
     */
    /**
     * Starts at -1, meaning no device is selected; onDeviceSettings sets it from the service's
     * device index.
     */
    /**
     * Index of the selected device inside profileService, taken from getBleDeviceIndex(address);
     * it is passed to setSelectIndex and getFindLogoState.
     * Index of the device manager whose connection state decides the find button background.
     * Index into the profile service's device managers, not a list row position; it is -1 when the
     * list is empty.
     */
    //记录在profileService里面的index
    private int selectedServiceIndex;
    /**
     * Address the scan callback looks for, compared without regard to case; it must be non-null
     * while a scan runs because toLowerCase() is called on it for every result.
     * Target address of the update. For "Nor_" models it comes from getDFUAddr, for the others
     * from the device manager's getAddress. It is given to DfuServiceInitiator and
     * setDeviceDfuFail, and cleared to "" by 5 and 6.
     */
    private String dfuTargetAddress;
    /**
     * Null until the BLE service connection fills it and set back to null in unbindServices, so
     * every use below checks it first.
     * Messages that need the service check it for null first. Message 15 and 29 return early, and
     * the others skip only the service calls.
     */
    private BleProfileService profileService;
    private ImageButton actionButton;
    /**
     * Compared in leScanCallback to choose the matching rule: "Nor_001"/"Nor_002" match by address
     * only, and "Dia_001"/"orbit531" also need the SPOTA service UUID.
     * Hardware string of the last device checked in message 1. It is reset to "" at the start of
     * message 1 and by 5 and 6, and messages 3, 5 and 6 choose their branch by comparing it with
     * the model strings.
     */
    private String deviceModel = "";
    /**
     * Replaces every "orbit" in the firmware progress text before the dialog shows it.
     * Replacement text for the word removed from DFU dialog strings in ShowDFUDialog.
     * Holds the selected device's name from getName. It is sent as the DFU_PRODUCTNAME extra in
     * message 2 and as the device name in message 3.
     */
    private String dfuDeviceName = "";

    /** Starts and stops a BLE scan, either through the legacy API or through BluetoothLeScanner. */
    private interface BleScanner {
        void stopScan();

        void startScan();
    }

    /**
     * Receives the request codes of granted permission requests and carries out the action for
     * each one; unknown codes are ignored.
     */
    private PermissionUtils.PermissionGrant permissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                // The camera request opens CameraActivity once the permission is granted.
                case PermissionUtils.CODE_OPEN_CAMERA_PERMISSION:
                    Intent intent = new Intent();
                    intent.setClass(context, CameraActivity.class);
                    startActivity(intent);
                    break;
                // The app and multi-permission requests turn on the map's my-location layer only
                // if the map already exists and fine or coarse location is actually granted;
                // otherwise nothing happens.
                case PermissionUtils.CODE_OPEN_APP_PERMISSION:
                    if (null != googleMap) {
                        if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                || PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            googleMap.setMyLocationEnabled(true);
                            googleMap.setOnMyLocationButtonClickListener(_instance);
                        }
                    }
                    break;
                // Code 5 tells listeners through a local broadcast to start a Bluetooth scan.
                case 5:
                    Intent intentScanBT = new Intent("com.dorsavik.android.cube.startscan_onopen");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentScanBT);
                    break;
                case PermissionUtils.CODE_MULTI_PERMISSION:
                    if (null != googleMap) {
                        if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                || PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            googleMap.setMyLocationEnabled(true);
                            googleMap.setOnMyLocationButtonClickListener(_instance);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reports true when no LocationManager is available, so a missing service never blocks the
     * caller. Otherwise only the GPS provider is checked, so a device with only network location
     * on returns false.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return true;
        }
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Without a service nothing happens. With no devices, the find button is reset to state 0 and
     * the connection view is left alone. Otherwise the button takes the service's logo state for
     * selectedServiceIndex, and the connection view is refreshed only when a device is selected.
     */
    private void updateViewState() {
        if (profileService == null) {
            return;
        }
        if (connStateMap.size() == 0) {
            updateFindButton(0);
            return;
        } else {
            int logoState = profileService.getFindLogoState(selectedServiceIndex);
            updateFindButton(logoState);
        }
        BleConnStateData connState = selectedDevice;
        if (connState == null) {
            return;
        } else {
            refreshConnectionView();
        }
    }

    /**
     * True below API 23, where permissions are granted at install time and no runtime request is
     * needed.
     */
    private boolean legacyPermissions = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M;

    private boolean statusFlag = false;

    /**
     * The platform calls this off the UI thread, so all matching is posted to the UI thread;
     * bluetoothDevice and handler are therefore only touched there. The loop runs once per service
     * UUID in the advertisement, so one advertisement can send several messages.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (UUID uuid : Uuid.parseFromAdvertisementData(scanRecord)) {
                        // Example for "Nor_001": an advertisement with two UUIDs from the target
                        // address sets bluetoothDevice and sends message 3 with the address on the
                        // first UUID, then sends message 4 on the second. Any model other than the
                        // four named here skips every result.
                        if (!"Nor_001".equals(deviceModel) && !"Nor_002".equals(deviceModel)) {
                            // Other models are matched by the SPOTA service UUID and the target address
                            if (!"Dia_001".equals(deviceModel) && !"orbit531".equals(deviceModel)
                                    || !uuid.equals(Statics.SPOTA_SERVICE_UUID)
                                    || !dfuTargetAddress.toLowerCase().equals(device.getAddress().toLowerCase())) {
                                continue;
                            }
                            // First SPOTA match: the device is kept and message 9 is sent one
                            // second later; every later match sends message 4 right away.
                            if (bluetoothDevice == null) {
                                bluetoothDevice = device;
                                handler.sendEmptyMessageDelayed(9, 1000L);
                                continue;
                            }
                            Message message = Message.obtain();
                            message.what = 4;
                            handler.sendMessage(message);
                            continue;
                        }
                        // For the Nor models the UUID itself is not checked; any UUID in an
                        // advertisement from the target address counts as a match.
                        if (dfuTargetAddress.toLowerCase().equals(device.getAddress().toLowerCase())) {
                            if (bluetoothDevice == null) {
                                bluetoothDevice = device;
                                Message message = Message.obtain();
                                message.what = 3;
                                message.obj = device.getAddress();
                                handler.sendMessage(message);
                                continue;
                            }
                            Message message = Message.obtain();
                            message.what = 4;
                            handler.sendMessage(message);
                        }
                    }
                }
            });
        }
    };

    /**
     * Scanner for the older API; stopLeScan must get the same leScanCallback instance that
     * startLeScan got, or the scan keeps running.
     */
    private BleScanner legacyScanner = new BleScanner() {
        @Override
        public void stopScan() {
            MyApplication.getBTAdapter().stopLeScan(leScanCallback);
        }

        @Override
        public void startScan() {
            MyApplication.getBTAdapter().startLeScan(leScanCallback);
        }
    };

    /**
     * Scanner for API 21 and up. It builds its scanner, settings, filters and callback on the
     * first startScan and reuses them afterwards, so stopScan does nothing before the first start.
     */
    private BleScanner lollipopScanner = new BleScanner() {
        BluetoothLeScanner scanner;
        ScanCallback scanCallback;
        ScanSettings scanSettings;
        List<ScanFilter> scanFilters;

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void stopScan() {
            // Works on a local copy, so a scanner that was never created causes no call.
            BluetoothLeScanner leScanner = scanner;
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void startScan() {
            // Lazy set-up; the adapter is asked for its BluetoothLeScanner only once.
            if (scanner == null) {
                scanner = MyApplication.getBTAdapter().getBluetoothLeScanner();
                // Low-latency mode with report delay 0 delivers each result as it arrives through
                // onScanResult, not in batches.
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0L).build();
                scanFilters = new ArrayList<>();
                // The filtered scan only reports advertisers of the OTA service UUID; the callback
                // then applies its own address and UUID rules.
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(Constant.OTA_ADV_SERVICE_UUID).build());
                // Results are forwarded to the legacy callback
                scanCallback = new ScanCallback() {
                    @Override
                    public void onBatchScanResults(List<ScanResult> list) {
                        // Batched results are passed one by one to the same callback, so both
                        // delivery paths match in the same way.
                        for (ScanResult result : list) {
                            leScanCallback.onLeScan(result.getDevice(), result.getRssi(),
                                    result.getScanRecord().getBytes());
                        }
                    }

                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        leScanCallback.onLeScan(result.getDevice(), result.getRssi(),
                                result.getScanRecord().getBytes());
                    }
                };
            }
            // When shouldScanWithoutFilter() is true the platform applies no filter and every
            // nearby advertiser reaches leScanCallback, which then does all of the matching.
            if (shouldScanWithoutFilter()) {
                scanner.startScan(null, scanSettings, scanCallback);
            } else {
                scanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        }
    };

    /**
     * The Nor models are matched by address alone in leScanCallback, so their scan takes no
     * service filter.
     */
    private boolean shouldScanWithoutFilter() {
        return "Nor_001".equals(deviceModel) || "Nor_002".equals(deviceModel);
    }

    /**
     * Only records that an alert broadcast arrived, in alertReceived.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            alertReceived = true;
            intent.getStringExtra("title");
            intent.getStringExtra("msg");
            intent.getStringExtra("device");
        }
    };

    /**
     * Both STATE_ON and STATE_OFF refresh the Bluetooth views, while the TURNING states are
     * ignored. A missing extra is read as STATE_OFF, so it still causes a refresh.
     */
    private BroadcastReceiver bluetoothStateReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON) {
                    refreshBluetoothState();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    refreshBluetoothState();
                }
            }
        }
    };

    private void refreshBluetoothState() {
        updateBleWarning();
    }

    /**
     * Looks through the running services for DfuService by class name and returns true on the
     * first match.
     */
    private boolean isDfuServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Clears connStateMap and rebuilds it from the service list while adding each entry to the
     * adapter. If nothing is selected, the adapter's first item becomes the selection and its
     * service index is looked up. The selection is then pushed to the service and highlighted. An
     * empty list hides the bottom bar (if present) and shows the divider; footTopDivide must
     * already be set, because it is used without a null check.
     */
    private void refreshDeviceList() {
        if (profileService == null) {
            return;
        }
        List<BleConnStateData> connStateList = profileService.getConnStateList();
        if (connStateList == null) {
            return;
        }
        connStateMap.clear();
        for (int i = 0; i < connStateList.size(); i++) {
            deviceAdapter.addItem(connStateList.get(i));
            connStateMap.put(connStateList.get(i).getAddress(), connStateList.get(i));
        }

        if (selectedDevice == null) {
            if (deviceAdapter.getCount() > 0) {
                selectedDevice = (BleConnStateData) deviceAdapter.getItem(0);
                selectedServiceIndex = profileService.getBleDeviceIndex(selectedDevice.getAddress());
            }
        }
        if (selectedDevice != null) {
            profileService.setSelectIndex(selectedServiceIndex);
            updateSelectedItem(selectedDevice.getAddress());
        }
        if(0 == deviceAdapter.getCount()){
            if(null != bottomContainer) bottomContainer.setVisibility(View.INVISIBLE);
            footTopDivide.setVisibility(View.VISIBLE);
        }else{
            footTopDivide.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Forwards one changed device to the adapter, but only while the service is set.
     */
    private void updateDeviceItem(BleConnStateData data) {
        if (profileService == null) {
            return;
        }
        deviceAdapter.updateItem(data);
    }

    /**
     * Returns true only when all four checks pass: a service is set, the "DoubleKey Update" flag
     * in the szeureka_bleinstall preferences is false or missing, isDoubleKeyAccept() returns
     * -200, and isDoubleKeyFirmware() is true. Any other combination returns false.
     */
    private boolean isDoubleKeyUpdateNeeded() {
        if( profileService == null) {
            return false;
        }

        SharedPreferences prefs_szeureka_bleinstall = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
        boolean result = prefs_szeureka_bleinstall.getBoolean("DoubleKey Update", false);
        if(result) {
            return false;
        }
        if (profileService.isDoubleKeyAccept() != -200) {
            return false;
        }

        if (profileService.isDoubleKeyFirmware()) {
            return true;
        }
        return false;
    }

    /**
     * Same rebuild and default selection as refreshDeviceList, but the selection is shown by
     * setting the adapter's click position to the device's position found by address, not by
     * calling updateSelectedItem.
     */
    private void updateDevicesListFromService() {
        if (profileService == null) {
            return;
        }
        List<BleConnStateData> connStateList = profileService.getConnStateList();
        if (connStateList == null) {
            return;
        }
        connStateMap.clear();
        for (int i = 0; i < connStateList.size(); i++) {
            deviceAdapter.addItem(connStateList.get(i));
            connStateMap.put(connStateList.get(i).getAddress(), connStateList.get(i));
        }

        if (selectedDevice == null) {
            if (deviceAdapter.getCount() > 0) {
                selectedDevice = (BleConnStateData) deviceAdapter.getItem(0);
                selectedServiceIndex = profileService.getBleDeviceIndex(selectedDevice.getAddress());
            }
        }
        if (selectedDevice != null) {
            profileService.setSelectIndex(selectedServiceIndex);
            // The position comes from the address, so it stays correct even if the adapter's order
            // differs from the service's indices.
            int position = deviceAdapter.getPosition(selectedDevice.getAddress());
            deviceAdapter.setClickPosition(position);
            new StringBuilder().append("updateDevicesList_GetDevicesList position ").append(position);
        }
        if(0 == deviceAdapter.getCount()){
            if(null != bottomContainer) bottomContainer.setVisibility(View.INVISIBLE);
            footTopDivide.setVisibility(View.VISIBLE);
        }else{
            footTopDivide.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lists every action the activity's receiver handles; a broadcast whose action is not added
     * here never reaches a receiver registered with this filter. The method is static because it
     * uses no instance state.
     */
    private static IntentFilter createActionFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_BLUETOOTH_OFF");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_DISCONNECTED_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_CONNECTED_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_FINDPHONE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_FINBUTTON_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_RSSI_VALUE");
        filter.addAction("com.dorsavik.android.orbit.lost_addr");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_UPDATE_NEWPASSWORD");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_BATTERY_LEVEL");
        filter.addAction("com.dorsavik.android.orbit.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("com.dorsavik.android.orbit.dfu.broadcast.BROADCAST_ERROR");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_DELETEACCOUNT_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_GETDEVICESLIST_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_LOGOUT_STATE");
        filter.addAction("com.dorsavik.android.orbit.found_device_bynear");
        filter.addAction("com.dorsavik.android.orbit.newmarkoption");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_FCM_GETDEVICESLIST_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_FCM_INFO");
        filter.addAction("com.dorsavik.android.orbit.ready_dfu");

        return filter;
    }

    /**
     * Maps a firmware-update result to UI actions, always on the UI thread. -8 dismisses the
     * dialog and sends message 6. -7 and -6 broadcast an exit from DFU mode, reconnect the device
     * at dfuDeviceIndex, then after 200 ms show dialog 5 or 2 and send message 11 three seconds
     * later. -5 to -1 are ignored. Any other value is treated as progress.
     */
    private void dispatchDfuProgress(final int result, final int percentage, final int fileType, final boolean completed, final boolean isActivityInBackground) {
        if (progressDialog == null){
            return;
        }
        switch(result) {
            case -8:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Message 5 is removed first, so the two-minute message from an earlier
                        // progress update cannot fire after the dialog is dismissed.
                        handler.removeMessages(5);
                        handler.sendEmptyMessage(6);
                    }
                });
                break;
            case -7:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        if (null != profileService) profileService.dfuConnectAddr(dfuDeviceIndex);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(5);
                                handler.sendEmptyMessageDelayed(11, 3000);
                            }
                        }, 200);
                    }
                });
                break;
            case -6:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        if (null != profileService) profileService.dfuConnectAddr(dfuDeviceIndex);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(2);
                                handler.sendEmptyMessageDelayed(11, 3000);
                            }
                        }, 200);
                    }
                });
                break;
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                break;
            default:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (completed) {
                            handler.removeMessages(5);
                            handler.sendEmptyMessage(5);
                        } else {
                            // Example: percentage 42 gives the update title followed by "42%", and
                            // then every "orbit" is removed from it.
                            String progressText = getResources().getString(R.string.update_tips_title) + percentage + "%";
                            progressText = progressText.replace("orbit", dfuDeviceName);
                            progressDialog.setProgress(percentage, progressText);
                            // Removing message 5 and posting it again 120 s later resets a
                            // two-minute timer on each progress update; if no update comes in
                            // time, message 5 fires, the same message sent right away on
                            // completion.
                            handler.removeMessages(5);
                            handler.sendEmptyMessageDelayed(5, 120000);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Returns true at once if camera permission is held. Otherwise it asks for it, with a
     * different permission array below API 33 (TIRAMISU) than from 33 on, and returns false; the result
     * arrives later through permissionGrant.
     */
    private boolean ensureCameraPermission() {
        if (PermissionUtils.checkOpenCameraPermission(context)) {
            return true;
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                PermissionUtils.OpenCameraRequestPermissions(this, PermissionUtils.API30openCameraRequestPermissions,
                        permissionGrant);
            } else {
              PermissionUtils.OpenCameraRequestPermissions(this, PermissionUtils.openCameraRequestPermissions31,
                    permissionGrant);
            }

            return false;
        }
    }


    /**
     * Handles each result code like dispatchDfuProgress; the only difference is that codes -5 to
     * -1 post runnables with no body to the UI thread instead of doing nothing.
     */
    private void dispatchDfuProgressFull(final int result, final int percentage, final int fileType, final boolean completed, final boolean isActivityInBackground) {
        if (progressDialog == null){
            return;
        }
        switch(result) {
            case -8:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        handler.removeMessages(5);
                        handler.sendEmptyMessage(6);
                    }
                });
                break;
            case -7:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        if (null != profileService) profileService.dfuConnectAddr(dfuDeviceIndex);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(5);
                                handler.sendEmptyMessageDelayed(11, 3000);
                            }
                        }, 200);
                    }
                });
                break;
            case -6:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        if (null != profileService) profileService.dfuConnectAddr(dfuDeviceIndex);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(2);
                                handler.sendEmptyMessageDelayed(11, 3000);
                            }
                        }, 200);
                    }
                });
                break;
            case -5:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case -4:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case -3:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case -2:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case -1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            default:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (completed) {
                            handler.removeMessages(5);
                            handler.sendEmptyMessage(5);
                        } else {
                            // Same progress text as the other dispatcher: the title plus the
                            // percentage and "%", with "orbit" removed.
                            String progressText = getResources().getString(R.string.update_tips_title) + percentage + "%";
                            progressText = progressText.replace("orbit", dfuDeviceName);
                            progressDialog.setProgress(percentage, progressText);
                            // Resets the same two-minute message-5 timer as in
                            // dispatchDfuProgress.
                            handler.removeMessages(5);
                            handler.sendEmptyMessageDelayed(5, 120000);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Shows the Zendesk Help Center only when the SDK is initialized and has an identity. In that
     * case it first tells the service to mark the ticket as read and hides the contact-us button
     * on article pages. Otherwise it only asks the service for the login message again.
     */
    private void openHelpCenter(Context context) {
  if(profileService != null) profileService.fetchUnreadTicketCount();

  Zendesk zendesk = Zendesk.INSTANCE;
  if (zendesk.isInitialized() && zendesk.getIdentity() != null) {

       if(profileService != null)  profileService.Command34_setReadZendeskTicket();
       Configuration config = ViewArticleActivity.builder().withContactUsButtonVisible(false).config();
       HelpCenterActivity.builder().show(context, config);

  } else {
      if(profileService != null) profileService.fetchUnreadTicketCount();
  } 


}

    /**
     * The order matters: the service index is looked up by address, and the selected device is
     * taken back from the service at that index, so it is the service's object and not the
     * adapter's connData. The service, adapter and left fragment are updated before
     * updateViewState, which reads selectedServiceIndex.
     */
    private void selectDevice(int position, BleConnStateData connData) {
        if (profileService == null) return;
        this.selectedServiceIndex = this.profileService.getBleDeviceIndex(connData.getAddress());
        this.selectedDevice = this.profileService.getDeviceManager(this.selectedServiceIndex);
        this.profileService.setSelectIndex(this.selectedServiceIndex);
        this.deviceAdapter.setClickPosition(position);
        this.leftFragment.updateCurrentDevice(selectedDevice);
        updateViewState();
        new StringBuilder().append("updateSelectedDevice position ").append(position);
    }

    /**
     * Picks a permission set by SDK level: below Q the legacy array, exactly Q the API 29 array,
     * above Q but below S the API 30 array, and S or newer the API 29 array again. For example,
     * SDK 30 calls requestPermissionsApi30, and SDK 31 calls requestPermissionsApi29.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void requestAppPermissions() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            requestPermissionsLegacy();
        } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            requestPermissionsApi29();
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            requestPermissionsApi30();
        } else {
            requestPermissionsApi29();
        }
    }

    /**
     * Asks for the legacy app permission array; granted codes come back through permissionGrant.
     */
    private void requestPermissionsLegacy(){
        PermissionUtils.OpenAppRequestPermissions(this, PermissionUtils.openAppRequestPermissionsArray,
                permissionGrant);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void requestPermissionsApi29(){
        PermissionUtils.OpenAppRequestPermissionsAPI29(this, PermissionUtils.openAppRequestPermissionsArrayAPI29,
                permissionGrant);
    }

    private void requestPermissionsApi30(){
        // Uses the same API 29 request helper as above, but with the API 30 permission array.
        PermissionUtils.OpenAppRequestPermissionsAPI29(this, PermissionUtils.openAppRequestPermissionsArrayAPI30,
                permissionGrant);
    }
	private ImageButton imageButton;
	/**
	 * isInstalledOverTwoWeeks only looks at the install time once this count reaches 5.
	 */
	private int foundOrbitCount;
	/**
	 * Set only on the path where onCreate finds no usable login and sends the user to
	 * StartFlashActivity.
	 */
	private boolean doubleKeyUpdatePending = false;
	private boolean scanning = false;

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

		progressUpdateReceiver = new BluetoothGattReceiver() {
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

		progressCompleteReceiver = new BluetoothGattReceiver() {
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
		LocalBroadcastManager.getInstance(this).registerReceiver(progressUpdateReceiver, new IntentFilter("ProgressUpdate"));
		LocalBroadcastManager.getInstance(this).registerReceiver(progressCompleteReceiver, new IntentFilter("ProgressComplete"));

		// Must come before the SuotaManager setup, which reads application.device.
		application.device = this.bluetoothDevice;

		bluetoothManager = new SuotaManager(this, dfuHardware);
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
		bleScanController = lollipopScanner;
		application = MyApplication.getInstance();

		scanning = false;

		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				checkPendingConnection(true);
			}
		};
	}

	private AutofitRegularTextView markText;
	private ImageButton markButton;
	//右下角叉号下面，地图跟随或无跟随的更改按钮.
	private ImageButton arrowButton;

	/**
	 * Login-state code from profileService.getEmailLogInState(); addDevice branches on 0, -100,
	 * -101 and -255 and only re-reads it when the cached value is neither -100 nor -101.
	 */
	private int emailLoginState;

	/**
	 * Decides what tapping add-device does, checking in this order: network, then the cached code,
	 * then a freshly read code.
	 */
	private void addDevice() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("addDevice ").append(emailLoginState);
		String content;

		// Without a network nothing else is checked, so no verify, login or permission step runs
		// offline.
		if (!NetworkUtils.isNetworkConnected(context)) {
			if (singleButtonDialog != null && singleButtonDialog.isShowing()) {
				singleButtonDialog.dismiss();
			}
			content = getResources().getString(
					R.string.no_connect_to_internet_add_orbit);
			singleButtonDialog = new SelfNoTitleSingleButtonDialog(context);
			singleButtonDialog.setMessage(content);
			singleButtonDialog.setYesOnclickListener(R.string.ok,
					new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

						@Override
						public void onYesClick() {
							singleButtonDialog.dismiss();
						}

					});
			singleButtonDialog.show();

		} else {
			// A cached -100 shows the verify-email dialog without re-reading the state, and asks
			// the service to check verification straight away, so the next tap can see a new code.
			if (emailLoginState == -100) {
				StringBuilder stringVERIFY = new StringBuilder();
				stringVERIFY.append("addDevice ").append("VERIFY").append(emailLoginState);
				if (confirmDialog != null && confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}

				String confirm = getResources().getString(
						R.string.verify_your_email).replace(
						"%@", email);
				confirmDialog = new SelfNoTitleDoubleButtonDialog(context);
				confirmDialog.setMessage(confirm);
				confirmDialog.setNoOnclickListener(R.string.net_verify_resend_info,
						new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {

							@Override
							public void onNoClick() {
								if (profileService != null) {
									profileService
											.Command23_ReSendVerifyLinks();
								}
								confirmDialog.dismiss();
							}
						});
				confirmDialog.setYesOnclickListener(R.string.ok,
						new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {

							@Override
							public void onYesClick() {
								confirmDialog.dismiss();
							}

						});

				confirmDialog.show();

				if (profileService != null) {
					profileService
							.Command24_CheckEmailVerified();
				}
			} else if (emailLoginState == -101) {
				// A cached -101 shows the locked dialog; the code is not refreshed here, so it
				// stays until something else updates emailLoginState.
				StringBuilder stringLOCKED = new StringBuilder();
				stringLOCKED.append("addDevice ").append("LOCKED").append(emailLoginState);
				if (singleButtonDialog != null && singleButtonDialog.isShowing()) {
					singleButtonDialog.dismiss();
				}

				content = getResources().getString(R.string.email_is_locked);
				singleButtonDialog = new SelfNoTitleSingleButtonDialog(context);
				singleButtonDialog.setMessage(content);
				singleButtonDialog.setYesOnclickListener(R.string.ok,
						new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

							@Override
							public void onYesClick() {
								singleButtonDialog.dismiss();
							}

						});
				singleButtonDialog.show();

			}

			else {
				// The state is re-read only when the service is bound; otherwise the stale cached
				// value is used for the checks below.
				if (profileService != null) {
					emailLoginState = profileService.getEmailLogInState();
				}

				if (emailLoginState == 0) {
					
					PermissionUtils.checkOpenAppPermissionNew(context);
					
					// Preconditions are tried in a fixed order and only the first failing one is
					// handled per tap, e.g. with Bluetooth off the location and permission checks
					// are skipped until the next tap.
					if (!MyApplication.isBLEEnabled()) {
						requestBluetoothEnable();
					} else if (!isGpsEnabled()) {
						showLocationDisabledDialog();
					} else if (PermissionUtils.checkAppPermissionDeny()) {
						showPermissionDeniedDialog();
					} else if(!PermissionUtils.checkOpenAppPermissionNew(context)){
						requestAppPermissions();
					}
					else {
						
						// Product selection opens only while fewer than LINK_DEVICE_MAX devices
						// are listed; deviceAdapter must already be set, as it is dereferenced
						// here.
						if (deviceAdapter.getCount() < BleProfileService.LINK_DEVICE_MAX) {
							
							Intent intent = new Intent(context ,
									NetSelectProductActivity.class);
							startActivity(intent);

						} else {
							ToastUtils.showShort(context,
									R.string.had_max_device);
						}

					}

				} else if (emailLoginState == -100) {

					// Same verify dialog as the cached case, except that OK here also triggers
					// another verification check.
					StringBuilder stringVERIFY = new StringBuilder();
					stringVERIFY.append("addDevice ").append("VERIFY").append(
							emailLoginState);
					if (confirmDialog != null && confirmDialog.isShowing()) {
						confirmDialog.dismiss();
					}

					String confirm = getResources().getString(
							R.string.verify_your_email).replace("%@",
							email);
					confirmDialog = new SelfNoTitleDoubleButtonDialog(context);
					confirmDialog.setMessage(confirm);
					confirmDialog.setNoOnclickListener(
							R.string.net_verify_resend_info,
							new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {

								@Override
								public void onNoClick() {
									if (profileService != null) {
										profileService
												.Command23_ReSendVerifyLinks();
									}
									confirmDialog.dismiss();
								}
							});
					confirmDialog
							.setYesOnclickListener(
									R.string.ok,
									new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {

										@Override
										public void onYesClick() {
											confirmDialog.dismiss();
											if (profileService != null) {
												profileService
														.Command24_CheckEmailVerified();
											}
										}

									});
					confirmDialog.show();

					// Verification is checked once when the dialog opens, independent of which
					// button is later pressed.
					if (profileService != null) {
						profileService
								.Command24_CheckEmailVerified();
					}

				} else if (emailLoginState == -101) {

					StringBuilder stringLOCKED = new StringBuilder();
					stringLOCKED.append("addDevice ").append("LOCKED").append(emailLoginState);
					if (singleButtonDialog != null
							&& singleButtonDialog.isShowing()) {
						singleButtonDialog.dismiss();
					}

					content = getResources().getString(
							R.string.email_is_locked);
					singleButtonDialog = new SelfNoTitleSingleButtonDialog(
							context);
					singleButtonDialog.setMessage(content);
					singleButtonDialog.setYesOnclickListener(R.string.ok,
							new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

								@Override
								public void onYesClick() {
									singleButtonDialog.dismiss();
								}

							});
					singleButtonDialog.show();

				} else if (emailLoginState == -255) {

					// not logged in: try the stored Facebook token or e-mail credentials
					if (profileService != null) {

						// A saved, unexpired Facebook token takes priority; the stored e-mail and
						// password are read only when the token is absent or expired.
						boolean isTokenValid = accessToken != null
								&& !accessToken.isExpired();
						if (isTokenValid) {
							profileService.Command2_AutoFaceBookLogIn(accessToken.getToken());

						} else {
							// Reading the stored credentials overwrites the email field, which the
							// verify dialog later inserts in place of "%@".
							email = DateUtil.readEmailID(context);
							password = DateUtil
									.readEmailPassword(context);

							// Null and empty are treated alike; both fields must be non-empty
							// before an automatic login is attempted.
							if (email == null
									|| password == null
									|| "".equals(email)
									|| "".equals(password)) {

								// Incomplete credentials are wiped and the login flag cleared, so
								// a later start does not retry with a half-stored pair.
								DateUtil.saveEmailInfo(context, "", "");
								DateUtil.saveLogInSuccess(context, false);

							} else {
								profileService.Command2_AutoLogIn(
										email, password);
							}

						}
					}

				}
			}
		}
	}

	/**
	 * Denied permissions are granted again from the app's page in system Settings.
	 */
	private void showPermissionDeniedDialog() {
		PermissionUtils.openSettingActivityAPI29(this, getResources().getString(R.string.please_open_location_permission_new));
	}

	/**
	 * Creates the location client only once; connecting it is left to the caller, and results come
	 * back through this activity's connection callbacks.
	 */
	private void buildGoogleApiClient() {

		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}

	}
	
	private void refreshConnectionView() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// While the map-type picker is visible, set by updateNetViews(true), this refresh
				// leaves every view as it is.
				if (mapTypeGroup.getVisibility() == View.VISIBLE) {
					return;
				}

				// A device with no address or with getIsNetMac() equal to 0 gets no action bar at
				// all.
				if (profileService == null || selectedDevice == null
						|| selectedDevice.getAddress() == null
						|| selectedDevice.getIsNetMac() == 0) {

					bottomContainer.setVisibility(View.INVISIBLE);
				} else {
					String mac_address = selectedDevice.getAddress();
					int connState = profileService
							.getConnectState(mac_address);

					// A connected state from the service hides the bar; any other state shows it
					// with the mark button styled.
					if (connState == Constant.STATE_CONNECTED) {

						if (bottomContainer != null) {
							bottomContainer.setVisibility(View.INVISIBLE);
						}
					} else {
						if (bottomContainer != null) {
							bottomContainer.setVisibility(View.VISIBLE);

							// Here only mark state 0 gets the red lost-settings icon; every other
							// value, including 2, gets the grey mark-lost style.
							if (selectedDevice.getMarkstate() == 0) {

								markButton
										.setImageResource(R.drawable.icon_lostsettings);
								markText.setTextColor(getResources().getColor(
										R.color.prox_netbutton_red));

							} else {

								markButton
										.setImageResource(R.drawable.icon_marklost);
								markText.setTextColor(getResources().getColor(
										R.color.prox_netbutton_gray));

							}

						}

						// The arrow button is shown only once a map instance exists.
						if (googleMap == null) {
							if (arrowButton != null) {
								arrowButton.setVisibility(View.INVISIBLE);

							}
						} else {
							if (arrowButton != null) {
								arrowButton.setVisibility(View.VISIBLE);

							}
						}

						if (mapTypeGroup != null) {
							mapTypeGroup.setVisibility(View.INVISIBLE);
						}

					}
				}

			}
		});

	}
	
	/**
	 * Returns silently when there is no last alert or its type text is empty; googleMap must
	 * already be ready, since markers are added to it directly.
	 */
	private void showProtectAlert(ProtectContactBean tempProtectContactBean) {
		if (tempProtectContactBean.getLastProtectAlert() != null) {
			if (!TextUtils.isEmpty(tempProtectContactBean
					.getLastProtectAlert().getMessageType())) {

				String messageType = tempProtectContactBean
						.getLastProtectAlert().getMessageType();
				tempProtectContactBean
						.getLastProtectAlert().getMessage();
				double lat = tempProtectContactBean.getLastProtectAlert()
						.getLatitude();
				double lng = tempProtectContactBean.getLastProtectAlert()
						.getLongitude();

				MapTagBean b = new MapTagBean();
				// The localized type text is matched against three strings and swapped for an
				// internal key that later picks the icon; an unmatched type keeps its text, leaves
				// the title as MapTagBean sets it, and gets the default marker icon.
				if (messageType
						.equals(getString(R.string.protect_7))) {
					b.title = getString(R.string.protect_7);
					messageType = "EVENT_PROTECT_YELLOW_ALERT";
				} else if (messageType
						.equals(getString(R.string.protect_6))) {
					b.title = getString(R.string.protect_6);
					messageType = "EVENT_PROTECT_CHECK_IN_ALERT";
				} else if (messageType
						.equals(getString(R.string.protect_8))) {
					b.title = getString(R.string.protect_8);
					messageType = "EVENT_PROTECT_RED_ALERT";
				}
				b.type = messageType;

				String getMsg = "";

				String displayName = tempProtectContactBean.getDisplayName();

				// Falls back to the user value when the contact has no display name.
				if (TextUtils.isEmpty(displayName)) {
					displayName = tempProtectContactBean.getUser();
				}

				// minutes since the alert
				long min = DateUtil.UTC2DataMin(DateUtil
						.getUTCTime())
						- DateUtil.UTC2DataMin(tempProtectContactBean
								.getLastProtectAlert().getDate());
				// A zero-minute difference uses a single string instead of building a duration.
				if (min == 0) {
					getMsg = getString(R.string.protect_78);
				} else {

					StringBuilder timeBuilder = new StringBuilder();
					// Splits minutes into days, hours and minutes, skipping zero parts; e.g. 1565
					// minutes gives 1 day (1565/1440), then 125 left gives 2 hours and 5 minutes.
					long day = min / (60 * 24);
					if (day > 0) {
						timeBuilder
								.append(day)
								.append(getString(R.string.protect_96));// 天
					}

					min = min % (60 * 24);

					long hour = min / 60;
					if (hour > 0) {
						timeBuilder.append(hour).append(
								getString(R.string.protect_97));// 小时
					}

					min = min % 60;
					if (min > 0) {
						timeBuilder
								.append(min)
								.append(getString(R.string.protect_79));
					}
					// The suffix is always appended, so a negative difference, where no part is
					// above zero, yields the suffix alone.
					timeBuilder.append(getString(R.string.protect_98));
					getMsg = timeBuilder.toString();
				}

				// Format arguments go in the order name, title, elapsed time, alert address, which
				// must match the placeholders in protect_77.
				b.messge = String
						.format(getString(R.string.protect_77),
								displayName, b.title, getMsg,
								tempProtectContactBean
										.getLastProtectAlert()
										.getAddress());

				b.isClose = true;				
				
				// Only one alert marker stays on the map; the previous one is removed before the
				// new one is placed.
				if(alarmMarker!=null){
					
					alarmMarker.remove();
					alarmMarker=null;
				}			

				
				// 添加点
				MarkerOptions msOptions = new MarkerOptions();
				msOptions.anchor(0.5f, 0.5f);
				msOptions.infoWindowAnchor(0.5f, 0.5f);
				
				if(messageType.equals("EVENT_PROTECT_YELLOW_ALERT")){
				
					msOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.yellow_alert));
					
					
				}else if(messageType.equals("EVENT_PROTECT_RED_ALERT")){
					
					
					msOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.red_alert));
					
				}else if (messageType.equals("EVENT_PROTECT_CHECK_IN_ALERT")) {
					
				
					msOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.green_alert));

				}
				

				LatLng latLng = new LatLng(lat, lng);
				msOptions.position(latLng);
				// The MapTagBean is attached as the marker tag so the info window can read its
				// title and message.
				alarmMarker = googleMap.addMarker(msOptions);
				
				
				alarmMarker.setTag(b);
				
		        // Zooms to level 18 on the alert, then opens its info window at once.
		        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
		        alarmMarker.showInfoWindow();
			}
		}
	}

	/**
	 * With fromSelectDevice true, the map-type picker is shown and the bar and arrow hidden; that
	 * visible picker also makes refreshConnectionView skip its updates.
	 */
	private void updateNetViews(final boolean fromSelectDevice) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fromSelectDevice) {
					if (bottomContainer != null) {
						bottomContainer.setVisibility(View.INVISIBLE);
					}
					if (arrowButton != null) {
						arrowButton.setVisibility(View.INVISIBLE);
					}
					if (mapTypeGroup != null) {
						mapTypeGroup.setVisibility(View.VISIBLE);
					}
				} else {
					// This path reads the state cached in selectedDevice, not the service, and
					// state 4 hides the bar as in refreshConnectionView.
					if (selectedDevice == null
							|| selectedDevice.getConnState() == Constant.STATE_CONNECTED) {
						if (bottomContainer != null) {
							bottomContainer.setVisibility(View.INVISIBLE);
						}
					} else {
						if (bottomContainer != null && selectedDevice != null) {
							bottomContainer.setVisibility(View.VISIBLE);
							// Here mark states 0 and 2 both get the red lost-settings style; any
							// other value gets grey.
							if (selectedDevice.getMarkstate() == 0
									|| selectedDevice.getMarkstate() == 2) {
								markButton
										.setImageResource(R.drawable.icon_lostsettings);
								markText.setTextColor(getResources().getColor(
										R.color.prox_netbutton_red));
							} else {
								markButton
										.setImageResource(R.drawable.icon_marklost);
								markText.setTextColor(getResources().getColor(
										R.color.prox_netbutton_gray));
							}
						}
					}

					if (googleMap == null) {
						if (arrowButton != null) {
							arrowButton.setVisibility(View.INVISIBLE);
						}
					} else {
						if (arrowButton != null) {
							arrowButton.setVisibility(View.VISIBLE);
						}
					}
					if (mapTypeGroup != null) {
						mapTypeGroup.setVisibility(View.INVISIBLE);
					}
				}

			}
		});
	}


    /**
     * Visible only while a protect-alert countdown runs; showProtectAlert returns at once while it
     * is visible, so a second alert is dropped until the countdown ends or cancelAlert hides it.
     */
    private BoldTextView alertTextView;


    private Button findButton;

    private ImageButton backButton;

    private ImageButton cameraButton;
    /**
     * Mirrors the "result" flag of the noonlight authorization check in initViews and is passed to
     * the settings dialog as "isNoonlightActivate".
     */
    private boolean noonlightAuthorized = false;



    /**
     * Shows one protect alert. A null bean means the no-contact case. Otherwise it handles the
     * noonlight state, selects the alerting device, starts the countdown banner, and places an
     * icon-coded marker that carries the alert text as its tag.
     */
    private void showProtectAlert(ProtectAlertBean info){
        if(alertTextView.getVisibility() == View.VISIBLE){
            return;
        }
        // Null info is the no-contact case: it shows a dialog in the foreground or a notification
        // in the background, and no banner or marker.
        if(info == null){
            //99 no contact alert
            if(isMainActivityForeground){
                showMessageDialog(getString(R.string.gs_removeorbit_title), getString(R.string.protect_99));
            }else {
                NotificationUtils notificationUtils = new NotificationUtils(context,R.string.notification_no_contact_alert+"",getResources().getString(R.string.notification_no_contact_alert));
                notificationUtils.sendNotification(R.string.notification_no_contact_alert_notify,getString(R.string.gs_removeorbit_title), getString(R.string.protect_99));
            }

            return;
        }

        String eventName = info.type;
        int tempIndex = info.position;
        double latTemp = info.latitude;
        double lngTemp = info.longitude;

        MapTagBean mapTagBean = info.mapTagBean;
        // The old message is kept so onFinish can put it back after the alert text replaces it;
        // concatenating with "" turns a null message into the text "null".
        String oldMsg = "" + mapTagBean.messge;
        mapTagBean.messge = getString(R.string.protect_76);


        //noonlight alarm state
        if(!TextUtils.isEmpty(info.noonlightAlarmId)){
            // The literal id "error" shows a blocking single-button dialog instead of the
            // noonlight state fragment.
            if("error".equals(info.noonlightAlarmId)) {
                final SelfSingleButtonDialog dialog = new SelfSingleButtonDialog(context);
                dialog.setTitle("");
                dialog.setMessage(getResources().getString(R.string.protect_123));
                dialog.setCancelable(false);
                dialog.setYesOnclickListener(R.string.update_ok, new SelfSingleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }else {
                // Any other non-empty id is treated as the alarm id and handed to the state
                // fragment as its "userid" argument.
                noonlightAlarmId = info.noonlightAlarmId;
                if (isMainActivityForeground) {
                    FragmentManager fm = getSupportFragmentManager();
                    NoonlightStateFragment fragment = new NoonlightStateFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("userid", noonlightAlarmId);
                    fragment.setArguments(bundle);
                    fragment.show(fm, "fragment_noonlight_dialog");

                } else {
                    // In the background no fragment is shown; only the pending flag is recorded.
                    hasPendingNoonlightDialog = true;
                }
            }
        }


        // Selecting with false sends the handler message 1113 rather than 13, and also removes any
        // alarmMarker.
        selectDevice(tempIndex,false);

        //show the alert countdown
        alertTextView.setVisibility(View.VISIBLE);
        alertTextView.setTag(mapTagBean);
        // Remaining time is 10 seconds minus the alert's age. For example, an alert stamped 3000
        // ms ago gives 7000 ms, and the banner counts down from about 7 in one-second ticks. An
        // alert 10 seconds or older gives zero or less, so the timer finishes at once.
        long countDown = 10000 - (System.currentTimeMillis() - info.timeStamp);
        alertCountDownTimer = new CountDownTimer(countDown , 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                alertTextView.setText(getString(R.string.protect_60)+"("+(millisUntilFinished/1000)+")");
            }

            @Override
            public void onFinish() {
                // Restores the text only if the banner is still up, then marks the tag closed and
                // reshows the info window with the old message.
                if(alertTextView.getVisibility() == View.VISIBLE) {
                    alertTextView.setVisibility(View.GONE);
                    mapTagBean.messge = oldMsg;
                    mapTagBean.isClose = true;
                    if(alertMarker != null) {
                        alertMarker.setTag(mapTagBean);
                        alertMarker.showInfoWindow();
                    }
                }
            }
        }.start();
        //init alert marker
        if(alertMarker != null){
            alertMarker.remove();
            alertMarker = null;
        }

        if(alertMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.infoWindowAnchor(0.5f, 0.5f);
            // set the marker icon by alert type
            if (eventName.equals("EVENT_PROTECT_YELLOW_ALERT")) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.yellow_alert));
            } else if (eventName.equals("EVENT_PROTECT_RED_ALERT")) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.red_alert));
            } else if (eventName.equals("EVENT_PROTECT_CHECK_IN_ALERT")) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.green_alert));
            }

            // A marker is added only when both coordinates are non-zero and the map is ready.
            // Otherwise alertMarker stays null and no info window appears. The camera zooms to
            // level 18 on the alert spot.
            if (latTemp != 0 && lngTemp != 0 && googleMap != null) {
                LatLng position = new LatLng(latTemp, lngTemp);
                markerOptions.position(position);
                alertMarker = googleMap.addMarker(markerOptions);
                alertMarker.setTag(mapTagBean);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18));
            }
        }else{
            alertMarker.setAnchor(0.5f, 0.5f);
            alertMarker.setInfoWindowAnchor(0.5f, 0.5f);

            // set the marker icon by alert type
            if (eventName.equals("EVENT_PROTECT_YELLOW_ALERT")) {
                alertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.yellow_alert));
            } else if (eventName.equals("EVENT_PROTECT_RED_ALERT")) {
                alertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.red_alert));
            } else if (eventName.equals("EVENT_PROTECT_CHECK_IN_ALERT")) {
                alertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.green_alert));
            }

            if (latTemp != 0 && lngTemp != 0) {
                LatLng position = new LatLng(latTemp, lngTemp);
                alertMarker.setPosition(position);
                alertMarker.setTag(mapTagBean);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18));
            }

        }
        // The info window shows the tag's message, which is the alert text until the countdown
        // ends.
        if(alertMarker != null){
            alertMarker.showInfoWindow();
        }
    }

    /* start the BleProfileService and the LocationService and bind them to communicate with them.*/
    private void bindServices() {

        // Unbinding first makes repeated calls safe, because a fresh binding replaces any earlier
        // one rather than adding a second.
        unbindServices();

        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(context, BleProfileService.class);
        // The BLE service is started as well as bound, with "buttonType" set to -1 in the intent.
        startLocalService(context,service);
        bleBound = bindService(service, bleServiceConnection, BIND_AUTO_CREATE);


        Intent intent = new Intent();
        intent.setClass(context,LocationService.class);
        // Started with startService, so the location service keeps running after unbindServices
        // drops the binding.
        startService(intent);
        locationBound = bindService(intent, locationServiceConnection,BIND_AUTO_CREATE);
    }




    /**
     * Hides every visible marker info window, then shows the window of the marker stored under the
     * given key and moves the camera to it. A null key or unknown key only hides the windows. The
     * work is posted to the UI thread because map markers must be touched on the main thread.
     */
    private void showMarkerInfoWindow(final String smallLanguage) {
        if (googleMap == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<String, Marker>> iter = markerMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Marker> entry = iter.next();
                    Marker marker = entry.getValue();
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                    }
                }
                if (smallLanguage == null)
                    return;
                Marker m = markerMap.get(smallLanguage);
                if (m == null)
                    return;
                if(m.getPosition() != null) {
                    new StringBuilder().append("MarkerShowInfoWindow is not null ")
                            .append(m.getPosition().latitude).append(" ")
                            .append(m.getPosition().longitude);
                    m.showInfoWindow();
                    LatLng position = new LatLng(m.getPosition().latitude,m.getPosition().longitude);
                    moveCameraTo(position);
                }
            }
        });

    }


    /**
     * Check-in and yellow alerts cancel the alarm on the server directly. Every other type, such
     * as red, first queries the noonlight authorization. On a parsable reply it marks the alert
     * cancelled in the service, hides the banner, removes the marker, stops the timer and then
     * cancels the alarm.
     */
    private void cancelAlert(String eventName){
        if(eventName.equals("EVENT_PROTECT_CHECK_IN_ALERT") ||
                eventName.equals("EVENT_PROTECT_YELLOW_ALERT") ) {
            Api.cancelAlarm(context,new MyCallBack<String>(){});
        }else{
            Api.isNoonlightAuthorized(context, new MyCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jbc = new JSONObject(result);
                        // Only a missing or non-boolean "result" matters here: it throws and skips
                        // all the cleanup below, while either boolean value lets it run.
                        jbc.getBoolean("result");
                        // Cancel Alarm
                        if(profileService != null) {
                            profileService.setProtectAlertCancled(true);
                        }
                        alertTextView.setVisibility(View.GONE);
                        if(alertMarker != null){
                            alertMarker.remove();
                            alertMarker = null;
                        }
                        if(alertCountDownTimer != null){
                            alertCountDownTimer.cancel();
                            alertCountDownTimer = null;
                        }
                        Api.cancelAlarm(context, new MyCallBack<String>() {});

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                }
            });
        }
    }

    /**
     * Requests the user to enable BT
     */
    private void requestBluetoothEnable() {
        // Request code 2 lets the activity result for the Bluetooth prompt be told apart from the
        // settings request, which uses code 0.
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 2);
    }


    /**
     * Clears service-side state before unbinding: the activity flag is cleared and the timed
     * device-list updates stop. Each binding held is undone, also one that has not connected
     * yet; clearing the flags and fields makes a second call do nothing, which bindServices
     * relies on.
     */
    private void unbindServices() {
        if (profileService != null) {
            profileService.setCurrActivity(false);
            profileService.stopTimedUpdatesDevicesList();
            profileService = null;
        }
        if (bleBound) {
            unbindService(bleServiceConnection);
            bleBound = false;
        }

        if (locationBound) {
            unbindService(locationServiceConnection);
            locationBound = false;
        }
        locationService = null;
    }



    /**
     * Opens the settings bottom sheet for one device, passing every device detail as bundle
     * arguments under fixed keys. The stored "userid" preference is added, defaulting to an empty
     * string when absent, along with the current noonlight authorization flag.
     */
    private void showBottomDialog(final String address, final String name, int ringtoneLevel, final String type
            , String firmwareVersion,String category,boolean delayAlarm
            ,boolean isSupportNoonlight, int ringtoneMax, int ringtoneVol) {
        new StringBuilder().append("showBottomDialog name: ").append(name).append( " ringtoneMax：")
                .append(ringtoneMax).append(" ringtoneVol: ").append(ringtoneVol);
        FragmentManager fm = getSupportFragmentManager();
        settingsDialog = new SettingsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS", address);
        bundle.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_NAME", name);
        bundle.putInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE", ringtoneLevel);
        bundle.putInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE_MAX", ringtoneMax);
        bundle.putInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE_VOL", ringtoneVol);
        bundle.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_TYPE",type);
        bundle.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_FIRMWARE",firmwareVersion);
        bundle.putString("category",category);
        bundle.putBoolean("com.dorsavik.android.orbit.proximity.EXTRA_ALARM_DELAYFLAG",delayAlarm);
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",MODE_PRIVATE);
        String userid = preferences.getString("userid","");
        bundle.putString("userid",userid);
        bundle.putBoolean("isNoonlightActivate",noonlightAuthorized);
        settingsDialog.setArguments(bundle);
        settingsDialog.show(fm, "fragment_bottom_dialog");
    }

    /**
     * Returns true only when at least 5 devices were found and the stored first-install time is 14
     * or more days old. The span is treated as minutes: 20160 minutes divided by 60 and then by 24
     * gives 14 days, which passes.
     */
    private boolean isInstalledOverTwoWeeks() {
        boolean isPoped = false;
        if (foundOrbitCount >= 5) {
            SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",MODE_PRIVATE);
            String installed = preferences.getString("firstInstalledTimeStamp",null);
            new StringBuilder().append("installed ").append(installed);
            long currentTimestamp = DateUtil.UTC2DataMin(DateUtil.getUTCTime());
            long installedTimestamp = DateUtil.UTC2DataMin(installed);
            long timeSpan = currentTimestamp - installedTimestamp;
            long hours = timeSpan / 60 % 24;
            long days = timeSpan / 60 / 24;
            long minutes = timeSpan % 60;

            if (days >= 14) {
                isPoped = true;
            }
        }

        return isPoped;
    }

    /**
     * Shows a one-button dialog for a device address, using the category argument as its message.
     * Both branches build a new dialog and store it under the address. Pressing the button cancels
     * that address's FCM notification through the service when it is bound, then closes the
     * dialog.
     */
    private void showDeviceDialog(final String address, final String category, final int stringRes ) {
        SelfNoTitleSingleButtonDialog temp = singleButtonDialogs.get(address);
        if (temp == null) {
            final SelfNoTitleSingleButtonDialog dialog = new SelfNoTitleSingleButtonDialog(context);
            dialog.setMessage(category);
            singleButtonDialogs.put(address,dialog);
            temp = dialog;
        } else {
            temp = new SelfNoTitleSingleButtonDialog(context);
            temp.setMessage(category);
            singleButtonDialogs.put(address,temp);
        }
        // A final copy is needed so the anonymous listener can dismiss the exact dialog it was
        // attached to.
        final SelfNoTitleSingleButtonDialog dialogRef = temp;
        temp.setYesOnclickListener(stringRes, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                if (profileService != null)  {
                    profileService.cancelFCMNotification(address);
                }
                dialogRef.dismiss();
            }
        });
        temp.show();

    }

    /**
     * Returns whatever is in the static field, which may be null.
     */
    public static NetMainActivity getInstance() {
        return instance;
    }

    /**
     * Only fetches the noonlight authorization and stores it in noonlightAuthorized. On a parse
     * error the flag keeps its previous value, which starts as false.
     */
    private void initViews(){

        Api.isNoonlightAuthorized(context, new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jbc = new JSONObject(result);
                    boolean isAuth = jbc.getBoolean("result");
                    if(isAuth) {
                        noonlightAuthorized = true;
                    }else{
                        noonlightAuthorized = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }
        });

    }



    /**
     * Label text is built on the calling thread by replacing "ORBIT" in the resource string with
     * the selected device's name. An empty result leaves the old label. The background reflects
     * whether the device at selectedServiceIndex is connected, and a positive flashesMax starts the
     * blink animation.
     */
    private void updateFindButton(int flashesMax) {
        String findMes = "";
        if (selectedDevice != null &&  selectedDevice.getName() != null) {
            findMes = getResources().getString(R.string.prox_ring_button_txt).replace("ORBIT",selectedDevice.getName());
        }
        final String text = findMes;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (profileService != null && profileService.getDeviceManager(selectedServiceIndex) != null && profileService.getDeviceManager(selectedServiceIndex).isConnected()) {
                    findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg));
                } else {
                    findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg_nodevcie));
                }
                if (!"".equals(text)) {
                    findButton.setText(text);
                }
                if (flashesMax > 0) {
                    findButton.startAnimation(blinkAnimation);
                } else {
                    findButton.clearAnimation();
                }
            }
        });
    }


    /**
     * Removing the pending message before posting keeps at most one refresh of each kind queued.
     * API 24 and above uses message 27 after 2 seconds when fast refresh is on, else message 28
     * after 5 seconds. Older versions always use message 28.
     */
    private void scheduleRefresh() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isFastRefresh) {
                handler.removeMessages(27);
                handler.sendEmptyMessageDelayed(27, 2000L);
            } else {
                handler.removeMessages(28);
                handler.sendEmptyMessageDelayed(28, 5000L);
            }
        } else {
            handler.removeMessages(28);
            handler.sendEmptyMessageDelayed(28, 5000L);
        }
    }




    /**
     * Replaces any showing confirm dialog with one whose text depends on whether the device runs
     * below Android Q. OK opens the system location settings when location is off; otherwise, if
     * the app permissions are missing, it asks for them.
     */
    private void showLocationDisabledDialog() {
        int title_text;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            title_text = R.string.please_open_location_permission_new_o;
        } else {
            title_text = R.string.please_open_location_permission_new;
        }
        if(confirmDialog != null && confirmDialog.isShowing()){
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        confirmDialog = new SelfNoTitleDoubleButtonDialog(context);
        confirmDialog.setMessage(title_text);
        confirmDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @RequiresApi(api = Build.VERSION_CODES.Q)
            @Override
            public void onYesClick() {
                confirmDialog.dismiss();
                if (!isLocationEnabled()) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent,0);
                }else if (!PermissionUtils.checkOpenAppPermissionNew(context)) {
                    requestAppPermissions();
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Looks up the adapter item at the index and does nothing when it or its address is null.
     * Protect products hide the call button and prompt for a contact when the bound service
     * reports a null or empty contact list. The handler then gets message 13 for the details page
     * or 1113 otherwise, with the index in arg1 and the item in obj.
     */
    private void selectDevice(int selectedIndex, boolean isShowDetailsPage) {


        final BleConnStateData bleConnStateData = (BleConnStateData) deviceAdapter.getItem(selectedIndex);
        if (bleConnStateData == null || bleConnStateData.getAddress() == null) {
            return;
        }
        if("Protect".equals(bleConnStateData.getProductType())){
            cameraButton.setVisibility(View.INVISIBLE);
            if(profileService != null && profileService.getMyEmailIDInfo() != null && profileService.getMyEmailIDInfo().getiDInfo() != null){
                if(profileService.getMyEmailIDInfo().getiDInfo().getContacts() == null
                        || profileService.getMyEmailIDInfo().getiDInfo().getContacts().size() <=0){
                    //pop contact add dialog
                    showAddContactDialog();
                }
            }


        }else{
            cameraButton.setVisibility(View.VISIBLE);
        }


        // Message.obtain reuses a pooled message; the handler owns it once sent.
        final Message message = Message.obtain();
        if (isShowDetailsPage) {
            message.what = 13;
        } else {
            message.what = 1113;
        }
        message.arg1 = selectedIndex;
        message.obj = bleConnStateData;
        handler.sendMessage(message);

        if(alarmMarker != null) {
            alarmMarker.remove();
            alarmMarker = null;
        }
    }


    /**
     * Switches the screen to its has-devices look: the no-device layout is hidden and the arrow is
     * shown. The find button background is set from the selected device's connection state and
     * both containers turn black.
     */
    private void resetMapView() {

        this.noDeviceLayout.setVisibility(View.INVISIBLE);
        this.arrowButton.setVisibility(View.VISIBLE);
        if (profileService != null && profileService.getDeviceManager(selectedServiceIndex) != null && profileService.getDeviceManager(selectedServiceIndex).isConnected()) {
            findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg));
        } else {
            findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg_nodevcie));
        }
        scrollView.setBackgroundColor(getResources().getColor(android.R.color.black));
        contentLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
    }

    /**
     * Acts only when the service is bound and no low-battery dialog is already showing. A negative
     * index from the service leads to showNewDialogOnce instead. An index whose battery is no
     * longer low only cancels the low-battery notification.
     */
    private void showLessBatteryDialog() {

        if (profileService != null && (singleButtonDialog == null || !singleButtonDialog.isShowing())) {
            int dfuIndex = profileService.getLessBatteryIndex();

            if (dfuIndex >= 0) {
                if (profileService.isLessBattery(dfuIndex)) {
                    String name = profileService.getDeviceName(dfuIndex);
                    // A device without a name gets no dialog and its notification state is left
                    // unchanged.
                    if (name == null)
                        return;

                    // The notification is recorded before the dialog shows, and OK broadcasts a
                    // request to cancel it.
                    profileService.setLessBatteryNotification(dfuIndex);
                    int batteryType = profileService.getBatteryType(dfuIndex);


                    String msg = null;
                    // battery type 0 is a replaceable battery, anything else is rechargeable
                    if (batteryType == 0) {
                        msg = getResources().getString(R.string.less_battery_please_replace_battery).replace("orbit", name);
                    } else {
                        msg = getResources().getString(R.string.less_battery_notice_rechargebattery).replace("orbit", name);
                    }

                    singleButtonDialog = new SelfNoTitleSingleButtonDialog(context);
                    singleButtonDialog.setMessage(msg);
                    singleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            singleButtonDialog.dismiss();

                            Intent intent = new Intent("com.dorsavik.android.orbit.BROADCAST_CANCEL_LESSBATTERY_NOTIFICATION");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    });
                    singleButtonDialog.show();

                } else {
                    profileService.cancelLessBatteryNotification();
                }
            } else {
                showNewDialogOnce();
            }

        }

    }
    /**
     * Filled only by measureMapHeight.
     * Used by expandPanel as the base for the expanded height (half of this value).
     */
    private int mapHeight;
    private View footerView;
    /**
     * Starts as an empty string, not null.
     */
    private String savedText = "";

    /**
     * State 0 closes any open GATT link, resets the application to defaults and sends message 10
     * at once. State 2 restarts a two-minute (120000 ms) timer for message 5. Any other value is
     * ignored.
     */
    private void handleBleState(int state) {
        if (state == 0) {
            if (BluetoothGattSingleton.getGatt()!=null){
                // The link is refreshed through BluetoothManager before close, because the
                // singleton's GATT object is no longer usable after close.
                BluetoothManager.refresh(BluetoothGattSingleton.getGatt());
                BluetoothGattSingleton.getGatt().close();
            }
            application.resetToDefaults();
            handler.sendEmptyMessage(10);
        } else if (state == 2) {
            // Removing the pending copy first keeps at most one message 5 queued. Example: state 2
            // at 0 s and again at 60 s leaves one message, due at 180 s.
            handler.removeMessages(5);
            handler.sendEmptyMessageDelayed(5, 120000L);
        }
    }

    /**
     * The flag defaults to false, so the dialog shows on the first call only. It is written before
     * the dialog is shown, which means that even if showing fails it will not be tried again.
     */
    private void showNewDialogOnce() {
        SharedPreferences settings = this.getSharedPreferences(
                "szeureka_bleinstall", 0);
        boolean isFirst = settings.getBoolean("szeureka_new_dialog", false);
        if (!isFirst) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("szeureka_new_dialog", true);
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a second call in the same process already reads true.
            editor.apply();
            FragmentManager fm = this.getSupportFragmentManager();
            NewDialogFragment editNameDialog = new NewDialogFragment();
            Bundle bundle = new Bundle();
            editNameDialog.setArguments(bundle);
            editNameDialog.show(fm, "fragment_new_dialog");
        }
    }

    /**
     * Releases the connection task, the GATT singleton and the four local receivers.
     */
    private void releaseResources() {
        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }
        // Cleared whether or not it was cancelled, so a later call never touches a stale task.
        connectTask = null;
        BluetoothGattSingleton.releaseGatt();
        // If one unregister call throws IllegalArgumentException, the calls after it are skipped;
        // the catch lets instance still be cleared.
        try {
            LocalBroadcastManager.getInstance(NetMainActivity.this).unregisterReceiver(
                    connectionStateReceiver);
            LocalBroadcastManager.getInstance(NetMainActivity.this).unregisterReceiver(
                    bluetoothGattReceiver);
            LocalBroadcastManager.getInstance(NetMainActivity.this).unregisterReceiver(
                    progressUpdateReceiver);
            LocalBroadcastManager.getInstance(NetMainActivity.this).unregisterReceiver(
                    progressCompleteReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        instance = null;
    }

    private void emptyHook() {
    }

    /**
     * Finishes any sign-in, account-creation or Facebook login screen still alive through its
     * static _instance, so those screens drop out of the back stack. Each one is checked for null,
     * so screens that were never opened are skipped.
     */
    private final void finishAuthActivities() {
        Activity signInActivity = NetSignInActivity._instance;
        if (signInActivity != null) {
            signInActivity.finish();
        }
        Activity createAccountActivity = NetCreateAccountActivity._instance;
        if (createAccountActivity != null) {
            createAccountActivity.finish();
        }
        Activity readyCreateSignInActivity = NetReadyCreateSignInActivity._instance;
        if (readyCreateSignInActivity != null) {
            readyCreateSignInActivity.finish();
        }
        Activity faceBookLogInActivity = NetFaceBookLogInActivity._instance;
        if (faceBookLogInActivity != null) {
            faceBookLogInActivity.finish();
        }
    }

    /**
     * Switches to the zero-device look: it shows the empty layout, hides the arrow and applies the
     * no-device colours to the find button and both containers.
     */
    private void showNoDeviceState() {
        noDeviceLayout.setVisibility(View.VISIBLE);
        arrowButton.setVisibility(View.INVISIBLE);
        findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg_nodevcie));
        scrollView.setBackgroundColor(getResources().getColor(R.color.zerodevice_background_color));
        contentLayout.setBackgroundColor(getResources().getColor(R.color.zerodevice_background_color));
    }

    /**
     * Yes opens ContactListActivity and closes the dialog; Cancel only closes it.
     */
    private void showAddContactDialog() {
        if (addContactDialog != null && addContactDialog.isShowing()) {
            addContactDialog.dismiss();
        }
        addContactDialog = new SelfNoTitleDoubleButtonDialog(context);
        addContactDialog.setMessage(R.string.protect_121);
        addContactDialog.setYesOnclickListener(R.string.protect_122, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                Intent intent =new Intent(context, ContactListActivity.class);
                startActivity(intent);
                addContactDialog.dismiss();
            }
        });
        addContactDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                addContactDialog.dismiss();
            }
        });
        addContactDialog.show();
    }

    /**
     * Checks whether the lowercased default language code contains "es". Example: "es" gives true
     * and "en" gives false.
     */
    private boolean isSpanishLocale() {
        Locale locale = Locale.getDefault();
        String lan = locale.getLanguage();
        if (lan.toLowerCase().contains("es")) {
            return true;
        }
        return false;
    }

    /**
     * Shows the given title and message with a single OK button that only dismisses the dialog.
     */
    private void showMessageDialog(String title, String message) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = new SelfSingleButtonDialog(context);
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        messageDialog.setYesOnclickListener(R.string.ok, new SelfSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }

    /**
     * getMeasuredHeight returns 0 until the map view has been through a layout pass, so this only
     * gives a real height after layout. getView is null before the fragment has created its view.
     */
    private void measureMapHeight() {
        View content = mapFragment.getView();
        int measuredHeight = content.getMeasuredHeight();
        mapHeight = measuredHeight;
    }

    /**
     * Hides the warning only when Bluetooth is on, location services are on and the app's
     * permission check passes. Otherwise it shows the first failing reason, checked in that order.
     */
    private void updateBleWarning() {

        if (MyApplication.isBLEEnabled() && isLocationEnabled() && PermissionUtils.checkOpenAppPermission(context)) {
            bleWarningView.setVisibility(View.GONE);
        } else {
            bleWarningView.setVisibility(View.VISIBLE);
            if (!MyApplication.isBLEEnabled()) {
                featuresPermissionText.setText(R.string.bluetooth_off);
            } else if (!isLocationEnabled()) {
                featuresPermissionText.setText(R.string.location_service_off);
            } else if (!PermissionUtils.checkOpenAppPermission(context)) {

                // The permission message is styled by finding substrings in it. The type text
                // becomes bold, and the privacy text becomes bold and main blue. Example: type
                // text found at index 10 with length 8 gets a bold span over 10 to 18, end
                // exclusive.
                String permissionOff = getResources().getString(R.string.location_permission_off);
                String permissionType = getResources().getString(R.string.location_permission_type);
                SpannableString spannableString = new SpannableString(permissionOff);
                int indexStart = permissionOff.indexOf(permissionType);
                int indexEnd = indexStart + permissionType.length();
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                spannableString.setSpan(styleSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                String string = getResources().getString(R.string.location_permission_api_29_after_deny_privcay);
                int forIndexOf = permissionOff.indexOf(string);
                int forLength = string.length();
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_main_blue));
                spannableString.setSpan(foregroundColorSpan, forIndexOf, forIndexOf + forLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), forIndexOf, forIndexOf + forLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                featuresPermissionText.setText(spannableString);
            }
        }
    }

    /**
     * Restores the saved map type, which defaults to MAP_TYPE_NORMAL. All three radios are
     * unchecked, then the matching one is checked and turned white while the others turn gray. A
     * stored value other than the three types leaves every radio unchecked.
     */
    private void restoreMapType() {
        int type = this.getSharedPreferences(
                "szeureka_bleinstall", Context.MODE_PRIVATE).getInt("szeureka_map_select",
                GoogleMap.MAP_TYPE_NORMAL);

        normalRadio.setChecked(false);
        satelliteRadio.setChecked(false);
        hybridRadio.setChecked(false);
        if (type == GoogleMap.MAP_TYPE_NORMAL) {
            normalRadio.setChecked(true);
            normalRadio.setTextColor(getResources().getColor(R.color.prox_white));
            satelliteRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
            hybridRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
        }
        if (type == GoogleMap.MAP_TYPE_SATELLITE) {
            satelliteRadio.setChecked(true);
            normalRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
            satelliteRadio.setTextColor(getResources().getColor(R.color.prox_white));
            hybridRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
        }
        if (type == GoogleMap.MAP_TYPE_HYBRID) {
            hybridRadio.setChecked(true);

            normalRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
            satelliteRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
            hybridRadio.setTextColor(getResources().getColor(R.color.prox_white));
        }
    }

    /**
     * Clears any previously chosen device and marks a scan as running before scanning starts.
     * timeoutRunnable then runs after 30 * 1000 = 30000 ms unless it is removed first.
     */
    private void startScan() {
        bluetoothDevice = null;
        scanning = true;
        bleScanController.startScan();
        handler.postDelayed(timeoutRunnable, 30 * 1000);
    }

    /**
     * The help button sends message 23 after 100 ms, removing any pending copy first, so repeated
     * taps queue only one. Not now only dismisses the dialog.
     */
    private void showHelpDialog() {
        if (doubleButtonDialog2 != null && doubleButtonDialog2.isShowing()) {
            doubleButtonDialog2.dismiss();
        }
        doubleButtonDialog2 = new SelfDoubleButtonDialog(context);
        doubleButtonDialog2.setTitle(R.string.title_helpme);
        doubleButtonDialog2.setMessage(R.string.msg_helpme);
        doubleButtonDialog2.setYesOnclickListener(R.string.answer_helpme_ineedhelp, new SelfDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                doubleButtonDialog2.dismiss();
                handler.removeMessages(23);
                handler.sendEmptyMessageDelayed(23, 100);
            }
        });
        doubleButtonDialog2.setNoOnclickListener(R.string.answer_helpme_notnow, new SelfDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                doubleButtonDialog2.dismiss();
            }
        });
        doubleButtonDialog2.show();
    }

    private void setActionBarColor() {
        // Colours the status bar with the map gray.
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.prox_map_gray));
    }
    /**
     * Returns the default display's width in pixels, read from its DisplayMetrics.
     */
    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Opens driving directions from the phone to the tapped marker. It does nothing when there is
     * no own location, when the marker's snippet is "Connected", or when an alert or alarm marker
     * exists.
     */
    private void handleInfoWindowClick(Marker marker) {
        if (lastLocation == null || "Connected".equals(marker.getSnippet())) {
            return;
        }
        if (alertMarker != null) {
            return;
        }
        if (alarmMarker != null) {
            return;
        }
        LatLng currentLocation = new LatLng(lastLocation.getLatitude(),
                lastLocation.getLongitude());
        LatLng deviceLocation = new LatLng(marker.getPosition().latitude, marker
                .getPosition().longitude);
        // LatLng.toString gives "lat/lng: (lat,lng)", and stripping the prefix and the closing
        // bracket leaves "lat,lng". Example: LatLng(22.5,114.0) becomes "22.5,114.0" in both the
        // saddr and daddr parameters.
        Uri uri = Uri.parse("http://maps.google.com/maps?saddr="
                + currentLocation.toString().replace("lat/lng: (", "")
                .replace(")", "")
                + "&daddr="
                + deviceLocation.toString().replace("lat/lng: (",
                "").replace(")", ""));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Pins the intent to the Maps app's activity. When that app is missing, resolveActivity
        // returns null and nothing starts. A RuntimeException from starting it is caught and
        // ignored.
        intent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (RuntimeException e) {
        }

    }

    /**
     * Fetches the protect-contact list as JSON and parses it with Gson. A null or empty result
     * returns before the footer is touched, so the old footer stays. Otherwise the old footer is
     * removed and a new one is built, with add-device buttons and one row per contact, and then
     * appended to the list. A non-empty user also shows the alert for the first contact whose user
     * matches.
     */
    private void loadProtectContacts(final String user) {
        Api.getProtectDevices(context, new MyCallBack<String>() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors go to the MyCallBack base, and the list and footer stay as they were.
                super.onError(ex, isOnCallback);
            }
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                protectContacts = gson.fromJson(result, new TypeToken<ArrayList<ProtectContactBean>>() {
                }.getType());
                LogUtils.i("protectContactList", String.valueOf(protectContacts));
                if (protectContacts == null || protectContacts.size() <= 0) {
                    return;
                }
                // Removing the previous footer first keeps repeated loads from stacking several
                // footers on the list.
                if (footerView != null) {
                    deviceListView.removeFooterView(footerView);
                }
                if (!TextUtils.isEmpty(user)) {
                    for (ProtectContactBean protectContactBean:protectContacts) {
                    if (user.equals(protectContactBean.getUser())) {
                        showProtectAlert(protectContactBean);
                        break;
                    }
                }
                }


                // footerView is reassigned here so that the next successful load can remove exactly
                // this footer.
                footerView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.netlistviewfoot, null, false);
                footerContainer = footerView.findViewById(R.id.ll_footer_container);

                RegularButton addNew = footerView.findViewById(R.id.map_addneworbit);
                RelativeLayout addNewLayout = footerView.findViewById(R.id.listview_foot_layout);
                ImageView addNewImage = footerView.findViewById(R.id.map_addorbit);

                addNewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // From Android 12 (API 31) on, adding a device needs the BLUETOOTH_SCAN
                        // runtime permission, and PermissionUtil asks for it when it is missing.
                        // Older versions go straight to addDevice. The layout, button and
                        // image listeners below behave the same way.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            int permissionLocation = ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.BLUETOOTH_SCAN);
                            if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                                addDevice();
                            } else {
                                PermissionUtil permissionUtil = new PermissionUtil();
                                permissionUtil.checkPermissions(NetMainActivity.this);
                            }
                        } else {
                            addDevice();
                        }
                    }
                });

                addNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            int permissionLocation = ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.BLUETOOTH_SCAN);
                            if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                                addDevice();
                            } else {
                                PermissionUtil permissionUtil = new PermissionUtil();
                                permissionUtil.checkPermissions(NetMainActivity.this);
                            }
                        } else {
                            addDevice();
                        }
                    }
                });

                addNewImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            int permissionLocation = ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.BLUETOOTH_SCAN);
                            if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                                addDevice();
                            } else {
                                PermissionUtil permissionUtil = new PermissionUtil();
                                permissionUtil.checkPermissions(NetMainActivity.this);
                            }
                        } else {
                            addDevice();
                        }
                    }
                });

                // Each row stores its bean as the view tag, so the click handlers read the contact
                // back from the row instead of from the loop variable.
                for (final ProtectContactBean protectContactBean : protectContacts) {
                    final View itemView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.list_item_protect_info, null, false);
                    TextView tv_contactName = (AutofitRegularTextView) itemView.findViewById(R.id.map_listproductname);
                    TextView tv_updateTime = (RegularTextView) itemView.findViewById(R.id.map_listlasttime);
                    Button btnDelete = itemView.findViewById(R.id.btnDelete);
                    LinearLayout llContainer = itemView.findViewById(R.id.ll_container);
                    // Falls back to the user field when the display name is empty. Example:
                    // display name "" and user "u1" gives "u1".
                    String userContactName = TextUtils.isEmpty(protectContactBean.getDisplayName()) ? protectContactBean.getUser()
                            : protectContactBean.getDisplayName();
                    tv_updateTime.setText(String.format(NetMainActivity.this.getString(R.string.protect_71),userContactName));
                    tv_contactName.setText(protectContactBean.getProtectDeviceName());
                    itemView.setTag(protectContactBean);
                    llContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProtectContactBean protectContactBean = (ProtectContactBean) itemView.getTag();
                            showProtectAlert(protectContactBean);
                            // With the panel expanded, tapping a contact shrinks the scroll view
                            // to a quarter of the screen. Example: screenHeight 1920 gives 480.
                            if (isPanelExpanded()) {
                                ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
                                layoutParams.height = screenHeight / 4;
                                scrollView.setLayoutParams(layoutParams);
                            }
                        }
                    });

                    // Asks for confirmation with the contact's display name, or its user as a
                    // fallback. Yes sends the delete request with an empty callback and removes
                    // the row at once, without waiting for the result. protectContacts itself is
                    // not changed.
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final ProtectContactBean protectContactBean = (ProtectContactBean) itemView.getTag();
                            confirmDialog = new SelfNoTitleDoubleButtonDialog(context);
                            confirmDialog.setMessage(String.format(NetMainActivity.this.getString(R.string.protect_103),
                                    TextUtils.isEmpty(protectContactBean.getDisplayName()) ? protectContactBean.getUser() : protectContactBean.getDisplayName()));
                            confirmDialog.setNoOnclickListener(R.string.answer_no, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                                @Override
                                public void onNoClick() {
                                    confirmDialog.dismiss();
                                }
                            });

                            confirmDialog.setYesOnclickListener(R.string.answer_yes, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                                @Override
                                public void onYesClick() {
                                    Api.deleteContactByUser(context, protectContactBean.getUser(), new MyCallBack<String>() {
                                    });
                                    footerContainer.removeView(itemView);
                                    confirmDialog.dismiss();
                                }
                            });

                            confirmDialog.show();
                        }
                    });

                    // Rows go into the footer's container in list order.
                    footerContainer.addView(itemView);
                }

                // The footer is attached only after all rows are in it.
                deviceListView.addFooterView(footerView);
            }
        });
    }
    private int unreadTicketCount;
    private String userName;
    private BluetoothDevice targetDevice;
    /**
     * Holds the callback for a connection wait; it is only meaningful while callbackPending is
     * true.
     */
    private PendingCallback pendingCallback;
    private boolean callbackPending = false;

    /**
     * Callback for a pending connection; checkPendingConnection calls onCancel when it abandons
     * the wait.
     */
    private interface PendingCallback {
        void onCancel();

        void onFinish();
    }

    //Device列表点击事件。
    //device list click listerner
    private class DeviceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Passes the tapped row position together with true to selectDevice.
            selectDevice(position, true);
        }
    }

    /**
     * Shows a yes/no dialog only when Google Play services is available. Otherwise it returns
     * without showing anything.
     */
    private void showRateOrHelpDialog() {
        if (!SystemUtils.isGooglePlayServiceAvailable(context))
            return;

        // Dismisses an earlier copy first so the old dialog is not left showing under the new one.
        if (doubleButtonDialog2 != null && doubleButtonDialog2.isShowing()) {
            doubleButtonDialog2.dismiss();
        }
        doubleButtonDialog2 = new SelfDoubleButtonDialog(context);
        doubleButtonDialog2.setTitle(R.string.title_playstorerateorhelpme);
        doubleButtonDialog2.setMessage(R.string.msg_playstorerateorhelpme);
        doubleButtonDialog2.setYesOnclickListener(R.string.answer_yes,
                new SelfDoubleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        doubleButtonDialog2.dismiss();
                        // Removes any queued message 25 before posting a new one 100 ms later, so
                        // repeated taps leave only one in the queue.
                        handler.removeMessages(25);
                        handler.sendEmptyMessageDelayed(25, 100);
                    }
                });
        doubleButtonDialog2.setNoOnclickListener(R.string.answer_no,
                new SelfDoubleButtonDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick() {
                        doubleButtonDialog2.dismiss();
                        // The "no" answer follows the same pattern with message 24.
                        handler.removeMessages(24);
                        handler.sendEmptyMessageDelayed(24, 100);
                    }
                });
        doubleButtonDialog2.show();
    }

    /**
     * 初始化界面
     */
    private void initLocationClient() {
        // Looks up and wires the screen's views: the device list, its footer, the pull-up handle,
        // the map-type radio buttons and the find-button animation. It ends by starting the
        // contact and user-info loads.
        deviceAdapter = new DeviceListNetAdapter(context);

        scrollView = findViewById(R.id.listview_layout);

        bottomLayout = findViewById(R.id.listview_lineerlayout);
        // Returning true consumes every touch on the scroll view, so the user can't scroll it by
        // dragging. Its position changes only through code such as collapsePanel.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        collapsePanel();

        pullUpLayout = findViewById(R.id.net_pulluplayout);

        deviceListView = findViewById(R.id.net_devicelistview);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        footerView = mInflater.inflate(R.layout.netlistviewfoot, null, false);

        // The footer is added here, before initialDevicesList calls setAdapter; older ListView
        // versions only accept footers added before the adapter is set.
        deviceListView.addFooterView(footerView);
        // Every part of the footer runs this same click logic. On API 31 and above, the add-device
        // flow runs only once BLUETOOTH_SCAN is granted, and otherwise PermissionUtil asks for
        // permissions. Below 31 that runtime permission does not exist, so the flow starts
        // straight away.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        addDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }
                }
                else
                {
                    addDevice();
                }

            }
        });
        // This divider stays visible only while the list is empty; initialDevicesList hides it
        // once devices exist.
        footTopDivide = footerView.findViewById(R.id.listview_foot_topdivide);
        footTopDivide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        addDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }

                }
                else
                {
                    addDevice();
                }

            }
        });
        ImageView footBottomDivide = footerView.findViewById(R.id.listview_foot_bottomdivide);
        footBottomDivide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        addDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }

                }
                else
                {
                    addDevice();
                }

            }
        });
        contentLayout = footerView.findViewById(R.id.listview_foot_layout);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        addDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }

                }
                else
                {
                    addDevice();
                }

            }
        });
        // The image and the button inside the footer get their own listeners because a child that
        // handles clicks does not pass the tap up to the footer's listener.
        ImageView img = footerView.findViewById(R.id.map_addorbit);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        addDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }

                }
                else
                {
                    addDevice();
                }

            }
        });
        Button button = footerView.findViewById(R.id.map_addneworbit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        addDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }

                }
                else
                {
                    addDevice();
                }

            }
        });

        cameraButton = findViewById(R.id.map_camera_button);

        View pullUpIconBg = findViewById(R.id.net_pullupicon_background);
        View pullUpIcon = findViewById(R.id.net_pullupicon_imageview);
        // The layout, its background and its icon all send touches to onPullUpTouch, so a drag
        // that starts on any of them is handled the same way.
        pullUpLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPullUpTouch(v, event);
            }
        });
        pullUpIconBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPullUpTouch(v, event);
            }
        });

        pullUpIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPullUpTouch(v, event);
            }
        });

        findButton = findViewById(R.id.map_find_button);
        bottomContainer = findViewById(R.id.map_netbutton_layout);
        markButton = findViewById(R.id.map_netbutton_info);
        markText = findViewById(R.id.map_netbutton_tv);
        // Caps the autofit label at 16 sp; it can shrink below that but never grow past it.
        markText.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        // For Spanish the label is widened by 10% in integer math. For example, 215 px becomes
        // 215*11/10 = 236. Layout constants survive unchanged: -1*11/10 = -1 and -2*11/10 = -2.
        if(isSpanishLocale())
        {
            ViewGroup.LayoutParams param = markText.getLayoutParams();
            param.width = param.width * 11/10;
            markText.setLayoutParams(param);
        }

        arrowButton = findViewById(R.id.map_typebutton);
        mapTypeGroup = findViewById(R.id.map_radioGroup);
        normalRadio = findViewById(R.id.map_radioNormal);
        satelliteRadio = findViewById(R.id.map_radioSatellite);
        hybridRadio = findViewById(R.id.map_radioHybrid);
        alertTextView = findViewById(R.id.tv_cancel_alert);
        // Runs before the listeners below are attached, so anything it changes on these buttons
        // does not fire onCheckedChanged or the click handlers.
        restoreMapType();
        // A click on any map-type radio button refreshes the net views, whether or not the checked
        // button changed.
        normalRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateNetViews(false);
            }
        });
        satelliteRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateNetViews(false);
            }
        });
        hybridRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateNetViews(false);
            }
        });

        mapTypeGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {//arrowbutton的各种设置
                        // If the map is not ready yet, the choice is neither saved nor coloured;
                        // only the views are refreshed.
                        if(googleMap == null)
                        {
                            updateNetViews(false);
                            return;
                        }
                        // Each case stores the chosen map type, turns the chosen button's text
                        // white and the other two gray, and applies the type to the map.
                        switch (checkedId) {
                            case R.id.map_radioHybrid:
                                saveMapSelection(GoogleMap.MAP_TYPE_HYBRID);
                                normalRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                satelliteRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                hybridRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_white));
                                if (googleMap != null)
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;
                            case R.id.map_radioNormal:
                                saveMapSelection(GoogleMap.MAP_TYPE_NORMAL);
                                normalRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_white));
                                satelliteRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                hybridRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                if(googleMap!=null)
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                break;
                            case R.id.map_radioSatellite:
                                saveMapSelection(GoogleMap.MAP_TYPE_SATELLITE);
                                normalRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                satelliteRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_white));
                                hybridRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                if(googleMap!=null)
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;
                        }

                    }
                });

        /** 下面时设置寻找按钮的渐变动画 ***/
        blinkAnimation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
        // The alpha runs from 1 to 0 over 500 ms and then reverses, so one full blink of the find
        // button takes 1 s and repeats until clearAnimation.
        blinkAnimation.setDuration(500); // duration - half a second
        blinkAnimation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        blinkAnimation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in

        noDeviceLayout = findViewById(R.id.map_nodevice_layout);
        noDeviceText = findViewById(R.id.map_nodevice_tv);

        loadProtectContacts(null);
        // Runs asynchronously; the name reaches userName and the left menu only when the request
        // succeeds.
        loadUserInfo();
        bleWarningView = findViewById(R.id.rl_permission_layout);
        featuresPermissionText = bleWarningView.findViewById(R.id.features_permission);

    }

    /**
     * Reuses the left fragment saved under "mContent" when the activity is recreated, and creates
     * a new one only when none was saved. It then sets up the sliding menu.
     */
    private void restoreState(Bundle savedInstanceState) {
        //滑动栏初始化
        if (savedInstanceState != null) {
            leftFragment = (NetLeftFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        if (leftFragment == null) {
            leftFragment = new NetLeftFragment();
        }
        setBehindContentView(R.layout.menu_frame_left);
        // replace, rather than add, keeps only one fragment in the menu frame even when a restored
        // fragment is put back.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, leftFragment).commit();

        // customize the SlidingMenu
        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(null);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // With a scroll scale of 0 the menu stays put while the content slides over it.
        slidingMenu.setBehindScrollScale(0.0f);//打开时，滑动界面拖拽的滑动效果，1.0f为跟随手指，0.0f固定不滑动
        // Every time the menu opens it receives the cached user fields, the selection and the
        // unread count. Values that arrive from async loads after an earlier open therefore show
        // up on the next open.
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                //刷新左侧菜单的用户信息和未读票数
                leftFragment.updateUserName(userName);
                leftFragment.updateEmail(email);
                leftFragment.updatePassword(password);
                leftFragment.updateCurrentDevice(selectedDevice);
                leftFragment.updateUI();
                leftFragment.updateUnReadTicket(unreadTicketCount);
            }
        });
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
            }
        });
    }

    /**
     * Returns false without starting anything when Play services is missing, so the caller can
     * tell whether the store page was opened.
     */
    private boolean openPlayStore() {
        if (!SystemUtils.isGooglePlayServiceAvailable(context))
            return false;

        String appPackageName = "com.dorsavik.android.orbit";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        return true;
    }

    /**
     * Joins firstName and lastName with one space, for example "Ana" and "Ruiz" give "Ana Ruiz".
     * If either key is missing, getString throws JSONException, which is logged, and userName
     * keeps its old value.
     */
    private void loadUserInfo() {
        Api.getUserInfo(context, new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String fullName = object.getString("firstName") + " " + object.getString("lastName");
                    leftFragment.updateUserName(fullName);
                    userName = fullName;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * ACTION_SENDTO with a mailto URI restricts the chooser to email apps; the subject and body
     * come from string resources.
     */
    private void sendHelpEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:help@support.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_emailhelp_title));
        startActivity(intent);
    }

    /**
     * Rebuilds the device list from the profile service and picks the selected device. Message 12
     * is re-posted 500 ms ahead even when the service is still null; in that case the list is left
     * unchanged.
     */
    private void initialDevicesList() {
        handler.removeMessages(12);
        handler.sendEmptyMessageDelayed(12, 500);
        if (profileService == null)
            return;

        // Raw list of BleConnStateData; every element is cast below.
        List connStateList = profileService.getConnStateList();
        for (int i = 0; i < connStateList.size(); i++) {
            BleConnStateData data = (BleConnStateData) connStateList.get(i);
            connStateMap.put(data.getAddress(), data);
        }
        deviceAdapter.setList(connStateList);
        deviceListView.setOnItemClickListener(new DeviceItemClickListener());
        deviceListView.setAdapter(deviceAdapter);
        if (deviceAdapter.getCount() > 0) {
            new StringBuilder().append("initialDevicesList: ").append(selectedServiceIndex);
            // The stored index is kept only if it lies within the service's manager count. For
            // example, with 2 managers a stored 3 fails, and the first row plus its service index
            // are used instead.
            if (selectedServiceIndex >= 0 && selectedServiceIndex < profileService.bleMangerLength()) {
                selectedDevice = profileService.getDeviceManager(selectedServiceIndex);
            } else {
                selectedDevice = (BleConnStateData) deviceAdapter.getItem(0);
                selectedServiceIndex = profileService.getBleDeviceIndex(selectedDevice.getAddress());
            }
            // If the manager at a valid index is null, the code falls back to the first row in the
            // same way, so selectedDevice is never null past this point.
            if (selectedDevice == null) {
                selectedDevice = (BleConnStateData) deviceAdapter.getItem(0);
                selectedServiceIndex = profileService.getBleDeviceIndex(selectedDevice.getAddress());
            }
            // Converts the device to its row position so the adapter can highlight that row.
            int position = deviceAdapter.getPosition(selectedDevice);
            deviceAdapter.setClickPosition(position);
            new StringBuilder().append("initialDevicesList position ").append(position);
            // Keeps the service's selection in step with this screen's selectedServiceIndex.
            profileService.setSelectIndex(selectedServiceIndex);
            updateViewState();
            updateSelectedItem(selectedDevice.getAddress());
            leftFragment.updateCurrentDevice(selectedDevice);
            // When rows exist the footer's top divider is hidden; the empty branch shows it again.
            footTopDivide.setVisibility(View.INVISIBLE);
            // Devices whose product type is "Protect" have no call button; every other type shows
            // it.
            if ("Protect".equals(((BleConnStateData) connStateList.get(deviceAdapter.getClickPosition())).getProductType())) {
                cameraButton.setVisibility(View.GONE);
            } else {
                cameraButton.setVisibility(View.VISIBLE);
            }
            // The find button uses its active background only when the selected manager exists and
            // reports a connection; otherwise it uses the no-device background.
            if (profileService != null && profileService.getDeviceManager(selectedServiceIndex) != null
                    && profileService.getDeviceManager(selectedServiceIndex).isConnected()) {
                findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg));
            } else {
                findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg_nodevcie));
            }
        } else {
            // With no devices the selection is cleared to null and -1, the find button's blinking
            // stops and the bottom button row is hidden.
            selectedDevice = null;
            selectedServiceIndex = -1;
            findButton.clearAnimation();
            if (bottomContainer != null)
                bottomContainer.setVisibility(View.INVISIBLE);
            footTopDivide.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops a running update scan, and its timeout so it can't fire afterwards.
     */
    private void checkPendingConnection(boolean reconnect) {
        if (scanning) {
            scanning = false;
            handler.removeCallbacks(timeoutRunnable);
            bleScanController.stopScan();
        }
        // Message 5 is sent only when the caller asks for a reconnect, the scan found no device and
        // deviceModel is non-empty.
        if (bluetoothDevice == null && !"".equals(deviceModel) && reconnect) {
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Tears down the screen's Bluetooth work. It passes false so that no reconnect message is
     * sent, and it removes queued messages 1–6 and 8–10 so they don't run after teardown.
     */
    private void releaseResources2() {
        checkPendingConnection(false);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(8);
        handler.removeMessages(9);
        handler.removeMessages(10);
        if (profileService != null)
            profileService.dfuConnectAddr(dfuDeviceIndex);
        // A task whose status is FINISHED is not cancelled; either way the field is cleared so no
        // later code reaches the old task.
        if (connectTask != null && !connectTask.getStatus().equals(AsyncTask.Status.FINISHED))
        {
            connectTask.cancel();
        }
        connectTask = null;

        // Releases the shared GATT held by BluetoothGattSingleton after the connect task is
        // stopped.
        BluetoothGattSingleton.releaseGatt();

        // All four unregister calls share one try, so an exception from one of them skips the ones
        // after it.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Dismisses the progress dialog only if it is still showing, then drops the reference.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = null;
        instance = null;

        // Broadcasts the exit-DFU action locally, then posts message 11 to run 3 s later; it was
        // not among the messages removed above.
        Intent in = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
        LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        handler.sendEmptyMessageDelayed(11, 3000);

    }
    /**
     * Holds the y coordinate recorded at ACTION_DOWN in onPullUpTouch, which later MOVE events
     * compare against.
     */
    private int touchDownY;
    /**
     * Set to 0 at touch-down and to 1 once a gesture has toggled the panel, so one gesture toggles
     * it at most once.
     */
    private int actionTriggered;
    private SelfEditePasswordDialog editPasswordDialog;

    /**
     * Runs only after a GATT connection exists: with no connection or no service list, it cancels
     * pending message 8 and schedules message 10 two seconds later. In the no-services case it
     * also releases the shared GATT first, so the retry starts clean.
     */
    public void initMainScreen() {
        if (BluetoothGattSingleton.getGatt() == null) {
            handler.removeMessages(8);
            handler.sendEmptyMessageDelayed(10, 2000);
            return;
        }
        if (BluetoothGattSingleton.getGatt().getServices() == null) {
            BluetoothGattSingleton.releaseGatt();
            handler.removeMessages(8);
            handler.sendEmptyMessageDelayed(10, 2000);
            return;
        }
        // Adds each wanted characteristic to the manager's queue in discovery order, so reads
        // later happen in that order.
        List<BluetoothGattService> services = BluetoothGattSingleton.getGatt().getServices();
        Iterator<BluetoothGattService> servicesIter = services.iterator();
        // Last product type or orbit characteristic found; the device is unusable without one
        BluetoothGattCharacteristic characteristic = null;
        while (servicesIter.hasNext()) {
            BluetoothGattService service = servicesIter.next();
            for (BluetoothGattCharacteristic serviceCharacteristic : service.getCharacteristics()) {
                LogUtils.i("NetMainActivity", "services" + serviceCharacteristic.getUuid());
                if (serviceCharacteristic.getUuid().equals(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                    characteristic = serviceCharacteristic;
                } else if (serviceCharacteristic.getUuid().equals(Constant.ORBIT_CHARACTERISTIC_UUID)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                    characteristic = serviceCharacteristic;
                } else if (serviceCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                } else if (serviceCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                } else if (serviceCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                } else if (serviceCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                } else if (serviceCharacteristic.getUuid().equals(Statics.SPOTA_MEM_INFO_UUID)) {
                    BluetoothGattSingleton.setSpotaMemInfoCharacteristic(serviceCharacteristic);
                }
            }
        }
        // Only the product-type or orbit characteristic marks the device as usable; the four
        // standard info strings alone are not enough, and the GATT is released just as when
        // services are missing.
        if (characteristic == null) {
            handler.removeMessages(8);
            BluetoothGattSingleton.releaseGatt();
            handler.sendEmptyMessageDelayed(10, 2000);
            return;
        }

        // Starts the chain of queued reads, then reschedules message 8 one second later; any
        // earlier pending 8 is removed first so only one is queued.
        bluetoothManager.readNextCharacteristic();
        handler.removeMessages(8);
        handler.sendEmptyMessageDelayed(8, 1000);
    }

    public void log(String msg) {
    }

    /**
     * Listens only for adapter on/off state changes.
     */
    private IntentFilter createBluetoothFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * Unpacks a packed memory value: bits 16–23 give the patch count and the low 8 bits give free
     * bytes, which are rounded up to 4-byte words. Example: 0x00020007 gives 2 patches and 7
     * bytes, and ceil(7 / 4) = 2 words. The byte mask caps the result at 255 bytes, which is 64
     * words.
     */
    public void logMemInfoValue(int value) {

        int number_of_patches = (value >> 16) & 0xFF;
        int memoryAvailable = (value & 0xFF);
        int available_patch_size = (int) Math.ceil((double) memoryAvailable / 4);

        log("Patch Memory Info:" + "\n\tNumber of patches = " + number_of_patches + "\n\tSize of patches = " + available_patch_size + " words (" + memoryAvailable + " bytes)");
    }

    /**
     * Reports GPS as on when no LocationManager is available, so callers never block on a missing
     * service.
     */
    private boolean isGpsEnabled() {
        boolean gpsEnabled;
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return true;
        } else {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return gpsEnabled;
    }

    /**
     * Any height other than exactly the collapsed quarter counts as expanded. For example, with
     * screenHeight 1080 only a height of 270 reads as collapsed.
     */
    final boolean isPanelExpanded() {
        return scrollView.getLayoutParams().height != screenHeight / 4;
    }

    /**
     * After shrinking, the list is scrolled back to the clicked row. The adapter null check
     * matters because this can run before the adapter is built.
     */
    final void collapsePanel() {
        final ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        params.height = screenHeight / 4;

        scrollView.setLayoutParams(params);
        if (null != deviceAdapter) {
            scrollToClickedPosition();
        }
    }

    /**
     * Records the row for the address as the clicked position even when it is negative (address
     * not in the list). It scrolls only for a real row, 100 ms later via the list's message queue.
     */
    final void updateSelectedItem(String address) {
        int position = deviceAdapter.getPosition(address);
        deviceAdapter.setClickPosition(position);
        new StringBuilder().append("updateSelectedListViewItem position ").append(position);
        if (position >= 0) {
            deviceListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceListView.setSelectionFromTop(position, 0);
                }
            }, 100);
        }
    }

    /**
     * Brings the adapter's clicked row to the top of the list after 100 ms; a negative clicked
     * position does nothing.
     */
    final void scrollToClickedPosition() {
        final int position = deviceAdapter.getClickPosition();
        if (position >= 0) {
            deviceListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceListView.setSelectionFromTop(position, 0);
                }
            }, 100);
        }
    }

    /**
     * Measures the map first and then sets the panel to half of mapHeight. Any result other than
     * screenHeight / 4 makes isPanelExpanded return true afterwards.
     */
    final void expandPanel() {
        measureMapHeight();

        final ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        params.height =  mapHeight / 2 ;
        scrollView.setLayoutParams(params);
    }

    /**
     * Delays handler message 0 in proportion to how far the list moves: 200 ms per row between the
     * current and previous click. Example: clicked row 7, previous row 2, so the offset is 5 and
     * message 0 arrives 1000 ms after the scroll starts.
     */
    final void smoothScrollToClicked() {
        final int position = deviceAdapter.getClickPosition();
        final int offset = Math.abs(position - deviceAdapter.getBackClickPosition());
        if (position >= 0) {
            deviceListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceListView.smoothScrollToPosition(position);
                    handler.sendEmptyMessageDelayed(0, offset * 200);
                }
            }, 100);
        }
    }

    /**
     * Must run before the panel methods, since both the collapsed height and the expanded check
     * derive from screenHeight.
     */
    final void updateScreenHeight() {
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Handles touches on the three pull-up views only; any other view returns false, so the event
     * is not consumed.
     */
    final boolean onPullUpTouch(final View view, final MotionEvent event) {
        boolean result = false;

        switch (view.getId()) {

            case R.id.net_pullupicon_background:
            case R.id.net_pullupicon_imageview:
            case R.id.net_pulluplayout: {
                final int y = (int) event.getY();

                switch (event.getAction()) {

                    // Stores the starting y and rearms the gesture so the next UP or MOVE can
                    // toggle the panel once.
                    case MotionEvent.ACTION_DOWN: {
                        touchDownY = y;
                        actionTriggered = 0;
                        break;
                    }

                    // A plain tap that did not already toggle during MOVE flips the panel state.
                    case MotionEvent.ACTION_UP: {
                        if (0 == actionTriggered) {
                            actionTriggered = 1;
                            if (!isPanelExpanded()) {
                                expandPanel();
                            } else {
                                collapsePanel();
                            }
                        }
                        break;
                    }

                    // Either drag direction flips the panel on the first MOVE. The branches differ
                    // only in the order they test the state, so the outcome is always a toggle.
                    case MotionEvent.ACTION_MOVE: {
                        if (touchDownY > y) {
                            if (0 == actionTriggered) {
                                actionTriggered = 1;
                                if (!isPanelExpanded()) {
                                    expandPanel();
                                } else {
                                    collapsePanel();
                                }
                            }
                        } else {
                            if (0 == actionTriggered) {
                                actionTriggered = 1;
                                if (isPanelExpanded()) {
                                    collapsePanel();
                                } else {
                                    expandPanel();
                                }
                            }
                        }
                        break;
                    }

                    // Cancel and other actions are not consumed; only DOWN, UP and MOVE reach
                    // result = true.
                    default:
                        return false;
                }

                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * On every call, replaces the resource configuration with defaults (for example, font scale
     * 1), so user display settings do not change how the layout is sized.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        android.content.res.Configuration configuration = new android.content.res.Configuration();
        configuration.setToDefaults();
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return res;
    }

    /**
     * Dispatches on a DFU state. 0 asks the user to update, 1 shows progress, 2 reports success, 3
     * reports failure, and 4 and 5 close the dialogs without a message. States 2 to 5 broadcast
     * the exit-DFU intent locally and end by scheduling message 11 three seconds later.
     */
    protected void ShowDFUDialog(final int state) {
        switch (state) {
            case 0: {
                doubleButtonDialog = new SelfDoubleButtonDialog(context);
                doubleButtonDialog.setTitle(R.string.dfu_service_title);
                String starString = getResources().getString(R.string.update_newversion_msg).replace("Orbit", dfuDeviceName);
                doubleButtonDialog.setMessage(starString);
                doubleButtonDialog.setCancelable(false);
                doubleButtonDialog.setYesOnclickListener(R.string.update_ok, new SelfDoubleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        doubleButtonDialog.dismiss();
                        // Sends message 2 only when the service exists, a device index is set and
                        // that device's connection state is 4; otherwise dismissing the dialog
                        // does nothing more.
                        if (profileService != null && dfuDeviceIndex >= 0
                                && profileService.getConnState(dfuDeviceIndex) == Constant.STATE_CONNECTED) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                });
                doubleButtonDialog.setNoOnclickListener(R.string.update_later, new SelfDoubleButtonDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick() {
                        // Choosing later records the update as failed for dfuTargetAddress, so the
                        // service treats it the same as an error.
                        doubleButtonDialog.dismiss();
                        if (profileService != null) {
                            profileService.setDeviceDfuFail(dfuTargetAddress);
                        }
                    }
                });
                doubleButtonDialog.show();
                break;
            }
            case 1: {
                // Any earlier progress dialog is dismissed and dropped so that only one is on
                // screen.
                if (progressDialog != null ) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
                progressDialog = new Self_ProgressDialog(context);
                String starString = (getResources().getString(R.string.update_tips_title) + getResources().getString(R.string.title_activity_dfu))
                        .replace("orbit", dfuDeviceName);
                progressDialog.setTitle(starString);
                progressDialog.show();

                break;
            }
            case 2: {
                Intent exitDfuIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(context).sendBroadcast(exitDfuIntent);
                // Removes pending message 5 so it cannot fire after the update has ended.
                handler.removeMessages(5);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                progressDialog = null;
                alertDialog = null;
                if (profileService != null) {
                    profileService.setDeviceDfuSuccess(dfuTargetAddress);
                }
                // Message 11 is scheduled only when the user confirms, and after releaseResources,
                // so the follow-up runs on freed resources.
                alertDialog = new SelfNoTitleSingleButtonDialog(context);
                alertDialog.setMessage(R.string.dfu_status_completed);
                alertDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        alertDialog.dismiss();
                        releaseResources();
                        handler.sendEmptyMessageDelayed(11, 3000);
                    }
                });
                alertDialog.show();
                break;
            }
            case 3: {
                Intent exitDfuIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(context).sendBroadcast(exitDfuIntent);
                // As in the success path, but the device is marked failed and resources are not
                // released before message 11.
                handler.removeMessages(5);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                progressDialog = null;
                alertDialog = null;
                if (profileService != null) {
                    profileService.setDeviceDfuFail(dfuTargetAddress);
                }
                alertDialog = new SelfNoTitleSingleButtonDialog(context);
                alertDialog.setMessage(R.string.dfu_status_error_msg);
                alertDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        alertDialog.dismiss();
                        handler.sendEmptyMessageDelayed(11, 3000);
                    }
                });
                alertDialog.show();
                break;
            }
            case 4: {
                Intent resetDfuIntent;
                resetDfuIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resetDfuIntent);
                // Unlike states 2 and 3, message 11 is scheduled at once because no dialog waits
                // for the user, and message 5 is left pending.
                handler.sendEmptyMessageDelayed(11, 3000);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                progressDialog = null;
                alertDialog = null;
            }
            break;
            case 5: {
                Intent resetDfuIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resetDfuIntent);
                handler.sendEmptyMessageDelayed(11, 3000);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                progressDialog = null;
                alertDialog = null;
                break;
            }
        }
    }

    @Override
    public void DeleteAccount() {
        deleteAccountDialog = new SelfNoTitleDoubleDeleteButtonDialog(context);
        deleteAccountDialog.setMessage(getString(R.string.delete_accoute_tips));
        deleteAccountDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleDeleteButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                deleteAccountDialog.dismiss();
            }
        });
        deleteAccountDialog.setYesOnclickListener(R.string.button_continue, new SelfNoTitleDoubleDeleteButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                showDeleteDialog();
                deleteAccountDialog.dismiss();
            }
        });
        deleteAccountDialog.show();
    }

    @Override
    public void onChangePassword() {
        // Replaces any visible password dialog so callbacks always refer to the current instance.
        if (editPasswordDialog != null && editPasswordDialog.isShowing()) {
            editPasswordDialog.dismiss();
        }
        editPasswordDialog = new SelfEditePasswordDialog(context);
        editPasswordDialog.setYesOnclickListener(new SelfEditePasswordDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                String currenrPassword = editPasswordDialog.getCurrPassword();
                String newPassword = editPasswordDialog.getNewPassword();
                String verifyPassword = editPasswordDialog.getVerifyPassword();
                // Checks the entered current password against the cached password field before
                // calling the service. If the field is null, the check fails and the
                // wrong-password toast is shown.
                if (!currenrPassword.equals(password)) {
                    ToastUtils.showLong(context,R.string.pleaseinput_rightpassword);
                } else {
                    // Codes -1 to -5 each map to a toast; any other return shows nothing. The
                    // dialog closes in every case, so the user must reopen it to retry.
                    int resetPasswordResult = profileService.updateEmailPassword(currenrPassword, newPassword, verifyPassword);
                    switch (resetPasswordResult) {
                        case -1:
                            ToastUtils.showLong(context,R.string.newpasword_verifypassword_notsame);
                            break;
                        case -2:
                            ToastUtils.showLong(context,R.string.verifypasword_error);
                            break;
                        case -3:
                            ToastUtils.showLong(context,R.string.newpasword_error);
                            break;
                        case -4:
                            ToastUtils.showLong(context,R.string.currentpasword_error);
                            break;
                        case -5:
                            ToastUtils.showLong(context,R.string.password_less_length);
                            break;
                    }

                }
                editPasswordDialog.dismiss();
            }
        });
        editPasswordDialog.setNoOnclickListener(new SelfEditePasswordDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                editPasswordDialog.dismiss();
            }
        });
        editPasswordDialog.show();
    }

    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }
	private String emptyText = "";
	private String currentName;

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
				// The mark screen opens for a device whose markstate is 0 or 2 (found), as the bar's
				// style shows, and the whole BleConnStateData is passed as the "devAddress" extra.
				if (selectedDevice != null && (selectedDevice.getMarkstate() == 0
						|| selectedDevice.getMarkstate() == Constant.MARK_FOUND)) {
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

				normalRadio.setText(R.string.standard);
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
						normalRadio.setTextColor(getResources().getColor(R.color.prox_white));
						satelliteRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
						hybridRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
						break;
					case 2:
						satelliteRadio.setTextColor(getResources().getColor(R.color.prox_white));
						normalRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
						hybridRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
						break;
					case 4:
						hybridRadio.setTextColor(getResources().getColor(R.color.prox_white));
						normalRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
						satelliteRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
						break;
				}

				break;
			case R.id.tv_cancel_alert:
				// Reads the alert type from the alert marker's tag, or the banner's when no marker
				// was placed. A red-alert type only calls
				// cancelAlert; any other type also flags the protect alert as cancelled, hides the
				// alert text, removes the marker and stops the countdown first.
				MapTagBean tag = (MapTagBean) (alertMarker != null ? alertMarker.getTag() : alertTextView.getTag());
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

	/**
	 * Finds the map fragment and sizes the panel base before initLocationClient collapses the
	 * panel.
	 */
	private void initMapFragment()
	{
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		updateScreenHeight();
	}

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
		dfuActive = false;
		dfuCheckPending = false;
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
		emailLoginState = -200;
		selectedDevice = null;
		selectedServiceIndex = -1;
		initMapFragment();
		restoreState(bundle);
		initLocationClient();
		firstResumeDone = false;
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
		if (passwordDialog != null) passwordDialog.dismiss();
		if (deleteDialog != null) deleteDialog.dismiss();
		if (singleButtonDialog != null) singleButtonDialog.dismiss();
		if (addContactDialog != null) addContactDialog.dismiss();
		if (messageDialog != null) messageDialog.dismiss();
		if (deleteAccountDialog != null) deleteAccountDialog.dismiss();
		if (confirmDialog != null) confirmDialog.dismiss();
		if (editPasswordDialog != null) editPasswordDialog.dismiss();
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
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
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
			selectedServiceIndex = profileService.getBleDeviceIndex(address);
			profileService.setSelectIndex(selectedServiceIndex);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        String request = event.getRequest();
        if(request==null){
            return;
        }
        if ("result delete device".equals(request)) {
            String request_id = event.getMac();
            int pos = deviceAdapter.getPosition(request_id);
            deviceAdapter.removeDevice(pos);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (deviceAdapter != null  && deviceAdapter.getCount()>0 ) {
                        selectedServiceIndex = 0;
                        selectDevice(selectedServiceIndex,true);
                    }
                }
            },500);
            handler.removeMessages(12);
            handler.sendEmptyMessageDelayed(12, 500);

        }else if ("request update zendesk ticket".equals(request)) {
            unreadTicketCount = event.getArg1();
            if(leftFragment!=null){
                leftFragment.updateUnReadTicket(unreadTicketCount);
            }

        }  else if ("EVENT_OPEN_NOONLIGHT_DIALOG".equals(request)) {
            if(DateUtil.isUSTimeZone()){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String userid = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).getString("userid", "");
                        FragmentManager fm = getSupportFragmentManager();
                        noonlightDialog = new NoonlightDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("userid", userid);
                        args.putBoolean("isNoonlightActivate", noonlightAuthorized);
                        noonlightDialog.setArguments(args);
                        noonlightDialog.show(fm, "fragment_noonlight_dialog");
                    }
                },600);

            }
        } else if ("EVENT_PROTECT_ALERT".equals(request)) {
            ProtectAlertBean alertBean = null;
            if (event.getData() != null) {
                alertBean = (ProtectAlertBean) event.getData();
            }
            showProtectAlert(alertBean);
        } else if ("EVENT_NOONLIGHT_RED_ALERT_CANCEL_SUCCESS".equals(request)) {
            if (profileService != null) {
                profileService.setProtectAlertCancled(true);
            }
            alertTextView.setVisibility(View.GONE);
            if (alertMarker != null) {
                alertMarker.remove();
                alertMarker = null;
            }
        } else if ("EVENT_PROTECT_ALARM".equals(request)) {
            loadProtectContacts(event.getMessage());
        } else if ("EVENT_ADD_PROTECT_CONTACT_SUCCESS".equals(request)) {
        } else if ("EVENT_CONFIRM_PROTECT_CONTACT_SUCCESS".equals(request)){
            showMessageDialog(String.format(getString(R.string.protect_69), event.getMessage()),
                    String.format(getString(R.string.protect_70), event.getMessage()));
            loadProtectContacts(null);
        }else if("EVENT_PROTECT_CONTACT_UPDATE".equals(request)){
            if(isMainActivityForeground)showMessageDialog(getString(R.string.gs_removeorbit_title), event.getMessage());
        }else if("EVENT_NOONLIGHT_STATUS".equals(request)){
            if(event.getMessage().equals("1")){
                FragmentManager fragmentManager = getSupportFragmentManager();
                NoonlightStateFragment noonlightStateFragment = new NoonlightStateFragment();
                Bundle args = new Bundle();
                args.putString("userid", (String) event.getData());
                noonlightStateFragment.setArguments(args);
                noonlightStateFragment.show(fragmentManager, "fragment_noonlight_dialog");
            }
        }
    }

    /**
     * Built with the main Looper in onCreate, so handleMessage runs all the fields' reads and
     * writes on that one thread.
     */
    private class DfuHandler extends Handler {
        public DfuHandler(@NonNull Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            switch (msg.what) {
                //DFU message
                case 0:
                    // Any value of arg1 or obj is ignored; only the scroll is performed.
                    scrollToClickedPosition();
                    break;

                case 1:
                    // Cleared before the alertReceived check, so an early return still leaves no
                    // model recorded.
                    deviceModel = "";
                    if (alertReceived) {
                        return;
                    }
                    if (profileService != null) {
                        deviceModel = profileService.getHardware(msg.arg1);
                        String chId = deviceModel;
                        // For "Nor_" models, nothing happens while DfuService is already running.
                        if ("Nor_001".equals(deviceModel) || "Nor_002".equals(deviceModel)) {
                            if (isDfuServiceRunning()) {
                                dfuCheckPending = false;
                                return;
                            }
                            int bettType = profileService.getBatteryType(msg.arg1);
                            if (bettType == 0) {
                                profileService.getBattaryPercent(msg.arg1);
                            } else {
                                profileService.getBattaryPercent(msg.arg1);
                            }
                            profileService.getRSSIValue(msg.arg1);
                            // The service's update flag decides whether this device becomes the
                            // update target. Its manager, DFU address, name, hardware, product
                            // type and version are copied into the shared fields for messages 2, 3
                            // and 8.
                            if (profileService.isCandfu(msg.arg1)) {
                                dfuDeviceIndex = msg.arg1;
                                BleDeviceManager bleDeviceManager = profileService.getDeviceManager(dfuDeviceIndex);
                                dfuTargetAddress = profileService.getDFUAddr(dfuDeviceIndex);
                                dfuDeviceName = bleDeviceManager.getName();
                                dfuHardware = bleDeviceManager.getHardware();
                                dfuProductType = bleDeviceManager.getProductType();
                                dfuVersion = bleDeviceManager.getVersionInfo();
                                dfuActive = true;
                                // Shows the update prompt (message 7) 200 ms later instead of
                                // inside this message.
                                handler.sendEmptyMessageDelayed(7, 200);
                            }
                        } else if ("Dia_001".equals(deviceModel) || "orbit531".equals(deviceModel)) {
                            BleDeviceManager bleDeviceManager = profileService.getDeviceManager(msg.arg1);
                            boolean battaryEnough = false;
                            // Battery thresholds by product type: "Key", "Card" and "Glasses" need
                            // at least 50, and "Lighter" needs at least 4. Any other product type
                            // never counts as enough. For example, a Lighter at 5 passes, while a
                            // Key at 49 fails.
                            if ("Key".equals(bleDeviceManager.getProductType())) {
                                if (profileService.getBattaryPercent(msg.arg1) >= 50) {
                                    battaryEnough = true;
                                }
                            } else if ("Card".equals(bleDeviceManager.getProductType())) {
                                if (profileService.getBattaryPercent(msg.arg1) >= 50) {
                                    battaryEnough = true;
                                }
                            } else if ("Glasses".equals(bleDeviceManager.getProductType())) {
                                if (profileService.getBattaryPercent(msg.arg1) >= 50) {
                                    battaryEnough = true;
                                }
                            } else if ("Lighter".equals(bleDeviceManager.getProductType())) {
                                if (profileService.getBattaryPercent(msg.arg1) >= 4) {
                                    battaryEnough = true;
                                }
                            }

                            if (profileService.isCandfu(msg.arg1)) {
                                if (battaryEnough) {
                                    dfuDeviceIndex = msg.arg1;
                                    dfuTargetAddress = bleDeviceManager.getAddress();
                                    dfuDeviceName = bleDeviceManager.getName();
                                    dfuHardware = bleDeviceManager.getHardware();
                                    dfuProductType = bleDeviceManager.getProductType();
                                    dfuVersion = bleDeviceManager.getVersionInfo();
                                    dfuActive = true;
                                    handler.sendEmptyMessageDelayed(7, 200);
                                } else {
                                    // A device flagged for update with too little battery has its
                                    // flag cleared instead of being chosen.
                                    profileService.setDeviceCandfu(msg.arg1, false);
                                }
                            }
                        }
                    }
                    // Reached by every path except the early returns, which allows 13 and 1113 to
                    // post message 1 again.
                    dfuCheckPending = false;
                    break;

                case 2:

                    if (profileService != null) {
                        // Clears the update flag before the ready broadcast, so later selections
                        // of the same index do not start message 1 again.
                        profileService.setDeviceCandfu(dfuDeviceIndex, false);
                    }

                    intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_DFU_READY");
                    intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_OBJECT", dfuDeviceIndex);
                    intent.putExtra("com.dorsavik.android.orbit.DFU_PRODUCTNAME", dfuDeviceName);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    ShowDFUDialog(1);

                    startScan();

                    // Unless it is removed earlier, message 5 fires after 5 * 60 * 1000 = 300000
                    // ms and runs the failure teardown.
                    handler.sendEmptyMessageDelayed(5, 5 * 60 * 1000);

                    break;

                case 3:
                    // Only the "Nor_" models start an update here, using dfuTargetAddress,
                    // dfuDeviceName and a file chosen from the target's product type and version.
                    // Notifications from the started service are turned off.
                    if ("Nor_001".equals(deviceModel) || "Nor_002".equals(deviceModel)) {
                        // Called with false before the initiator is built and started.
                        checkPendingConnection(false);
                        final DfuServiceInitiator starter = new DfuServiceInitiator(dfuTargetAddress);
                        starter.setDeviceName(dfuDeviceName);
                        starter.setDisableNotification(true);
                        dfuFileName = MyApplication.getDFUFile(deviceModel, profileService.getProductType(dfuDeviceIndex), profileService.getVersionInfo(dfuDeviceIndex));
                        dfuFileUrl = "file:///android_asset/" + dfuFileName;
                        starter.setFileName(dfuFileName);
                        starter.setFileType(4);
                        starter.setMimeType(MyApplication.getFileFormate());
                        starter.start(context, DfuService.class);
                    } else if ("Dia_001".equals(deviceModel)) {

                    } else if ("orbit531".equals(deviceModel)) {

                    }
                    break;

                case 4:
                    checkPendingConnection(false);
                    break;

                // Failure teardown. It performs a local ExitDFUMode broadcast, calls
                // dfuConnectAddr for the target, closes both dialogs, stops whichever update path
                // matches the model, marks the address as failed and clears the target fields. It
                // then shows an error dialog. dfuActive stays true until the user taps OK,
                // after which message 11 clears it 3000 ms later.
                case 5:
                    checkPendingConnection(false);

                    intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    if (profileService != null) {
                        profileService.dfuConnectAddr(dfuDeviceIndex);
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    progressDialog = null;
                    alertDialog = null;
                    if ("Nor_001".equals(deviceModel) || "Nor_002".equals(deviceModel)) {
                        if (isDfuServiceRunning()) {
                            stopDFUService();
                        }
                    } else if ("Dia_001".equals(deviceModel) || "orbit531".equals(deviceModel)) {
                        // Drops any queued SUOTA steps (8, 9 and 10), so that they cannot run
                        // after the teardown.
                        handler.removeMessages(8);
                        handler.removeMessages(9);
                        handler.removeMessages(10);
                        releaseResources();
                    }
                    // Drops any queued timeout, so that a second failure teardown does not follow
                    // this one.
                    handler.removeMessages(5);
                    if (profileService != null) {
                        profileService.setDeviceDfuFail(dfuTargetAddress);
                    }
                    deviceModel = "";
                    bluetoothDevice = null;
                    dfuTargetAddress = "";
                    alertDialog = new SelfNoTitleSingleButtonDialog(context);
                    alertDialog.setMessage(R.string.dfu_status_error_msg);
                    alertDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

                        @Override
                        public void onYesClick() {
                            alertDialog.dismiss();
                            handler.sendEmptyMessageDelayed(11, 3000);
                        }
                    });
                    alertDialog.show();
                    break;

                // Same teardown as message 5 without the error dialog. Message 11 is scheduled
                // before the cleanup rather than after a tap. Queued message 5 timeouts are left
                // in place.
                case 6:
                    checkPendingConnection(false);
                    intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    handler.sendEmptyMessageDelayed(11, 3000);
                    if (profileService != null) {
                        profileService.dfuConnectAddr(dfuDeviceIndex);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    progressDialog = null;
                    alertDialog = null;
                    if ("Nor_001".equals(deviceModel) || "Nor_002".equals(deviceModel)) {
                        if (isDfuServiceRunning()) {
                            stopDFUService();
                        }
                    } else if ("Dia_001".equals(deviceModel) || "orbit531".equals(deviceModel)) {
                        handler.removeMessages(8);
                        handler.removeMessages(9);
                        handler.removeMessages(10);
                        releaseResources();
                    }
                    if (profileService != null) {
                        profileService.setDeviceDfuFail(dfuTargetAddress);
                    }
                    deviceModel = "";
                    bluetoothDevice = null;
                    dfuTargetAddress = "";
                    break;

                case 7:
                    ShowDFUDialog(0);
                    break;

                case 8:
                    // Device and refresh-pending state are read from the current manager before it
                    // is replaced, then set on the new SuotaManager.
                    BluetoothDevice btDevice = bluetoothManager.getDevice();
                    boolean refreshPending = bluetoothManager.isRefreshPending();
                    bluetoothManager = new SuotaManager(NetMainActivity.this, dfuHardware);
                    bluetoothManager.setDevice(btDevice);
                    bluetoothManager.setRefreshPending(refreshPending);
                    bluetoothManager.initParameterSettings(MyApplication.getDialogFile(dfuHardware, dfuProductType), dfuHardware, dfuVersion);
                    // Starts the SUOTA sequence by giving the new manager a "BluetoothGattUpdate"
                    // intent with step 1.
                    intent = new Intent();
                    intent.setAction("BluetoothGattUpdate");
                    intent.putExtra("step", 1);
                    bluetoothManager.processStep(intent);
                    break;

                case 9:
                    registerReceivers();
                    break;

                case 10:
                    // Re-registers receivers 2000 ms later through message 9 only while the
                    // manager reports that no reboot signal has been sent.
                    releaseResources();

                    if (!bluetoothManager.isRebootsignalSent()) {
                        handler.sendEmptyMessageDelayed(9, 2000);
                    }
                    break;

                case 11:
                    dfuActive = false;
                    break;


                //normal messages
                case 12:
                    // With no items, the no-device state depends on hasDeviceList. Otherwise the
                    // map view and connection view are refreshed.
                    if (deviceAdapter.getCount() == 0) {
                        if (hasDeviceList) {
                            showNoDeviceState();
                        }
                        emptyHook();
                    } else {
                        resetMapView();
                        refreshConnectionView();
                    }
                    break;

                case 13:
                    // obj must be a BleConnStateData, because a cast failure or a null record
                    // throws here. This case differs from 1113 only by also opening the marker's
                    // info window.
                    BleConnStateData device = (BleConnStateData) msg.obj;
                    selectDevice(msg.arg1, device);
                    showMarkerInfoWindow(device.getAddress());
                    if (isPanelExpanded()) {
                        collapsePanel();
                    }

                    if (profileService != null) {
                        // Posts message 1 for selectedServiceIndex after 200 ms only when the device is
                        // flagged for update, no update is marked as finished and no check is
                        // already pending.
                        if (profileService.isCandfu(selectedServiceIndex) && !dfuActive && !dfuCheckPending) {
                            dfuCheckPending = true;
                            Message message = Message.obtain();
                            message.what = 1;
                            message.arg1 = selectedServiceIndex;
                            handler.sendMessageDelayed(message, 200);
                        }
                    }
                    break;

                case 1113:
                    BleConnStateData clickedDevice = (BleConnStateData) msg.obj;
                    selectDevice(msg.arg1, clickedDevice);
                    if (isPanelExpanded()) {
                        collapsePanel();
                    }

                    if (profileService != null) {
                        if (profileService.isCandfu(selectedServiceIndex) && !dfuActive && !dfuCheckPending) {
                            dfuCheckPending = true;
                            Message message = Message.obtain();
                            message.what = 1;
                            message.arg1 = selectedServiceIndex;
                            handler.sendMessageDelayed(message, 200);
                        }
                    }
                    break;

                case 15:
                    Location location = (Location) msg.obj;
                    if (profileService == null) {
                        return;
                    }
                    // A non-null location is posted on the default EventBus as a "request set
                    // location" event.
                    if (location != null) {
                        final MessageEvent event = new MessageEvent();
                        event.setRequest("request set location");
                        event.setData(location);
                        EventBus.getDefault().post(event);
                    }
                    // Any value other than true from isPermissionStateValid shows the battery
                    // dialog, whether or not a location arrived.
                    if (!isPermissionStateValid()) {
                        showLessBatteryDialog();
                    }
                    break;

                case 16:
                    BleConnStateData bleConnStateData = (BleConnStateData) msg.obj;
                    deviceAdapter.updateItem(bleConnStateData);
                    break;

                case 17:
                    updateViewState();
                    refreshMarkers();
                    break;

                case 18:
                    refreshMarkers();
                    BleConnStateData data = (BleConnStateData) msg.obj;
                    updateDeviceItem(data);
                    // Uses the incoming record's address, so obj must not hold a record with a
                    // null address.
                    if (selectedDevice != null && data.getAddress().equals(selectedDevice.getAddress())) {
                        selectedDevice = data;
                        updateViewState();
                    }
                    break;

                case 20:
                    BleConnStateData data1 = (BleConnStateData) msg.obj;
                    refreshMarkers();
                    updateDeviceItem(data1);
                    if (selectedDevice != null && data1.getAddress().equals(selectedDevice.getAddress())) {
                        selectedDevice = data1;
                        updateViewState();
                    }
                    break;

                case 21:
                    refreshDeviceList();
                    refreshMarkers();
                    break;

                case 22:
                    refreshMarkers();
                    break;
                case 23:
                    sendHelpEmail();
                    break;
                case 24:
                    showHelpDialog();
                    break;
                case 25:
                    openPlayStore();
                    break;
                case 26:
                    // The rating dialog appears only when both checks pass, and the popup is
                    // disabled first so it is not shown again by this path.
                    if (isInstalledOverTwoWeeks() && shouldShowStoreRate()) {
                        disableStoreRatePopup();
                        showRateOrHelpDialog();
                    }
                    break;
                case 27:

                    reportServiceKill();
                    // Removing the queued 28 before posting a new one collapses a burst of 27
                    // messages into one privacy check. For example, 27 at 0 s and again at 3 s
                    // gives a single 28 at 8 s.
                    handler.removeMessages(28);
                    handler.sendEmptyMessageDelayed(28, 5000);

                    break;
                case 28:

                    if (profileService != null && !isPrivacyAccepted()) {
                        // A result of -200 opens NetPrivacyAcceptActivity and records acceptance,
                        // and 0 records acceptance silently. Any other value records nothing, so
                        // the next message 28 asks again.
                        if (profileService.privacyEmailID() == -200) {
                            final Intent intent2 = new Intent(context, NetPrivacyAcceptActivity.class);
                            startActivity(intent2);
                            savePrivacyAccepted(true);
                        } else if (profileService.privacyEmailID() == 0) {
                            savePrivacyAccepted(true);
                        }
                    }

                    break;

                case 29:
                    if (profileService == null) {
                        return;
                    }
                    // Resets the service's selection and current-activity state, then rebuilds the
                    // list from an empty map. It refreshes markers 500 ms later through message 22
                    // and starts the service's timed list updates.
                    profileService.setSelectIndex(-2);
                    profileService.setCurrActivity(true);
                    connStateMap.clear();
                    initialDevicesList();
                    handler.sendEmptyMessageDelayed(22, 500);
                    profileService.startTimedUpdatesDevicesList();
                    isPermissionStateValid();
                    break;

            }
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Intent paypalIntent = getIntent();
        String action = paypalIntent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri resultUri = paypalIntent.getData();
            if (resultUri != null) {
                String result = resultUri.getQueryParameter("result");
                if ("ok".equals(result)) {
                    if (noonlightDialog != null) {
                        noonlightDialog.showPayResult(true);

                    }else {
                        if(settingsDialog!=null){
                            settingsDialog.showPayResult(true);
                        }
                    }

                } else {
                    if (noonlightDialog != null) {
                        noonlightDialog.showPayResult(false);

                    }else {
                        if(settingsDialog!=null){
                            settingsDialog.showPayResult(false);
                        }
                    }
                }
                if (!TextUtils.isEmpty(result)) {
                    initViews();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        isMainActivityForeground = false;
        super.onPause();
        handler.removeMessages(28);
        handler.removeMessages(29);
        if (googleMap != null) {
            for (Map.Entry<String, Marker> entry : markerMap.entrySet()) {
                entry.getValue().remove();
            }
        }
        if (markerMap != null) {
            markerMap.clear();
        }
        if (markerOptionsByAddress != null) {
            markerOptionsByAddress.clear();
        }
        disconnectGoogleApi();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        unbindServices();
    }

    @Override
    public void onPrivacyPolicy() {
        Uri uri = Uri.parse("https://www.iubenda.com/privacy-policy/8076355");
        if (MyApplication.isESLanguage()) {
            uri = Uri.parse("https://www.iubenda.com/privacy-policy/36981083");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PermissionUtils.CODE_MULTI_PERMISSION) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant);
        }else if(requestCode == PermissionUtils.CODE_OPEN_APP_PERMISSION){
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant);

        }else if (requestCode == PermissionUtils.CODE_OPEN_CAMERA_PERMISSION) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant);
        } else {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isMainActivityForeground = true;
        bindServices();
        finishAuthActivities();
        buildGoogleApiClient();
        googleApiClient.connect();
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, createActionFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("ProgressError"));

        leftFragment.updateEmail(email);
        leftFragment.updatePassword(password);
        unreadTicketCount = DateUtil.readUnReadTicket(context);
        leftFragment.updateUnReadTicket(unreadTicketCount);
        Intent intent0 = new Intent("com.dorsavik.android.cube.startscan_onopen");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent0);

        updateLayoutMargins();
        scheduleRefresh();
        // One-time setup on the first resume only
        if(!firstResumeDone){
            firstResumeDone = true;
            initMapSettings();
            stopDFUService();
            releaseResources2();
            initState();
        }
        if (hasPendingNoonlightDialog) {
            FragmentManager fm = getSupportFragmentManager();
            NoonlightStateFragment noonlightDialog = new NoonlightStateFragment();
            Bundle args = new Bundle();
            args.putString("userid", noonlightAlarmId);
            noonlightDialog.setArguments(args);
            noonlightDialog.show(fm, "fragment_noonlight_dialog");
        }
        updateBleWarning();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "mContent", leftFragment);
        if (noonlightDialog != null && noonlightDialog.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "NOONLIGHT_DIALOG_FRAGMENT", noonlightDialog);
        }
        if (settingsDialog != null && settingsDialog.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "SETTING_DIALOG_FRAGMENT", settingsDialog);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (SystemUtils.isGooglePlayServiceAvailable(this)) {
            mapFragment.getMapAsync(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (googleMap != null) {
            googleMap.clear();
        }
        googleMap = null;
        mapFragment.onDestroyView();
    }

    @Override
    public void onTermsOfService() {
        Uri uri = Uri.parse("https://vendor.example/tos/");
        if (MyApplication.isESLanguage()) {
            uri = Uri.parse("https://vendor.example/toses");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    final void updateLayoutMargins() {
        if (!isPanelExpanded()) {
            int pullUpheight = scrollView.getLayoutParams().height + pullUpLayout.getLayoutParams().height;
            ViewGroup.MarginLayoutParams groupParams = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
            groupParams.setMargins(groupParams.leftMargin, groupParams.topMargin, groupParams.rightMargin, pullUpheight);
            bottomContainer.setLayoutParams(groupParams);
        }
    }

    public void showDeleteDialog() {
        deleteDialog = new SelfNoTitleDoubleButtonDialog(context);
        deleteDialog.setMessage(getString(R.string.protect_delet));
        deleteDialog.setNoOnclickListener(R.string.answer_no, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.setYesOnclickListener(R.string.answer_yes, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                Intent intent5 = new Intent("com.dorsavik.android.orbit.BROADCAST_DELETEACOUNT");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent5);
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    protected void stopDFUService() {
        Intent stopIntent = new Intent(context, DfuService.class);
        stopService(stopIntent);
    }

    /**
     * Chosen in message 3 from the model, product type and version of the device at
     * dfuDeviceIndex.
     */
    private String dfuFileName;

    private String dfuFileUrl;

    private int dfuVersion; //SUOTA uses version number
    private ImageButton toolbarButton;
}
