/*
 * Keeps the account session and up to eight BLE trackers alive for the app's screens, which bind
 * it and read its getters. onCreate opens the three tracker databases, fills the slot array from
 * the saved records, registers the account and tracker receivers and EventBus, starts the 10 s
 * read timer and connects every slot; onDestroy undoes these. A log-in saves the cookie, then
 * fetches the server's device list, and syncDevices adds, updates and removes slots to match it,
 * connecting the new ones. Slot index i ties deviceManagers[i] to its link managers[i], while a
 * tracker being added lives in pendingDevice and pendingManager until the server accepts it. Most
 * link events arrive on Bluetooth threads and are posted to the main-thread handler, where they
 * update the slot, broadcast its state and drive separation alarms, lost places and the phone
 * alarm.
 */
package com.dorsavik.android.orbit.service;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Patterns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.JSONUtils;
import com.dorsavik.android.orbit.Xutils.XUtil;
import com.dorsavik.android.orbit.Xutils.bean.LocationInfo;
import com.dorsavik.android.orbit.Xutils.bean.PersonInfoBean;
import com.dorsavik.android.orbit.Xutils.entity.Device;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.activity_net.NetMainActivity;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.database.BleConnectedRecordDBManager;
import com.dorsavik.android.orbit.database.BleSettingsRecordDBManager;
import com.dorsavik.android.orbit.database.BleSettingsRecordData;
import com.dorsavik.android.orbit.database.LostRecordDBManager;
import com.dorsavik.android.orbit.database.LostRecordData;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.domain.BleDeviceManager;
import com.dorsavik.android.orbit.domain.RtrivrClass;
import com.dorsavik.android.orbit.model.ContactsBean;
import com.dorsavik.android.orbit.model.MapTagBean;
import com.dorsavik.android.orbit.model.ProtectAlertBean;
import com.dorsavik.android.orbit.model.ProtectAlertMessageBean;
import com.dorsavik.android.orbit.model.ProtectAlertMessageDao;
import com.dorsavik.android.orbit.model.SafeZoneLocationBean;
import com.dorsavik.android.orbit.model.SafeZoneLocationDao;
import com.dorsavik.android.orbit.model.SmartReminderBean;
import com.dorsavik.android.orbit.model.SmartReminderDao;
import com.dorsavik.android.orbit.multiconnectprofile.BleManager;
import com.dorsavik.android.orbit.multiconnectprofile.ProximityManager;
import com.dorsavik.android.orbit.multiconnectprofile.ProximityManagerCallbacks;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.FlashlightProvider;
import com.dorsavik.android.orbit.utility.GeoUtil;
import com.dorsavik.android.orbit.utility.GeocoderHelper;
import com.dorsavik.android.orbit.utility.LocationHelper;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.dorsavik.android.orbit.utility.NetworkUtils;
import com.dorsavik.android.orbit.utility.NotificationUtils;
import com.dorsavik.android.orbit.utility.SharedPrefsStrListUtil;
import com.dorsavik.android.orbit.utility.StringUtils;
import com.facebook.login.LoginManager;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.cookie.DbCookieStore;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's background service: it keeps the account session and the user's trackers, talks to
 * the server through XUtil, and tells the screens through local broadcasts and EventBus events.
 * Screens bind it through LocalBinder and call its Command methods.
 *
 * Trackers: up to LINK_DEVICE_MAX slots (deviceManagers), each with its ProximityManager, kept in
 * the database managers of database/ and in step with the server's device list. What a tracker
 * sends is read as follows (the protocol is not written down in the code; this is how the
 * service reads the characteristics that BleManager sets up):
 *  - battery level (0x2A19), and the MCU frame 55 AA len 40 02 value: percent, or 0..10 for
 *    Wallet, PowerBank and Lighter (Constant.getBattaryLevel);
 *  - version 0xF80A (uint8, or uint16 little-endian) and software revision 0x2A26 (digits, e.g.
 *    "v3.12"): the firmware version number, 312 shown as "v3.12";
 *  - hardware 0xF80B (text): the hardware model; a model number 0x2A24 "orbit531" makes it that;
 *  - a notification of 0xF802 with a first byte other than 0, or the MCU frame 55 AA len 10 01:
 *    the tracker's button was pressed;
 *  - the MCU frame 55 AA len 60 02 ringtone [volume] (the answer to cmd_read_mcusettings).
 * A button press takes a picture while the camera screen is open. A Protect's press is an alert,
 * its value the kind (read so here, in the order of protect_6/7/8): 1 check-in, 2 help request,
 * more an emergency; the alert goes out with the phone's place (LocationAlertCallback).
 *
 * Smart reminders (ObjectBox, SmartReminderDao): on each place of the phone, a reminder whose
 * place the phone has left while its tracker is not connected gives a notification.
 */
public class BleProfileService extends Service implements ProximityManagerCallbacks {
    /**
     * Preferences file shared with the settings screens: per-tracker keys are the MAC followed by
     * a Constant suffix, per-user keys the saved e-mail followed by a word such as "sound".
     */
    private static final String PREFS = "szeureka_bleinstall";
    private static final int FOREGROUND_ID = 1;
    public static final int LINK_DEVICE_MAX = 8;
    /**
     * Period of devicesListUpdater while timed updates run: the server's list is fetched again
     * every 60 000 ms.
     */
    private static final long DEVICES_LIST_PERIOD = 60 * 1000;
    /**
     * Period of trackerReader: the signal of each connected tracker every 10 s, and with readCount
     * the MCU batteries every sixth tick, once a minute.
     */
    private static final long READ_PERIOD = 10 * 1000;
    // Notification ids: one of each per slot, and one for low batteries.
    private static final int NOTIFY_SEPARATION = 100;
    /**
     * With at most 8 slots the per-slot ranges 100..107, 200..207, 300..307 and 500..507 never
     * meet; the battery id 400 is one id for all trackers.
     */
    private static final int NOTIFY_FIND_PHONE = 200;
    private static final int NOTIFY_FCM = 300;
    private static final int NOTIFY_BATTERY = 400;
    /**
     * Reminder ids are per slot as well, 500 + index, so a tracker's reminders share one
     * notification and a later one replaces an earlier one.
     */
    private static final int NOTIFY_REMINDER = 500;
    // alarmFlag of a tracker: ringing from the phone, or making the phone ring.
    private static final int ALARM_TRACKER = 1;
    /**
     * A flag of 0 means neither; targetAlarm and onButton move a tracker between these states, and
     * updatePhoneAlarm looks only for ALARM_PHONE.
     */
    private static final int ALARM_PHONE = 2;

    /** The account of this session: the cookie the server gave and the user it describes. */
    public static class EmailIDInfo {
        /**
         * Built by sessionCookie as name=value pairs joined by "; ", or null when the cookie store
         * held none.
         */
        private final String cookie;
        private final PersonInfoBean iDInfo;

        EmailIDInfo(String cookie, PersonInfoBean iDInfo) {
            this.cookie = cookie;
            this.iDInfo = iDInfo;
        }

        public String getCookie() {
            return cookie;
        }

        public PersonInfoBean getiDInfo() {
            return iDInfo;
        }
    }

    /**
     * Hands a bound screen this service instance itself, so screens call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BleProfileService getService() {
            return BleProfileService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    Context context;
    /**
     * Main-looper handler: the connection callbacks, button presses, both repeating timers and the
     * delayed separation alarms all run through it on the main thread.
     */
    Handler handler;
    private EmailIDInfo myEmailIDInfo;
    /**
     * -200 nobody logged in, -101 a locked account, -100 an unverified e-mail, 0 logged in and
     * verified; set by saveSession, Command24_CheckEmailVerified and clearSession.
     */
    private int emailLogInState = -200;
    private int selectIndex = -2;
    private boolean currActivity;
    /**
     * Kept so that the matching _Cancel command can abort the request in flight; each new request
     * replaces the previous handle.
     */
    private Callback.Cancelable signUpTask;
    private Callback.Cancelable logInTask;

    /**
     * Slot i's tracker; a slot is free while its address is null. Every entry exists at all times
     * (onCreate fills all 8, removeDevice puts a fresh one back), so code reads deviceManagers[i]
     * without a null check.
     */
    BleDeviceManager[] deviceManagers = new BleDeviceManager[LINK_DEVICE_MAX];
    /**
     * managers[i] is the link of deviceManagers[i], null while there is none; connect creates it,
     * and closeAll, removeDevice, disconnects and Bluetooth turning off clear it.
     */
    private final ProximityManager[] managers = new ProximityManager[LINK_DEVICE_MAX];
    /** The server's device list of the account. */
    List<Device> deviceList = new ArrayList<>();
    /** A tracker being added: found by the scan, connected, not yet on the server. */
    private BleDeviceManager pendingDevice;
    /**
     * Set and cleared together with pendingDevice; once the server accepts the tracker both move
     * into the same free slot.
     */
    private ProximityManager pendingManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner scanner;
    /**
     * Product type the add screen scans for; null while no scan runs, and scan results are then
     * ignored.
     */
    private String scanType;
    /**
     * The latest phone place from onNewLocation; null until the first fix, which turns off the
     * safe-zone check and leaves the claim without a place.
     */
    private Location currLocation;
    private final List<SafeZoneLocationBean> safeZones = new ArrayList<>();
    /**
     * MACs of trackers that took a write while having the alarm-delay or RX service; filled by
     * onCharacteristicWrite, read by isAlarmDelay.
     */
    private final Set<String> alarmDelayMacs = new HashSet<>();
    /** The smart reminders whose place the phone was in at its last known place. */
    private final Set<Long> remindersInside = new HashSet<>();
    /**
     * Raw handle on the settings database, which saveRecord uses to insert the version row
     * directly.
     */
    private SQLiteDatabase settingsDb;
    private NotificationUtils notifier;
    private FlashlightProvider flashlightProvider;
    private Ringtone ringtone;
    /**
     * Whether sound, vibration and flash run; updatePhoneAlarm acts only when the wanted state
     * differs from this.
     */
    private volatile boolean phoneAlarmOn;
    /** Counts the phone alarm's starts and ends: a blink thread ends with the alarm that started it. */
    private volatile int phoneAlarmChanges;
    /**
     * Ticks of trackerReader, so that the MCU batteries are read on every sixth tick.
     */
    private int readCount;
    GeocoderHelper geocoderHelper;
    ProtectAlertBean protectAlertBean;
    boolean protectAlertCancelled;
    /**
     * Sender e-mail of a Protect alert that came while the main screen was in the background, kept
     * until a screen reads or resets it.
     */
    private String protectAlarmInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        handler = new Handler(Looper.getMainLooper());
        // Tells the rest of the app that the service is alive; onDestroy clears it again.
        MyApplication.isServiceRunning = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.BROADCAST_LOGIN_WITH_FACEBOOK_TOKEN);
        filter.addAction(Constant.BROADCAST_LOGOUT_WITH_FACEBOOK);
        filter.addAction(Constant.BROADCAST_LOGOUT);
        filter.addAction(Constant.BROADCAST_DELETA_ACOUNT);
        LocalBroadcastManager.getInstance(this).registerReceiver(accountReceiver, filter);

        geocoderHelper = new GeocoderHelper(this);
        notifier = new NotificationUtils(this, "orbit_trackers", getString(R.string.app_name));
        flashlightProvider = new FlashlightProvider(this);
        // getAdapter gives null on a phone without Bluetooth; connect checks for that before using
        // it.
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // The databases are opened before loadDevices reads them, and closed in onDestroy.
        BleConnectedRecordDBManager.getInstance().openDatabase();
        settingsDb = BleSettingsRecordDBManager.getInstance().openDatabase();
        LostRecordDBManager.getInstance().openDatabase();
        // Every slot gets an empty manager first, so loadDevices and the rest of the class never
        // meet a null entry.
        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            deviceManagers[i] = new BleDeviceManager(this);
        }
        // Slots are filled from the saved records before connectAll below, so trackers reconnect
        // without waiting for the server's list.
        loadDevices();
        IntentFilter trackerFilter = new IntentFilter();
        trackerFilter.addAction(Constant.BROADCAST_TARGET_ALARM);
        trackerFilter.addAction(Constant.BROADCAST_ADDNEWDEVICE_STARTSCAN);
        trackerFilter.addAction(Constant.BROADCAST_ADDNEWDEVICE_STOPSCAN);
        trackerFilter.addAction(Constant.BROADCAST_MARK_LOST);
        trackerFilter.addAction(Constant.BROADCAST_MARK_CLAIM);
        trackerFilter.addAction(Constant.BROADCAST_CANCEL_LESSBATTERY_NOTIFICATION);
        trackerFilter.addAction(Constant.BROADCAST__STARTSCAN_ONOPEN);
        trackerFilter.addAction(Constant.BROADCAST_BLUETOOTH_ON);
        trackerFilter.addAction(Constant.BROADCAST_NEWWORK_CHANGE);
        trackerFilter.addAction(Constant.BROADCAST_ACTION_SHUTDOWN);
        trackerFilter.addAction(Constant.BRAODCAST_CAMERA_STATE);
        trackerFilter.addAction(Constant.BROADCAST_EnterDFUMode);
        LocalBroadcastManager.getInstance(this).registerReceiver(trackerReceiver, trackerFilter);
        // EventBus then delivers MessageEvents to onMessageEvent on the main thread.
        EventBus.getDefault().register(this);
        // The first read comes after 10 s; trackerReader then schedules itself again each time.
        handler.postDelayed(trackerReader, READ_PERIOD);
        connectAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start through startForegroundService (run in background) must show its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DateUtil.readRunBackgroundFlag(this)) {
            startLocalForegroundService();
        }
        // A null intent, as when the system restarts a sticky service, is read as DEFAULT_BUTTON.
        onButtonType(intent == null ? Constant.DEFAULT_BUTTON : intent.getIntExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON));
        // START_STICKY asks the system to recreate the service after it is killed, then with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(trackerReceiver);
        EventBus.getDefault().unregister(this);
        // Both repeating runnables are removed so neither reschedules itself after the service
        // ends.
        handler.removeCallbacks(trackerReader);
        handler.removeCallbacks(devicesListUpdater);
        stopScan();
        // Clearing every alarm flag first makes updatePhoneAlarm see no finding and stop sound,
        // vibration and the blink thread.
        for (BleDeviceManager dm : deviceManagers) {
            dm.setAlarmFlag(0);
        }
        updatePhoneAlarm();
        // Links close before the databases, while slot data is still complete.
        closeAll();
        BleConnectedRecordDBManager.getInstance().closeDatabase();
        BleSettingsRecordDBManager.getInstance().closeDatabase();
        LostRecordDBManager.getInstance().closeDatabase();
        MyApplication.isServiceRunning = false;
        super.onDestroy();
    }

    /** Keeps the service in the foreground, with its notification, while the app runs in background. */
    public void startLocalForegroundService() {
        NotificationUtils notificationUtils = new NotificationUtils(this, "orbit_service", getString(R.string.app_name));
        notificationUtils.createNotificationBuilder(R.string.app_name, getString(R.string.service_running),
                NotificationManager.IMPORTANCE_LOW);
        // Id 1 belongs to the foreground notification alone; tracker notifications start at 100.
        startForeground(FOREGROUND_ID, notificationUtils.getBuilder().build());
    }

    public void cancelLocalForegroundService() {
        stopForeground(true);
    }

    public void setSelectIndex(int index) {
        selectIndex = index;
    }

    public void setCurrActivity(boolean isCurrent) {
        currActivity = isCurrent;
    }

    /************** account ****************************************************/

    private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constant.BROADCAST_LOGIN_WITH_FACEBOOK_TOKEN.equals(action)) {
                // false: this log-in answers the log-in screen with the Facebook state, not the
                // log-in state.
                faceBookLogIn(intent.getStringExtra(Constant.EXTRA_LOGIN_WITH_FACEBOOK_TOKEN), false);
            } else if (Constant.BROADCAST_LOGOUT_WITH_FACEBOOK.equals(action)) {
                // Only the Facebook SDK's session ends here; the server session and the trackers
                // stay.
                LoginManager.getInstance().logOut();
            } else if (Constant.BROADCAST_LOGOUT.equals(action)) {
                logOut();
            } else if (Constant.BROADCAST_DELETA_ACOUNT.equals(action)) {
                deleteAccount();
            }
        }
    };

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String url(String path) {
        // XUtil picks the host from the "httpflag" preference, false by default, and the path is
        // appended, e.g. "/devices".
        return XUtil.getOrbitHost(prefs().getBoolean("httpflag", false)) + path;
    }

    private void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendState(String action, String stateExtra, int state, String msgExtra, String msg) {
        Intent intent = new Intent(action);
        intent.putExtra(stateExtra, state);
        // Some states carry no message; with a null msgExtra the intent holds only the state.
        if (msgExtra != null) {
            intent.putExtra(msgExtra, msg);
        }
        sendLocal(intent);
    }

    /** 0 when the fields may be sent; else the code the screens show: -1 no network, -2 .. -5 bad fields. */
    private int checkInput(String email, String password) {
        // Network first: with no connection the result is -1 whatever the fields hold.
        if (!NetworkUtils.isNetworkConnected(this)) {
            return Constant.NET_NOTCONNECTED;
        }
        if (email == null || email.isEmpty()) {
            return Constant.EMAIL_NULL_ERROR;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return Constant.EMAIL_FORMAT_ERROR;
        }
        if (password == null || password.isEmpty()) {
            return Constant.PASSWORD_NULL_ERROR;
        }
        // PASSWORDLENGTH is the shortest length accepted.
        if (password.length() < Constant.PASSWORDLENGTH) {
            return Constant.PASSWORD_LESS_LENGTH;
        }
        return Constant.SUCCESS;
    }

    private static String errorMessage(Throwable ex) {
        if (ex instanceof HttpException) {
            // The server's error text from the response body wins; an empty one falls back to the
            // exception's own message.
            String message = JSONUtils.getErrorMessage(((HttpException) ex).getResult());
            return message.isEmpty() ? ex.getMessage() : message;
        }
        // String.valueOf turns a null message into the text "null" rather than null.
        return String.valueOf(ex.getMessage());
    }

    private static String sessionCookie() {
        StringBuilder cookie = new StringBuilder();
        // Joins every stored cookie in header form: cookies a=1 and b=2 give "a=1; b=2".
        for (HttpCookie httpCookie : DbCookieStore.INSTANCE.getCookies()) {
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(httpCookie.getName()).append('=').append(httpCookie.getValue());
        }
        return cookie.length() == 0 ? null : cookie.toString();
    }

    /** Keeps the session that a sign-up or log-in answered, and returns its log-in state. */
    private int saveSession(PersonInfoBean info, String email, String password) {
        String cookie = sessionCookie();
        myEmailIDInfo = new EmailIDInfo(cookie, info);
        // The e-mail, password and success flag are stored through DateUtil, where
        // Command2_AutoLogIn's callers and the phone alarm read them.
        DateUtil.saveEmailInfo(this, email, password);
        DateUtil.saveLogInSuccess(this, true);
        // The same cookie, the e-mail and the server's user id also go to the preferences.
        prefs().edit().putString("Cookie", cookie).putString("loginsuccessemail", email)
                .putString(Constant.SHARE_USER_ID, info.get_id()).apply();
        // Locked wins over unverified: a locked account gives -101 even when its e-mail is not
        // verified.
        if (info.isLocked()) {
            emailLogInState = -101;
        } else if (!info.isVerified()) {
            emailLogInState = -100;
        } else {
            emailLogInState = 0;
        }
        return emailLogInState;
    }

    private void clearSession() {
        // Every tracker leaves its slot and the three databases before the session is dropped.
        clearDevices();
        myEmailIDInfo = null;
        emailLogInState = -200;
        // The cookie store is emptied, so sessionCookie finds nothing until the server sets new
        // cookies.
        DbCookieStore.INSTANCE.removeAll();
        DateUtil.saveEmailInfo(this, "", "");
        DateUtil.saveLogInSuccess(this, false);
        prefs().edit().remove("Cookie").putString("loginsuccessemail", "").apply();
    }

    /**
     * Keys and values alternate: params("mac", m, "name", n) gives {mac=m, name=n}. Keys are cast
     * to String, and the count must be even.
     */
    private Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    public int Command1_PostEmailSignUp(final String email, final String password, String firstName,
                                        String lastName, boolean newFeaturesFlag, boolean privacyPolicyFlag) {
        // A failing check returns its code and sends no request.
        int check = checkInput(email, password);
        if (check != 0) {
            return check;
        }
        signUpTask = XUtil.PostSignUp(url("/postEmailSignUp"), params("email", email, "password", password,
                "firstName", firstName, "lastName", lastName, "newFeaturesFlag", newFeaturesFlag,
                "privacyPolicyFlag", privacyPolicyFlag), new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // Signing up also logs in: the session is saved before the screen hears state 0.
                saveSession(JSONUtils.getEmailSignUpPersonInfo(result), email, password);
                sendState(Constant.BROADCAST_SIGNUP_STATE, Constant.EXTRA_SIGNUP_STATE, 0,
                        Constant.EXTRA_SIGNUP_MSG, "");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An HTTP error sends the server's status code as sign-up state; any other failure
                // goes out as log-in state -200.
                if (ex instanceof HttpException) {
                    sendState(Constant.BROADCAST_SIGNUP_STATE, Constant.EXTRA_SIGNUP_STATE,
                            ((HttpException) ex).getCode(), Constant.EXTRA_SIGNUP_MSG, errorMessage(ex));
                } else {
                    sendState(Constant.BROADCAST_LOGIN_STATE, Constant.EXTRA_LOGIN_STATE, -200,
                            Constant.EXTRA_LOGIN_MSG, errorMessage(ex));
                }
            }
        });
        // 0 means only that the request went out; the result arrives as a broadcast.
        return 0;
    }

    public void Command1_PostEmailSignUp_Cancel() {
        if (signUpTask != null) {
            signUpTask.cancel();
        }
    }

    public int Command2_PostEmailLogIn(String email, String password) {
        int check = checkInput(email, password);
        if (check == 0) {
            emailLogIn(email, password);
        }
        // The check's code; 0 means the log-in request was sent and the result follows as
        // broadcasts.
        return check;
    }

    public void Command2_PostEmailLogIn_Cancel() {
        if (logInTask != null) {
            logInTask.cancel();
        }
    }

    public void Command2_AutoLogIn(String email, String password) {
        // No field check: the given credentials go straight to the server.
        emailLogIn(email, password);
    }

    public void Command2_AutoFaceBookLogIn(String token) {
        faceBookLogIn(token, true);
    }

    private void emailLogIn(final String email, final String password) {
        logInTask = XUtil.PostLogIn(url("/postEmailLogIn"), params("email", email, "password", password),
                new MyCallBack<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // saveSession's state (0, -100 or -101) is held back until the device list
                        // is fetched; getDevicesList then broadcasts it, or its list error.
                        getDevicesList(saveSession(JSONUtils.getEmailSignInPersonInfo(result), email, password));
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Any HTTP error becomes state 104 and any other failure -200, whatever
                        // the server's code.
                        sendState(Constant.BROADCAST_LOGIN_STATE, Constant.EXTRA_LOGIN_STATE,
                                ex instanceof HttpException ? 104 : -200, Constant.EXTRA_LOGIN_MSG, errorMessage(ex));
                    }
                });
    }

    /** Logs in with a Facebook token; the log-in screen hears the Facebook state, a later start the log-in state. */
    private void faceBookLogIn(String token, final boolean auto) {
        logInTask = XUtil.PostLogIn(url("/postFaceBookLogIn"), params("access_token", token), new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                PersonInfoBean info = JSONUtils.getEmailSignInPersonInfo(result);
                // An empty password is saved, as a Facebook session has none.
                int state = saveSession(info, info.getEmail(), "");
                if (auto) {
                    getDevicesList(state);
                } else {
                    sendState(Constant.BROADCAST_LOGIN_WITH_FACEBOOK_STATE, Constant.EXTRA_LOGIN_WITH_FACEBOOK_STATE,
                            0, Constant.EXTRA_LOGIN_EMAIL, info.getEmail());
                    // null: the list refresh sends no log-in state, the Facebook state having been
                    // sent just above.
                    getDevicesList(null);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The HTTP code is kept for the log-in screen; an auto log-in maps any HTTP code
                // to 104, like emailLogIn.
                int code = ex instanceof HttpException ? ((HttpException) ex).getCode() : -200;
                if (auto) {
                    sendState(Constant.BROADCAST_LOGIN_STATE, Constant.EXTRA_LOGIN_STATE,
                            code == -200 ? -200 : 104, Constant.EXTRA_LOGIN_MSG, errorMessage(ex));
                } else {
                    sendState(Constant.BROADCAST_LOGIN_WITH_FACEBOOK_STATE, Constant.EXTRA_LOGIN_WITH_FACEBOOK_STATE,
                            code, null, null);
                }
            }
        });
    }

    public int Command21_ForgotPassword(String email) {
        // Any password passes the check: only the e-mail is sent.
        int check = checkInput(email, "forgot");
        if (check != 0) {
            return check;
        }
        // Sent without the session cookie.
        XUtil.PostNoCookie(url("/forgotPassword"), params("email", email), new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                sendState(Constant.BROADCAST_FORGOTPASSOWRD_STATE, Constant.EXTRA_FORGOTPASSOWRD_STATE, 0, null, null);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sendState(Constant.BROADCAST_FORGOTPASSOWRD_STATE, Constant.EXTRA_FORGOTPASSOWRD_STATE,
                        ex instanceof HttpException ? ((HttpException) ex).getCode() : -200, null, null);
            }
        });
        return 0;
    }

    public void Command23_ReSendVerifyLinks() {
        XUtil.Post(getEmailIDCookie(), url("/reSendVerifyLinks"), params(), new MyCallBack<String>() {});
    }

    /** Asks the server whether the e-mail is verified now, so that adding a tracker may go on. */
    public void Command24_CheckEmailVerified() {
        XUtil.Get(getEmailIDCookie(), url("/users/me"), null, new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                PersonInfoBean info = JSONUtils.getEmailSignInPersonInfo(result);
                // The cookie is kept, only the user data and emailLogInState are renewed. No
                // broadcast is sent; the new state shows only through getEmailLogInState.
                myEmailIDInfo = new EmailIDInfo(getEmailIDCookie(), info);
                emailLogInState = info.isLocked() ? -101 : info.isVerified() ? 0 : -100;
            }
        });
    }

    public void Command29_UpDatePrivacyFlag(final boolean newFeaturesFlag, final boolean privacyPolicyFlag) {
        XUtil.Put(getEmailIDCookie(), url("/upDatePrivacyFlag"), params("newFeaturesFlag", newFeaturesFlag,
                "privacyPolicyFlag", privacyPolicyFlag), new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // The local copy changes only after the server accepted it; with no session left
                // by then there is nothing to change.
                if (myEmailIDInfo != null) {
                    myEmailIDInfo.getiDInfo().setNewFeaturesFlag(newFeaturesFlag);
                    myEmailIDInfo.getiDInfo().setPrivacyPolicyFlag(privacyPolicyFlag);
                }
            }
        });
    }

    public void Command31_UpDateDoubleKeyPressFlag() {
        XUtil.Put(getEmailIDCookie(), url("/upDateDoubleKeyPressFlag"), params("doublePressFlag", true),
                new MyCallBack<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (myEmailIDInfo != null) {
                            myEmailIDInfo.getiDInfo().setDoublePressFlag(true);
                        }
                    }
                });
    }

    public void Command26_ReportServiceKillCount() {
        XUtil.Post(getEmailIDCookie(), url("/reportServiceKillCount"), params("phoneModel", MyApplication.getPhoneModel()),
                new MyCallBack<String>() {});
    }

    public void Command30_ReportType(String productType) {
        XUtil.Post(getEmailIDCookie(), url("/reportType"), params("productType", productType), new MyCallBack<String>() {});
    }

    public void Command35_PostPhoneInfo() {
        XUtil.Post(getEmailIDCookie(), url("/postPhoneInfo"), params("phoneModel", MyApplication.getPhoneModel(),
                "release", Build.VERSION.RELEASE, "runBackground", DateUtil.readRunBackgroundFlag(this)),
                new MyCallBack<String>() {});
    }

    /** Counts the help-centre tickets the user has not read yet, for the left menu. */
    public void fetchUnreadTicketCount() {
        XUtil.Get(getEmailIDCookie(), url("/zendeskUnReadTicket"), null, new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                int count = JSONUtils.getZendeskUnReadTicket(result);
                DateUtil.saveUnReadTicket(context, count);
                // The count rides in arg1 of the EventBus result.
                postResult(Constant.EVENTBUS_REQUEST_UPDATE_ZENDESK_TICKET, null, null, count);
            }
        });
    }

    public void Command34_setReadZendeskTicket() {
        XUtil.Post(getEmailIDCookie(), url("/setReadZendeskTicket"), params(), new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                DateUtil.saveUnReadTicket(context, 0);
            }
        });
    }

    /** 0 when sent; -1 new and verify differ, -2 verify empty, -3 new empty, -4 current empty, -5 new too short. */
    public int updateEmailPassword(String currentPassword, final String newPassword, String verifyPassword) {
        // Empties are checked in order current, new, verify, then length, then match: an empty
        // current password with a short new one gives -4.
        if (currentPassword == null || currentPassword.isEmpty()) {
            return -4;
        }
        if (newPassword == null || newPassword.isEmpty()) {
            return -3;
        }
        if (verifyPassword == null || verifyPassword.isEmpty()) {
            return -2;
        }
        if (newPassword.length() < 6) {
            return -5;
        }
        // A mismatch is found only after the other checks pass: "abcdef" against "abcdeg" gives
        // -1.
        if (!newPassword.equals(verifyPassword)) {
            return -1;
        }
        XUtil.Post(getEmailIDCookie(), url("/updateEmailPassword"), params("currentPassword", currentPassword,
                "newPassword", newPassword, "verifyPassword", verifyPassword), new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // The saved e-mail stays and only the saved password changes, so later reads of
                // the saved credentials match the server.
                DateUtil.saveEmailInfo(context, DateUtil.readEmailID(context), newPassword);
                Intent intent = new Intent(Constant.BROADCAST_UPDATE_NEWPASSWORD);
                intent.putExtra(Constant.EXTRA_UPDATE_NEWPASSWORD, newPassword);
                sendLocal(intent);
            }
        });
        return 0;
    }

    private void logOut() {
        XUtil.Post(getEmailIDCookie(), url("/logOut"), params(), new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // Local data goes only once the server confirmed; after an error the session,
                // trackers and cookie stay.
                clearSession();
                LoginManager.getInstance().logOut();
                sendState(Constant.BROADCAST_LOGOUT_STATE, Constant.EXTRA_LOGOU_STATE, 0, null, null);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sendState(Constant.BROADCAST_LOGOUT_STATE, Constant.EXTRA_LOGOU_STATE, -200, null, null);
            }
        });
    }

    private void deleteAccount() {
        XUtil.Post(getEmailIDCookie(), url("/deleteAccount"), params(), new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // As with logOut, local data goes only after the server's answer; a failed delete
                // sends no broadcast.
                clearSession();
                LoginManager.getInstance().logOut();
                sendState(Constant.BROADCAST_DELETE_ACCOUNT_STATE, Constant.EXTRA_DELETE_ACCOUNT, 0, null, null);
            }
        });
    }

    /** The session cookie, or null while nobody is logged in through this service. */
    public String getEmailIDCookie() {
        return myEmailIDInfo == null ? null : myEmailIDInfo.getCookie();
    }

    public EmailIDInfo getMyEmailIDInfo() {
        return myEmailIDInfo;
    }

    public int getEmailLogInState() {
        return emailLogInState;
    }

    /** 0 once the user accepted the privacy policy, -200 while not. */
    public int privacyEmailID() {
        // Also -200 while nobody is logged in.
        return myEmailIDInfo != null && myEmailIDInfo.getiDInfo().isPrivacyPolicyFlag() ? 0 : -200;
    }

    /** 0 once the user accepted the double-press notice, -200 while not. */
    public int isDoubleKeyAccept() {
        return myEmailIDInfo != null && myEmailIDInfo.getiDInfo().isDoublePressFlag() ? 0 : -200;
    }

    /************** trackers ***************************************************/

    private final BroadcastReceiver trackerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constant.BROADCAST_TARGET_ALARM.equals(action)) {
                targetAlarm(intent.getStringExtra(Constant.EXTRA_DEVICE_MAC_ADDRESS));
            } else if (Constant.BROADCAST_ADDNEWDEVICE_STARTSCAN.equals(action)) {
                startScan(intent.getStringExtra(Constant.EXTRA_PRODUTTYPE));
            } else if (Constant.BROADCAST_ADDNEWDEVICE_STOPSCAN.equals(action)) {
                stopScan();
                // Stopping the add scan also gives up a tracker still being added under that
                // address and closes its link.
                dropPending(intent.getStringExtra(Constant.EXTRA_CONNECTING_ADDR), true);
            } else if (Constant.BROADCAST_MARK_LOST.equals(action)) {
                mark(intent.getStringExtra(Constant.EXTRA_MARK_LOST), true);
            } else if (Constant.BROADCAST_MARK_CLAIM.equals(action)) {
                mark(intent.getStringExtra(Constant.EXTRA_MARK_CLAIM), false);
            } else if (Constant.BROADCAST_CANCEL_LESSBATTERY_NOTIFICATION.equals(action)) {
                cancelLessBatteryNotification();
            } else if (Constant.BROADCAST__STARTSCAN_ONOPEN.equals(action) || Constant.BROADCAST_BLUETOOTH_ON.equals(action)) {
                // Both actions connect only slots without a link, as connect skips the others.
                connectAll();
            } else if (Constant.BROADCAST_NEWWORK_CHANGE.equals(action)) {
                onButtonType(intent.getIntExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON));
            } else if (Constant.BROADCAST_ACTION_SHUTDOWN.equals(action)) {
                closeAll();
            } else if (Constant.BRAODCAST_CAMERA_STATE.equals(action)) {
                setCameraOpen(intent.getBooleanExtra(Constant.BRAODCAST_CAMERA, false));
            } else if (Constant.BROADCAST_EnterDFUMode.equals(action)) {
                // -1 when the extra is missing; enterDfuMode then does nothing, since slot(-1) is
                // null.
                enterDfuMode(intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1));
            }
        }
    };

    /** The camera screen is open: the trackers' buttons take pictures. */
    private void setCameraOpen(boolean open) {
        // Set on every slot, free ones included; onButton reads it per tracker.
        for (BleDeviceManager dm : deviceManagers) {
            dm.setCameraOpen(open);
        }
    }

    /** Why the service was started (BootBroadcastReceiver): Bluetooth on or user present, a network change, the camera closed. */
    private void onButtonType(int buttonType) {
        // Bluetooth on and user present both just connect the slots that have no link.
        if (buttonType == Constant.AUTOCONNECT_BUTTON || buttonType == Constant.USER_PRESENT) {
            connectAll();
        } else if (buttonType == Constant.CLOSECAMERA_BUTTON) {
            setCameraOpen(false);
        } else if (buttonType == Constant.CLOSESAFEZOON_BUTTON || buttonType == Constant.OPENSAFEZOON_BUTTON) {
            // The phone left or joined a network: the safe zones and charge zones are checked anew.
            requestLocation();
            // The charge-zone check depends on the Wi-Fi SSID, so each slot's low battery is
            // checked again after a network change.
            for (int i = 0; i < LINK_DEVICE_MAX; i++) {
                checkLessBattery(i);
            }
            // The list is fetched again only on joining a network, and only with a session.
            if (buttonType == Constant.OPENSAFEZOON_BUTTON && getEmailIDCookie() != null) {
                getDevicesList(null);
            }
        }
    }

    private void sendObj(String action, BleDeviceManager dm) {
        Intent intent = new Intent(action);
        // The tracker object travels in the intent under the key "obj".
        intent.putExtra("obj", dm);
        sendLocal(intent);
    }

    /**
     * EventBus answer to the screens: request names the event, mac the tracker, message and arg1
     * carry the payload.
     */
    private void postResult(String request, String mac, String message, int arg1) {
        MessageEvent result = new MessageEvent();
        result.setRequest(request);
        result.setMac(mac);
        result.setMessage(message);
        result.setArg1(arg1);
        EventBus.getDefault().post(result);
    }

    /**
     * Sends what the phone knows about a tracker to the server (POST /updateDevice). xUtils takes
     * the result type from the callback's class, so each callback here is an anonymous subclass.
     */
    private void postDevice(Map<String, Object> params) {
        XUtil.Post(getEmailIDCookie(), url("/updateDevice"), params, new MyCallBack<String>() {});
    }

    /**
     * Copies identity and ringing fields only; connection state, battery, places and flags of the
     * target stay as they were.
     */
    private static void copy(BleConnStateData from, BleConnStateData to) {
        to.setAddress(from.getAddress());
        to.setName(from.getName());
        to.setProductName(from.getProductName());
        to.setIsNetMac(from.getIsNetMac());
        to.setProductType(from.getProductType());
        to.setHardware(from.getHardware());
        to.setCategory(from.getCategory());
        to.setRingToneMax(from.getRingToneMax());
        to.setRingToneVol(from.getRingToneVol());
    }

    /**
     * First slot with no address: with slots 0 and 1 used and 2 free it returns 2; -1 when all 8
     * are taken.
     */
    private int freeSlot() {
        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            if (deviceManagers[i].getAddress() == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null for an index outside 0..7, such as -1 from getBleDeviceIndex, and for a free slot, so
     * callers chain slot(getBleDeviceIndex(mac)) without checks.
     */
    private BleDeviceManager slot(int index) {
        return index >= 0 && index < LINK_DEVICE_MAX && deviceManagers[index].getAddress() != null
                ? deviceManagers[index] : null;
    }

    /** The slot's tracker, or the tracker being added. */
    private BleDeviceManager find(String address) {
        int index = getBleDeviceIndex(address);
        if (index >= 0) {
            return deviceManagers[index];
        }
        // A MAC that is neither in a slot nor being added gives null.
        return pendingDevice != null && pendingDevice.getAddress().equals(address) ? pendingDevice : null;
    }

    /** Gives up the tracker being added if it is this one; true when it was. */
    private boolean dropPending(String address, boolean close) {
        if (pendingDevice == null || !pendingDevice.getAddress().equals(address)) {
            return false;
        }
        // close is false where the link is already gone (disconnect, Bluetooth off) and true where
        // the service itself gives up the tracker.
        if (close) {
            pendingManager.closeBleGatt("pending");
        }
        pendingDevice = null;
        pendingManager = null;
        return true;
    }

    private ProximityManager managerOf(BleDeviceManager dm) {
        // For a slot tracker it indexes by address, so only a tracker that find returned may be
        // passed; any other gives index -1.
        return dm == pendingDevice ? pendingManager : managers[getBleDeviceIndex(dm.getAddress())];
    }

    private static boolean isNordic(ProximityManager manager) {
        // Two kinds of tracker: the Nordic profile is driven through standard characteristics such
        // as immediate alert, the others through MCU commands.
        return BleManager.NORDIC_PROFILE.equals(manager.getProfileName());
    }

    /** The trackers of the database, with their versions and last places, on a start. */
    private void loadDevices() {
        List<BleConnStateData> records = BleConnectedRecordDBManager.getInstance().getRecordList();
        // Record i goes to slot i; records beyond the 8th are ignored.
        for (int i = 0; i < records.size() && i < LINK_DEVICE_MAX; i++) {
            BleDeviceManager dm = deviceManagers[i];
            copy(records.get(i), dm);
            // Saved trackers start disconnected; connectAll in onCreate makes their links.
            dm.setConnState(Constant.STATE_DISCONNECTED);
            BleSettingsRecordData settings = BleSettingsRecordDBManager.getInstance().readSettingsData(dm.getAddress());
            // The version is taken only when the settings record read back belongs to this
            // tracker.
            if (dm.getAddress().equals(settings.getAddress())) {
                dm.setVersionInfo(settings.getApp_version());
            }
            List<LostRecordData> lost = LostRecordDBManager.getInstance().findAll(dm.getAddress());
            if (!lost.isEmpty()) {
                // The last record of the list is taken as the tracker's place; its UTC time fills
                // both dates and the minute stamp.
                LostRecordData record = lost.get(lost.size() - 1);
                LocationInfo place = new LocationInfo();
                place.setLatitude(record.getLatitude());
                place.setLongitude(record.getLongitude());
                place.setAddress(record.getLostAddress());
                place.setPositionDate(record.getUtcTime());
                place.setLastUpdated(record.getUtcTime());
                dm.setLastLocation(place);
                dm.setLastLocationStamp(DateUtil.UTC2DataMin(record.getUtcTime()));
            }
        }
    }

    private void saveRecord(BleDeviceManager dm) {
        BleConnectedRecordDBManager.getInstance().saveNewRtrivr(dm);
        // The ringtone maximum is written separately from the record itself.
        BleConnectedRecordDBManager.getInstance().updateDevRingToneMax(dm);
        ContentValues values = new ContentValues();
        values.put("DEVADDRESSAB", dm.getAddress());
        values.put("APP_VERSION", dm.getVersionInfo());
        // Inserts the MAC and the current version as a row of settingstable through the raw
        // database handle.
        settingsDb.insert("settingstable", null, values);
    }

    /** Keeps the separation settings of a tracker, from the preferences its settings screen writes. */
    private void writeSettings(String mac) {
        BleSettingsRecordData settings = BleSettingsRecordDBManager.getInstance().readSettingsData(mac);
        // Without a settings record for this MAC nothing is written.
        if (!mac.equals(settings.getAddress())) {
            return;
        }
        settings.setRtrivrNotification(prefs().getBoolean(mac + Constant.SeparationAlarm, false));
        settings.setAntilostZoonEnable(prefs().getBoolean(mac + Constant.SafeZoneState, false));
        settings.setAntilostLevel(prefs().getInt(mac + Constant.SeparationAlarmDelay, Constant.DEFAULT_ALARM_DELAY));
        BleSettingsRecordDBManager.getInstance().writeSettingsData(settings);
    }

    /** Connects to a saved tracker; the link comes back by itself whenever the tracker is in range. */
    private void connect(int index) {
        BleDeviceManager dm = slot(index);
        // Skips free slots, slots that already have a link, and a missing or switched-off adapter,
        // so repeated connectAll calls leave linked slots alone.
        if (dm == null || managers[index] != null || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(dm.getAddress());
        dm.setDevice(device);
        // Saved trackers pass true here; a tracker being added passes false (scanCallback).
        managers[index] = new ProximityManager(this, true, device, dm.getProductType(), dm.getHardware());
        // Callbacks of every link come to this service, which tells trackers apart by address.
        managers[index].setGattCallbacks(this);
        managers[index].connectGattRequest(device);
    }

    private void connectAll() {
        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            connect(i);
        }
    }

    /** Drops every link without separation alarms, e.g. when the phone shuts down. */
    private void closeAll() {
        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            if (managers[i] != null) {
                managers[i].closeBleGatt("closeAll");
                managers[i] = null;
                // The slot keeps its tracker; only the link goes, and the tracker shows as
                // disconnected.
                deviceManagers[i].setConnState(Constant.STATE_DISCONNECTED);
            }
        }
    }

    private void removeDevice(int index) {
        BleDeviceManager dm = deviceManagers[index];
        String mac = dm.getAddress();
        if (managers[index] != null) {
            managers[index].closeBleGatt("delete");
            managers[index] = null;
        }
        // A fresh, empty manager frees the slot for freeSlot and clears its alarm flag before
        // updatePhoneAlarm counts again.
        deviceManagers[index] = new BleDeviceManager(this);
        updatePhoneAlarm();
        notifier.cancelNotification(NOTIFY_SEPARATION + index);
        notifier.cancelNotification(NOTIFY_FIND_PHONE + index);
        // All three databases forget the MAC, which was read before the slot was replaced.
        BleConnectedRecordDBManager.getInstance().deleteDevRecord(mac);
        BleSettingsRecordDBManager.getInstance().deleteDevRecord(mac);
        LostRecordDBManager.getInstance().deleteRecord(mac);
        postResult(Constant.EVENTBUS_RESULT_DELETE, mac, null, 0);
    }

    /** The trackers of an account that logged out or was deleted leave the phone. */
    private void clearDevices() {
        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            if (slot(i) != null) {
                removeDevice(i);
            }
        }
        // The server's list goes too, so fcmPush finds no tracker afterwards.
        deviceList = new ArrayList<>();
    }

    private final Runnable devicesListUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a session the tick only schedules the next one.
            if (getEmailIDCookie() != null) {
                getDevicesList(null);
            }
            handler.postDelayed(this, DEVICES_LIST_PERIOD);
        }
    };

    public void startTimedUpdatesDevicesList() {
        // Removing first keeps a single chain of ticks however often this is called; the first
        // tick runs at once.
        handler.removeCallbacks(devicesListUpdater);
        handler.post(devicesListUpdater);
    }

    public void stopTimedUpdatesDevicesList() {
        handler.removeCallbacks(devicesListUpdater);
    }

    /**
     * Fetches the server's device list and brings the trackers in step with it. After a log-in
     * (logInState not null) the log-in state follows, -103 when the list can't be had.
     */
    private void getDevicesList(final Integer logInState) {
        XUtil.Get(getEmailIDCookie(), url("/devices"), null, new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // The response is split and parsed into devices, then the slots are made to match
                // them.
                syncDevices(JSONUtils.getDevicesList(JSONUtils.splitDeviceListJsonStr(result)));
                if (logInState != null) {
                    // The log-in state follows the list, so the screen hearing it already finds
                    // the trackers.
                    sendState(Constant.BROADCAST_LOGIN_STATE, Constant.EXTRA_LOGIN_STATE, logInState,
                            Constant.EXTRA_LOGIN_MSG, "");
                }
                sendState(Constant.BROADCAST_GETDEVICESLIST_STATE, Constant.EXTRA_GETDEVICESLIST_STATE, 0, null, null);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A log-in whose list fails still reports, with the list error as its state.
                if (logInState != null) {
                    sendState(Constant.BROADCAST_LOGIN_STATE, Constant.EXTRA_LOGIN_STATE,
                            Constant.GET_YOUR_DEVICESLIST_ERROR, Constant.EXTRA_LOGIN_MSG, errorMessage(ex));
                }
                sendState(Constant.BROADCAST_GETDEVICESLIST_STATE, Constant.EXTRA_GETDEVICESLIST_STATE,
                        Constant.GET_YOUR_DEVICESLIST_ERROR, null, null);
            }
        });
    }

    private void syncDevices(List<Device> devices) {
        // The server's list replaces the local one as it came, including entries that find no
        // slot.
        deviceList = devices;
        List<String> macs = new ArrayList<>();
        for (Device d : devices) {
            macs.add(d.getNetmac());
            int index = getBleDeviceIndex(d.getNetmac());
            // A MAC with no slot is new; with all 8 slots taken it is skipped and stays off the
            // phone.
            boolean added = index < 0;
            if (added && (index = freeSlot()) < 0) {
                continue;
            }
            BleDeviceManager dm = deviceManagers[index];
            if (added) {
                dm.setAddress(d.getNetmac());
                dm.setProductName(d.getType());
                dm.setProductType(d.getType());
                dm.setHardware(d.getHardware());
                dm.setIsNetMac(1);
                dm.setConnState(Constant.STATE_DISCONNECTED);
            }
            // Name, category and mark follow the server for new and known trackers alike.
            dm.setName(d.getName());
            dm.setCategory(d.getCategory());
            // Status "lost" and "found" map to their marks, anything else to normal.
            dm.setMarkstate("lost".equals(d.getStatus()) ? Constant.MARK_LOST
                    : "found".equals(d.getStatus()) ? Constant.MARK_FOUND : Constant.MARK_NORMAL);
            LocationInfo place = d.getLastLocation();
            // The server's place is taken only while the tracker is not connected and only if
            // newer: held 10:00, a server place of 10:05 replaces it, one of 09:55 does not.
            if (!dm.isConnected() && place != null && (dm.getLastLocation() == null
                    || DateUtil.UTC2DataMS(place.getPositionDate()) > DateUtil.UTC2DataMS(dm.getLastLocation().getPositionDate()))) {
                dm.setLastLocation(place);
                dm.setLastLocationStamp(DateUtil.UTC2DataMin(place.getPositionDate()));
            }
            if (added) {
                // A new tracker is saved and connected at once; a known one only has its record
                // and category updated.
                saveRecord(dm);
                connect(index);
            } else {
                BleConnectedRecordDBManager.getInstance().updateDevRecord(dm);
                BleConnectedRecordDBManager.getInstance().updateCategory(dm);
            }
        }
        // Then every slot whose MAC the server no longer lists is removed, so afterwards the slots
        // match the list, up to 8 trackers.
        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            if (slot(i) != null && !macs.contains(deviceManagers[i].getAddress())) {
                removeDevice(i);
            }
        }
    }

    /************** adding a tracker ***/

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Ignored while no add scan is wanted, when there is no scan record, or when the MAC
            // is already in a slot.
            if (scanType == null || result.getScanRecord() == null || getBleDeviceIndex(device.getAddress()) >= 0) {
                return;
            }
            byte[] advertisement = result.getScanRecord().getBytes();
            // RtrivrClass decides from the advertisement whether this is a tracker of scanType;
            // null means it is not.
            BleConnStateData found = RtrivrClass.OrbitNetMac(BleProfileService.this, device.getAddress(),
                    device.getName(), result.getRssi(), advertisement, scanType);
            if (found == null) {
                return;
            }
            // The add screen hears that a tracker of its type was found.
            Intent foundType = new Intent(Constant.BROADCAST_SCAN_DEVICE_BYTYPE);
            foundType.putExtra(Constant.EXTRA_SCAN_DEVICE_BYTYPE, scanType);
            sendLocal(foundType);
            // The scan stops at the first match, so a single tracker is added at a time.
            stopScan();
            // A Card that does not advertise its MAC must have its firmware updated before it can be added.
            if (Constant.ORBIT_CARD.equals(found.getProductType()) && !RtrivrClass.bytesToHexString(advertisement)
                    .contains(NetworkUtils.Normal2AdvMac(device.getAddress()).toLowerCase())) {
                // The Card's MAC is looked for, in its advertised form and lower case, within the
                // hex dump of the whole record.
                Intent intent = new Intent(Constant.BROADCAST_ADDNEWDEVICE_CARD_NULL_MAC);
                intent.putExtra(Constant.EXTRA_CONNECTING_ADDR, device.getAddress());
                intent.putExtra(Constant.EXTRA_CONNECTING_TYPE, found.getProductType());
                intent.putExtra(Constant.EXTRA_CONNECTING_HARDWARE, found.getHardware());
                intent.putExtra(Constant.EXTRA_CONNECTING_FIRMWARE, 0);
                sendLocal(intent);
                return;
            }
            // A new pendingDevice replaces any earlier one; the add flow continues in the link
            // callbacks.
            pendingDevice = new BleDeviceManager(BleProfileService.this);
            copy(found, pendingDevice);
            pendingDevice.setDevice(device);
            pendingManager = new ProximityManager(BleProfileService.this, false, device, found.getProductType(), found.getHardware());
            pendingManager.setGattCallbacks(BleProfileService.this);
            Intent intent = new Intent(Constant.BROADCAST_ADDNEWDEVICE_CONNECTING);
            intent.putExtra(Constant.EXTRA_CONNECTING_ADDR, device.getAddress());
            sendLocal(intent);
            // From here: connected, services discovered, then inquireDevice asks the server.
            pendingManager.connectGattRequest(device);
        }
    };

    /** Looks for a tracker of the product type that the add screen asks for. */
    private void startScan(String productType) {
        // Stopping first keeps one registration of the callback.
        stopScan();
        scanType = productType;
        // getBluetoothLeScanner gives null while Bluetooth is off; no scan starts then.
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        // Cleared here, so late scan results are ignored by the callback.
        scanType = null;
    }

    /** The new tracker is connected: the server is asked to add it to the account. */
    private void inquireDevice(final BleDeviceManager dm) {
        // The add screen hears that the server is being asked.
        sendLocal(new Intent(Constant.BROADCAST_ADDNEWDEVICE_INQUIREDEVICE));
        XUtil.Post(getEmailIDCookie(), url("/addDevice"), params("mac", dm.getAddress(), "name", dm.getName(),
                "type", dm.getProductType(), "hardware", dm.getHardware(), "category", dm.getCategory(),
                "phoneName", MyApplication.getPhoneName()), new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                int index = freeSlot();
                // The answer counts only while this tracker is still the one being added and a
                // slot is free; otherwise nothing happens here.
                if (dm != pendingDevice || index < 0) {
                    return;
                }
                // The pending tracker and its link move into the slot together, keeping
                // deviceManagers[i] and managers[i] paired.
                deviceManagers[index] = dm;
                managers[index] = pendingManager;
                pendingDevice = null;
                pendingManager = null;
                deviceList.add(JSONUtils.getOneDeviceInfo(result));
                saveRecord(dm);
                Intent intent = new Intent(Constant.BROADCAST_ADDNEWDEVICE_SUCCESS);
                intent.putExtra(Constant.BEXTRA_ADDNEWDEVICE_SUCCESS, dm.getAddress());
                sendLocal(intent);
                // connected runs now because the connect event came while the tracker was only
                // pending and getBleDeviceIndex did not find it.
                connected(dm.getAddress());
                // A version read while pending was kept on the tracker, so the firmware check can
                // run at once.
                checkFirmware(index);
                sendState(Constant.BROADCAST_GETDEVICESLIST_STATE, Constant.EXTRA_GETDEVICESLIST_STATE, 0, null, null);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Nothing to report when the tracker was already given up, e.g. its scan stopped
                // or its link ended.
                if (!dropPending(dm.getAddress(), true)) {
                    return;
                }
                // 255: the tracker belongs to another account.
                Intent intent = new Intent(Constant.BROADCAST_BOUND_STATE);
                // HTTP 409 gives 255; any other failure gives OTHER_ERROR.
                intent.putExtra(Constant.EXTRA_BOUND_STATE, ex instanceof HttpException
                        && ((HttpException) ex).getCode() == 409 ? 255 : Constant.OTHER_ERROR);
                intent.putExtra(Constant.EXTRA_CONNECTING_ADDR, dm.getAddress());
                sendLocal(intent);
            }
        });
    }

    public void Command18_PostUpDateScanBle(String status, String productType) {
        XUtil.Post(getEmailIDCookie(), url("/upDateScanBle"), params("status", status, "productType", productType),
                new MyCallBack<String>() {});
    }

    /************** ringing, finding the phone, separation, battery ***/

    /** The phone's find button: rings the tracker or stops it, or stops the phone ringing for it. */
    private void targetAlarm(String mac) {
        int index = getBleDeviceIndex(mac);
        if (index < 0) {
            return;
        }
        BleDeviceManager dm = deviceManagers[index];
        // Phone ringing for this tracker is stopped first, then a ringing tracker, else the
        // tracker is rung.
        if (dm.getAlarmFlag() == ALARM_PHONE) {
            dm.setAlarmFlag(0);
            updatePhoneAlarm();
            notifier.cancelNotification(NOTIFY_FIND_PHONE + index);
        } else if (dm.getAlarmFlag() == ALARM_TRACKER) {
            ring(index, false);
            // The flag is cleared even when the stop command could not be sent.
            dm.setAlarmFlag(0);
        } else if (ring(index, true)) {
            dm.setAlarmFlag(ALARM_TRACKER);
            dm.setAlarmTimeStamp(System.currentTimeMillis());
        }
        // The screen hears the flag in every case, also when nothing changed.
        sendFindPhone(index);
    }

    private boolean ring(int index, boolean on) {
        ProximityManager manager = managers[index];
        // false without a link or while not connected, which targetAlarm reads as not rung.
        if (manager == null || !deviceManagers[index].isConnected()) {
            return false;
        }
        if (isNordic(manager)) {
            // Alert level 2 rings and 0 stops on the Nordic profile; MCU trackers get their open
            // and close commands.
            return manager.writeImmediateAlert(on ? 2 : 0);
        }
        return on ? manager.cmdOpenMCUAlarm() : manager.cmdCloseMCUAlarm();
    }

    private void sendFindPhone(int index) {
        Intent intent = new Intent(Constant.BROADCAST_ORBITFINDPHONE);
        intent.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
        intent.putExtra(Constant.EXTRA_DEVICE_ALARM_FLAG, deviceManagers[index].getAlarmFlag());
        sendLocal(intent);
    }

    /** The find state of a tracker ended on the tracker's side: found (its button) or gone. */
    private void sendFindButton(int index, boolean found) {
        BleDeviceManager dm = deviceManagers[index];
        Intent intent = new Intent(Constant.BROADCAST_DISCONNECTFINDBUTTON_STATE);
        intent.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
        intent.putExtra(Constant.EXTRA_DEVICE_ALARM_FLAG, dm.getAlarmFlag());
        intent.putExtra("obj", dm);
        // found travels under the play-store flag extra: true after a button press, false after a
        // lost link.
        intent.putExtra(Constant.EXTRA_POP_PLAYSTOREFLAG, found);
        sendLocal(intent);
    }

    /**
     * The tracker's button (press: the value it sent): it was found while ringing; else a Protect
     * sends its alert, the open camera takes a picture, or the phone rings or stops ringing.
     */
    private void onButton(int index, int press) {
        BleDeviceManager dm = deviceManagers[index];
        // A press on a ringing tracker always means found, before the product checks: a ringing
        // Protect sends no alert.
        if (dm.getAlarmFlag() == ALARM_TRACKER) {
            ring(index, false);
            dm.setAlarmFlag(0);
            sendFindButton(index, true);
            return;
        }
        if (Constant.ORBIT_PROTECT.equals(dm.getProductType())) {
            // A press of 0 or 1 is a check-in, 2 a help request, 3 and above an emergency.
            String alertType = press <= 1 ? Constant.EVENT_PROTECT_CHECK_IN_ALERT
                    : press == 2 ? Constant.EVENT_PROTECT_YELLOW_ALERT : Constant.EVENT_PROTECT_RED_ALERT;
            // The alert waits for a fresh phone place; LocationAlertCallback goes on from there.
            LocationHelper.getInstance(this).addLocationUpdates(this, new LocationAlertCallback(this, alertType, index), 0, true);
            return;
        }
        if (dm.isCameraOpen()) {
            sendLocal(new Intent(Constant.BROADCAST_RTRIVR_CAMERA_CAPTURE));
            return;
        }
        // Otherwise the press toggles the phone alarm: 0 becomes ALARM_PHONE, ALARM_PHONE becomes
        // 0.
        dm.setAlarmFlag(dm.getAlarmFlag() == ALARM_PHONE ? 0 : ALARM_PHONE);
        updatePhoneAlarm();
        if (dm.getAlarmFlag() == ALARM_PHONE) {
            notifier.sendNotification(NOTIFY_FIND_PHONE + index, dm.getName(),
                    getString(R.string.tracker_notify_find_phone, dm.getName()));
        } else {
            notifier.cancelNotification(NOTIFY_FIND_PHONE + index);
        }
        sendFindPhone(index);
    }

    /** Handles a tracker's button on the main thread, as its other events are. */
    private void postButton(final String mac, final int press) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The slot is looked up again on the main thread, as the tracker may have left it
                // meanwhile.
                int index = getBleDeviceIndex(mac);
                if (index >= 0) {
                    onButton(index, press);
                }
            }
        });
    }

    /** Sound, vibration and flashlight, as the left menu's settings say, while a tracker finds the phone. */
    private void updatePhoneAlarm() {
        boolean on = false;
        for (BleDeviceManager dm : deviceManagers) {
            // On while any slot's flag is ALARM_PHONE.
            on |= dm.getAlarmFlag() == ALARM_PHONE;
        }
        // Only a change of the overall state acts, so a second tracker finding the phone does not
        // restart the ringtone.
        if (on == phoneAlarmOn) {
            return;
        }
        phoneAlarmOn = on;
        // Each start and stop gets a new number: an alarm started as change 5 blinks while the
        // counter reads 5, and the stop raising it to 6 ends that thread.
        final int alarm = ++phoneAlarmChanges;
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (!on) {
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
            vibrator.cancel();
            return;
        }
        // Settings are per user, keyed by the saved e-mail, and each defaults to on.
        String email = DateUtil.readEmailID(this);
        if (prefs().getBoolean(email + "sound", true)) {
            String uri = prefs().getString(email + "ringtonename", "");
            // An empty ringtonename plays the system's default ringtone.
            ringtone = RingtoneManager.getRingtone(this, "".equals(uri)
                    ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : Uri.parse(uri));
            if (ringtone != null) {
                ringtone.play();
            }
        }
        if (prefs().getBoolean(email + "vibrator", true)) {
            // Pattern: no delay, 500 ms on, 500 ms off, repeated from index 0 until cancel.
            vibrator.vibrate(new long[]{0, 500, 500}, 0);
        }
        if (prefs().getBoolean(email + "flashlight", true)) {
            new Thread() {
                @Override
                public void run() {
                    while (phoneAlarmChanges == alarm) {
                        flashlightProvider.BlinkFlash();
                    }
                    // The flash is left off once the loop ends.
                    flashlightProvider.turnFlashlightOff();
                }
            }.start();
        }
    }

    /** A tracker dropped out: its last place is kept, and the separation alarm follows after its delay. */
    private void onLost(int index) {
        final BleDeviceManager dm = deviceManagers[index];
        boolean wasConnected = dm.isConnected();
        dm.setConnState(Constant.STATE_DISCONNECTED);
        // -1 marks an unknown signal, the same value getRSSIValue gives for a free slot.
        dm.setRssiValue(-1);
        dm.setDisconnecttimeStamp(System.currentTimeMillis());
        // A finding in progress ends with the link, both the tracker's ringing and the phone's.
        if (dm.getAlarmFlag() != 0) {
            dm.setAlarmFlag(0);
            updatePhoneAlarm();
            notifier.cancelNotification(NOTIFY_FIND_PHONE + index);
            sendFindButton(index, false);
        }
        sendObj(Constant.BROADCAST_DISCONNECTED_STATE, dm);
        // A tracker that was not connected, e.g. on a second lost event, gets no new place or
        // alarm.
        if (!wasConnected) {
            return;
        }
        // needNewLocation lets onNewLocation replace the place saved below with a fresh fix.
        dm.setNeedNewLocation(true);
        if (currLocation != null) {
            // The last known phone place is saved at once; a fresh one follows from
            // requestLocation.
            savePlace(dm, currLocation);
        }
        requestLocation();
        final String mac = dm.getAddress();
        // Delay is the tracker's separation delay in seconds plus 5: a delay of 10 waits 15 000
        // ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The tracker is looked up by MAC when the timer fires, as its slot may have
                // changed or been freed.
                separationAlarm(mac);
            }
        }, (prefs().getInt(mac + Constant.SeparationAlarmDelay, Constant.DEFAULT_ALARM_DELAY) + 5) * 1000L);
    }

    private void separationAlarm(String mac) {
        int index = getBleDeviceIndex(mac);
        // No alarm when the tracker is back or gone, Bluetooth is off, its separation alarm is off
        // (the default), or the phone is in one of its safe zones.
        if (index < 0 || deviceManagers[index].isConnected() || !bluetoothAdapter.isEnabled()
                || !prefs().getBoolean(mac + Constant.SeparationAlarm, false) || inSafeZone(mac)) {
            return;
        }
        String name = deviceManagers[index].getName();
        notifier.sendNotification(NOTIFY_SEPARATION + index, name, getString(R.string.tracker_notify_separated, name));
    }

    private boolean inSafeZone(String mac) {
        // Without a phone place, or with safe zones off for the tracker, no zone counts.
        if (currLocation == null || !prefs().getBoolean(mac + Constant.SafeZoneState, false)) {
            return false;
        }
        for (SafeZoneLocationBean zone : safeZones) {
            // The MAC matches case-insensitively; inside means a distance of at most the radius in
            // metres, e.g. 80 m with a radius of 100.
            if (mac.equalsIgnoreCase(zone.mac) && GeoUtil.distanceMeter(zone.lon, zone.lat,
                    currLocation.getLongitude(), currLocation.getLatitude()) <= zone.radius) {
                return true;
            }
        }
        return false;
    }

    private void removeSafeZone(long id) {
        // Walks backwards, so a removal does not skip the next entry; every entry with the id
        // goes.
        for (int i = safeZones.size() - 1; i >= 0; i--) {
            if (safeZones.get(i).id == id) {
                safeZones.remove(i);
            }
        }
    }

    private final LocationHelper.LocationResultListener locationListener = new LocationHelper.LocationResultListener() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locations = locationResult.getLocations();
            // The newest place of the batch is the last one.
            onNewLocation(locations.get(locations.size() - 1));
        }
    };

    private void requestLocation() {
        LocationHelper.getInstance(this).addLocationUpdates(this, locationListener, 0, true);
    }

    private void onNewLocation(Location location) {
        currLocation = location;
        for (BleDeviceManager dm : deviceManagers) {
            // Only trackers still lost since their drop take this fix as their place; the flag is
            // cleared so each loss gets one fresh place.
            if (dm.getAddress() != null && dm.isNeedNewLocation() && !dm.isConnected()) {
                dm.setNeedNewLocation(false);
                savePlace(dm, location);
            }
        }
        checkReminders(location);
    }

    /** Notifies the reminders whose place the phone has just left while their tracker is not connected. */
    private void checkReminders(Location location) {
        List<SmartReminderBean> reminders = new SmartReminderDao(this).queryForAll();
        // A null answer from queryForAll counts as no reminders.
        for (SmartReminderBean r : reminders == null ? new ArrayList<SmartReminderBean>() : reminders) {
            boolean inside = GeoUtil.distanceMeter(r.lon, r.lat, location.getLongitude(), location.getLatitude()) <= r.radius;
            int index = getBleDeviceIndex(r.deviceMac);
            // Notifies on the step from inside to outside: inside at the previous place, outside
            // now, with the tracker in a slot and not connected.
            if (!inside && remindersInside.contains(r.id) && index >= 0 && !deviceManagers[index].isConnected()) {
                notifier.sendNotification(NOTIFY_REMINDER + index, r.deviceName,
                        getString(R.string.tracker_notify_reminder, r.deviceName, r.loctionName));
            }
            // The inside state is kept whatever the tracker's state, so the next place compares
            // against this one.
            if (inside) {
                remindersInside.add(r.id);
            } else {
                remindersInside.remove(r.id);
            }
        }
    }

    /** Keeps where a tracker was lost: lost record, server and the main screen's marker. */
    private void savePlace(final BleDeviceManager dm, Location location) {
        final LocationInfo place = new LocationInfo();
        // Empty id and address for now; the geocoder fills the address below.
        place.set_id("");
        place.setLatitude(location.getLatitude());
        place.setLongitude(location.getLongitude());
        place.setAddress("");
        place.setPositionDate(DateUtil.getUTCTime());
        place.setLastUpdated(place.getPositionDate());
        dm.setLastLocation(place);
        dm.setLastLocationStamp(DateUtil.UTC2DataMin(place.getPositionDate()));
        // Both outcomes end in onFailed: a success first sets the address, a failure keeps it
        // empty.
        geocoderHelper.addGeocoderTasks(place.getLatitude(), place.getLongitude(), new GeocoderHelper.OnResult() {
            @Override
            public void onSucess(String address) {
                place.setAddress(address);
                onFailed(null);
            }

            @Override
            public void onFailed(String msg) {
                // The geocoder answers later; if the tracker left the phone or was replaced
                // meanwhile, nothing is stored.
                if (find(dm.getAddress()) != dm) {
                    return;
                }
                // The place goes to the lost records, then to the server as disconnected, then to
                // the main screen's marker.
                LostRecordDBManager.getInstance().addLostRecord(new LostRecordData(dm.getAddress(), dm.getName(),
                        place.getAddress(), "", place.getLatitude(), place.getLongitude(), place.getPositionDate()));
                postDevice(params("mac", dm.getAddress(), "isConnected", false, "latitude", place.getLatitude(),
                        "longitude", place.getLongitude(), "address", place.getAddress()));
                Intent intent = new Intent(Constant.BROADCAST_LOST_ADDR);
                intent.putExtra(Constant.EXTRA_DEVICE_MAC_ADDRESS, dm.getAddress());
                intent.putExtra(Constant.EXTRA_DEVICE_TYPE, dm.getProductType());
                sendLocal(intent);
            }
        });
    }

    /** Mark lost (the tracker's last place) or claim it back (where the phone is). */
    private void mark(String mac, boolean lost) {
        BleDeviceManager dm = getDeviceManager(mac);
        if (dm == null) {
            return;
        }
        // The mark changes locally at once, without waiting for the server.
        dm.setMarkstate(lost ? Constant.MARK_LOST : Constant.MARK_NORMAL);
        Map<String, Object> params = params("mac", mac, "status", lost ? "lost" : "normal");
        Location here = currLocation;
        LocationInfo place = dm.getLastLocation();
        // Lost sends the tracker's last place with its address; a claim sends the phone's place
        // without one. Either is left out while unknown.
        if (lost && place != null) {
            params.put("latitude", place.getLatitude());
            params.put("longitude", place.getLongitude());
            params.put("address", place.getAddress());
        } else if (!lost && here != null) {
            params.put("latitude", here.getLatitude());
            params.put("longitude", here.getLongitude());
        }
        postDevice(params);
        // Screens reload the list on this state.
        sendState(Constant.BROADCAST_GETDEVICESLIST_STATE, Constant.EXTRA_GETDEVICESLIST_STATE, 0, null, null);
    }

    private void battery(BleDeviceManager dm, int value) {
        dm.setBattayrPercent(value);
        // A pending tracker keeps the value but gets no broadcast and no low-battery check.
        int index = getBleDeviceIndex(dm.getAddress());
        if (index >= 0) {
            sendObj(Constant.BROADCAST_BATTERY_LEVEL, dm);
            checkLessBattery(index);
        }
    }

    /**
     * Notifies a low battery once per connection; a rechargeable tracker only with its charge
     * reminder on and, with charge zones on, on one of their Wi-Fi networks.
     */
    private void checkLessBattery(int index) {
        BleDeviceManager dm = slot(index);
        // rechargeNotifi marks that this connection already notified; connected resets it.
        if (dm == null || !isLessBattery(index) || dm.isRechargeNotifi()) {
            return;
        }
        String mac = dm.getAddress();
        // Rechargeable trackers (type 1) need the charge reminder on, which is off by default.
        if (getBatteryType(index) != 0) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // By operator precedence: returns when the reminder is off, or when charge zones are
            // on and the current SSID is not one of the saved networks.
            if (!prefs().getBoolean(mac + Constant.ChargeReminder, false) || prefs().getBoolean(mac + Constant.ChargeZoneState, false)
                    && !SharedPrefsStrListUtil.getStrListValue(this, mac + Constant.ChargeZoneWifi).contains(wifi.getConnectionInfo().getSSID())) {
                return;
            }
        }
        dm.setRechargeNotifi(true);
        // One id for every tracker, so a later low battery replaces an earlier notification.
        notifier.sendNotification(NOTIFY_BATTERY, dm.getName(), getString(getBatteryType(index) == 0
                ? R.string.tracker_notify_battery_replace : R.string.tracker_notify_battery_recharge, dm.getName()));
    }

    /** The bundled firmware image for the tracker is newer than its own: the main screen offers the update. */
    private void checkFirmware(int index) {
        BleDeviceManager dm = deviceManagers[index];
        // A known version above 0 is compared with the bundled image's version for its hardware
        // and type: 312 against 315 offers the update, 315 against 315 does not.
        if (dm.getVersionInfo() > 0 && MyApplication.getDFUFileVersion(dm.getHardware(), dm.getProductType(),
                dm.getVersionInfo(), String.valueOf(dm.getName())) > dm.getVersionInfo()) {
            // candfu stays set until the update ends through setDeviceDfuSuccess or
            // setDeviceDfuFail.
            dm.setCandfu(true);
            Intent intent = new Intent(Constant.BROADCAST_READY_DFU);
            intent.putExtra(Constant.EXTRA_READY_DFU, index);
            sendLocal(intent);
        }
    }

    /** Reads the signal of each connected tracker, and now and then the battery of the MCU trackers. */
    private final Runnable trackerReader = new Runnable() {
        @Override
        public void run() {
            // Ticks 6, 12, 18 and so on read batteries, with 10 s ticks once a minute.
            boolean readBattery = ++readCount % 6 == 0;
            for (int i = 0; i < LINK_DEVICE_MAX; i++) {
                if (managers[i] != null && deviceManagers[i].isConnected()) {
                    managers[i].readRSSI();
                    // Only MCU trackers get the battery command; Nordic ones report through the
                    // battery characteristic.
                    if (readBattery && !isNordic(managers[i])) {
                        managers[i].cmdReadBattery();
                    }
                }
            }
            handler.postDelayed(this, READ_PERIOD);
        }
    };

    /************** the settings screens ***/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // The first chain handles events not tied to one tracker; the part below handles tracker
        // events by mac.
        String request = event.getRequest();
        String mac = event.getMac();
        if (Constant.EVENTBUS_REQUEST_SET_LOCATION.equals(request)) {
            onNewLocation((Location) event.getData());
        } else if (Constant.EVENTBUS_REQUEST_ADD_ALL_GEO_SAFEZOON.equals(request)) {
            // Rebuilt from the database for every tracker in a slot.
            safeZones.clear();
            for (int i = 0; i < LINK_DEVICE_MAX; i++) {
                if (slot(i) != null) {
                    safeZones.addAll(new SafeZoneLocationDao(this).queryForAll(deviceManagers[i].getAddress()));
                }
            }
        } else if (Constant.EVENTBUS_REQUEST_ADD_GEO_SAFEZOON.equals(request) && event.getData() != null) {
            SafeZoneLocationBean zone = (SafeZoneLocationBean) event.getData();
            // Removing by id first keeps one copy of a changed zone.
            removeSafeZone(zone.id);
            safeZones.add(zone);
        } else if (Constant.EVENTBUS_REQUEST_DEL_GEO_SAFEZOON.equals(request)) {
            // arg2 carries the zone id.
            removeSafeZone(event.getArg2());
        } else if (Constant.EVENT_SMART_ALERT_ADD.equals(request)) {
            // A new or changed reminder starts from where the phone is now.
            remindersInside.remove(((SmartReminderBean) event.getData()).id);
            if (currLocation != null) {
                checkReminders(currLocation);
            }
        } else if (Constant.EVENT_SMART_ALERT_REMOVE.equals(request)) {
            // One reminder (its list deleted it), or every reminder of a tracker that leaves the phone.
            remindersInside.remove((long) event.getArg1());
            SmartReminderDao dao = new SmartReminderDao(this);
            // Without a mac only the reminder in arg1 is forgotten, and the database is left as it
            // is.
            List<SmartReminderBean> reminders = mac == null ? null : dao.queryForAll();
            for (SmartReminderBean r : reminders == null ? new ArrayList<SmartReminderBean>() : reminders) {
                // Every reminder of the tracker is forgotten and deleted from the database.
                if (mac.equals(r.deviceMac)) {
                    remindersInside.remove(r.id);
                    dao.delete(r);
                }
            }
        } else if (Constant.EVENT_REFRESH_PROTECT_CONTACT_SUCCESS.equals(request) && myEmailIDInfo != null) {
            // The contacts as the contact list has them now: the ones a Protect alert goes to.
            myEmailIDInfo.getiDInfo().setContacts(new Gson().<List<ContactsBean>>fromJson(event.getMessage(),
                    new TypeToken<List<ContactsBean>>() {
                    }.getType()));
        } else if (Constant.EVENT_PROTECT_NOTIFICATION.equals(request)) {
            protectNotification(event.getMessage());
        } else if (Constant.EVENTBUS_REQUEST_FCM_PUSH_PHONE.equals(request)) {
            fcmPush(StringUtils.getFCMApsMap(event.getMessage()));
        } else if (Constant.EVENTBUS_REQUEST_FCM_PUSH_ZENDESK_TICKET.equals(request)) {
            fetchUnreadTicketCount();
        }
        // Then the tracker part: an unknown or missing mac ends here, so the events above stop at
        // this point.
        BleDeviceManager dm = getDeviceManager(mac);
        if (request == null || dm == null) {
            return;
        }
        // getDeviceManager found the tracker, so the index is a valid slot.
        int index = getBleDeviceIndex(mac);
        ProximityManager manager = managers[index];
        // Commands to the tracker need a connected link; rename, category, delay and delete work
        // without one.
        boolean ready = manager != null && dm.isConnected();
        if (Constant.EVENTBUS_REQUEST_RENAME.equals(request)) {
            dm.setName(event.getMessage());
            BleConnectedRecordDBManager.getInstance().updateDevRecord(dm);
            postDevice(params("mac", mac, "name", event.getMessage()));
            postResult(Constant.EVENTBUS_RESULT_RENAME, mac, event.getMessage(), 0);
        } else if (Constant.EVENTBUS_REQUEST_CHANGE_CATEGORY.equals(request)) {
            dm.setCategory(event.getMessage());
            BleConnectedRecordDBManager.getInstance().updateCategory(dm);
            postDevice(params("mac", mac, "category", event.getMessage()));
            postResult(Constant.EVENTBUS_RESULT_CHANGE_CATEGORY, mac, event.getMessage(), 0);
        } else if (Constant.EVENTBUS_REQUEST_SETTINGS_RINGTONE.equals(request) && ready) {
            // arg1 counts from 0; the tracker takes it offset by RINGTONE_1.
            int ringtone = Constant.RINGTONE_1 + event.getArg1();
            // The choice is kept only when the write went out.
            if (isNordic(manager) ? manager.setNordicRingtone(ringtone) : manager.cmdSetRingtone(ringtone)) {
                dm.setRingtone(event.getArg1());
                postResult(Constant.EVENTBUS_RESULT_SETTINGS_RINGTONE, mac, null, event.getArg1());
            }
        } else if (Constant.EVENTBUS_RESULT_SETTINGS_RINGTONE_VOL.equals(request) && ready) {
            // The settings sheet's distance choice (1 near .. 3 far) is the ringing volume.
            if (manager.cmdSetRingtoneVol(event.getArg1())) {
                dm.setRingToneVol(event.getArg1());
                BleConnectedRecordDBManager.getInstance().updateDevRingToneVol(dm);
            }
        } else if (Constant.EVENTBUS_REQUEST_UPDATE_SEPERATION_ALARM_DELAY.equals(request)) {
            // The delay is kept in the preferences and on the tracker object whether or not the
            // tracker is connected.
            prefs().edit().putInt(mac + Constant.SeparationAlarmDelay, event.getArg1()).apply();
            dm.setAlarmDelay(event.getArg1());
            if (ready && isNordic(manager)) {
                manager.setNordicAlarmDelay5s(event.getArg1());
            } else if (ready) {
                // MCU trackers take the delay as a single byte.
                manager.cmdSetAlarmDelay5s((byte) event.getArg1());
            }
            writeSettings(mac);
        } else if (Constant.EVENTBUS_REQUEST_UPDATE_WIFI_SAFEZOON.equals(request)) {
            writeSettings(mac);
        } else if (Constant.EVENTBUS_REQUEST_DELETE.equals(request)) {
            // Removal on the phone comes first and does not wait for the server's answer.
            removeDevice(index);
            XUtil.Post(getEmailIDCookie(), url("/deleteDevice"), params("mac", mac), new MyCallBack<String>() {});
        }
    }

    /************** ProximityManagerCallbacks ***/

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
    }

    // BleManager reports from the Bluetooth stack's threads: the connection events are handled on
    // the main thread, in the order they came.
    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        // Posted so that connects and disconnects are handled in the order they came.
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected(device.getAddress());
            }
        });
    }

    private void connected(String mac) {
        int index = getBleDeviceIndex(mac);
        // Events of a tracker still being added stop here; inquireDevice calls this once the
        // server accepts it.
        if (index < 0) {
            return;
        }
        BleDeviceManager dm = deviceManagers[index];
        dm.setConnState(Constant.STATE_CONNECTED);
        dm.setConnectedtimeStamp(System.currentTimeMillis());
        // Found again: no new lost place is wanted, and a later low battery may notify again.
        dm.setNeedNewLocation(false);
        dm.setRechargeNotifi(false);
        dm.setLessBatteryNotification(false);
        notifier.cancelNotification(NOTIFY_SEPARATION + index);
        notifier.cancelNotification(NOTIFY_REMINDER + index);
        Map<String, Object> params = params("mac", mac, "isConnected", true);
        // A tracker marked lost that reconnects becomes found, on the phone and on the server.
        if (dm.getMarkstate() == Constant.MARK_LOST) {
            dm.setMarkstate(Constant.MARK_FOUND);
            params.put("status", "found");
        }
        postDevice(params);
        sendObj(Constant.BROADCAST_CONNECTED_STATE, dm);
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, boolean optionalServicesFound) {
        // BleManager chooses the profile and its characteristics after this call returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                BleDeviceManager dm = find(device.getAddress());
                // The tracker may have been removed or given up before this post ran.
                if (dm == null || managerOf(dm) == null) {
                    return;
                }
                boolean nordic = isNordic(managerOf(dm));
                // Nordic trackers have 3 ringtones, MCU trackers 5.
                dm.setRingToneMax(nordic ? 3 : 5);
                // A Nordic tracker with no ringtone yet (negative) starts on the first.
                if (nordic && dm.getRingtone() < 0) {
                    dm.setRingtone(0);
                }
                if (!nordic) {
                    // MCU trackers are asked for ringtone and volume; the answer is frame 0x6002
                    // in onCharacteristicRead.
                    managerOf(dm).cmdReadSettings();
                }
                if (dm == pendingDevice) {
                    // For a tracker being added this is where the server is asked.
                    inquireDevice(dm);
                } else {
                    BleConnectedRecordDBManager.getInstance().updateDevRingToneMax(dm);
                }
            }
        });
    }

    /** The link will come back by itself (ProximityManager with autoConnect). */
    @Override
    public void onDeviceLinklossOccur(final BluetoothDevice device, int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int index = getBleDeviceIndex(device.getAddress());
                // A tracker without a link here has been closed or replaced and is left alone.
                if (index >= 0 && managers[index] != null) {
                    onLost(index);
                    // The manager stays and reconnects itself; unlike a disconnect, no new manager
                    // is made.
                    managers[index].reconnect();
                }
            }
        });
    }

    /** The manager closed its link: a new one connects 2 s later, unless a firmware update runs. */
    @Override
    public void onDeviceDisconnected(final BluetoothDevice device, int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String mac = device.getAddress();
                int index = getBleDeviceIndex(mac);
                // A tracker being added is just dropped without closing; the add screen is not
                // told here.
                if (dropPending(mac, false) || index < 0) {
                    return;
                }
                // The slot loses its manager at once, so connect may make a new one.
                managers[index] = null;
                onLost(index);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int index = getBleDeviceIndex(mac);
                        // Looked up again after 2 s; a tracker in its update mode is left alone
                        // until dfuConnectAddr.
                        if (index >= 0 && !deviceManagers[index].isDFUing()) {
                            connect(index);
                        }
                    }
                }, 2000);
            }
        });
    }

    @Override
    public void onBluetoothTurningOff(final BluetoothDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null device finds no slot and no pending tracker.
                int index = device == null ? -1 : getBleDeviceIndex(device.getAddress());
                if (index >= 0) {
                    // Only the reference goes; connect makes a new manager once Bluetooth is on
                    // again (connectAll on BROADCAST_BLUETOOTH_ON).
                    managers[index] = null;
                } else if (device != null) {
                    dropPending(device.getAddress(), false);
                }
            }
        });
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
    }

    @Override
    public void onDeviceReconnectFail(BluetoothDevice device) {
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        // Handled on the calling thread, unlike the connection events.
        BleDeviceManager dm = find(device.getAddress());
        if (dm != null) {
            battery(dm, value);
        }
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
    }

    @Override
    public void onDeviceError(BluetoothDevice bluetoothDevice, String deviceAddress, int errorType) {
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi) {
        // Only slot trackers keep a signal, e.g. -70 dBm gives 60, -40 gives 100 (capped), -110
        // gives 0.
        BleDeviceManager dm = getDeviceManager(gatt.getDevice().getAddress());
        if (dm != null) {
            // 0 .. 100 from -100 .. -50 dBm, the scale of Constant.getRssiLevel.
            dm.setRssiValue(Math.max(0, Math.min(100, 2 * (rssi + 100))));
            sendObj(Constant.BROADCAST_RSSI_VALUE, dm);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications are decoded exactly like reads.
        onCharacteristicRead(gatt, characteristic);
    }

    /** What the tracker reports; see the class comment. */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BleDeviceManager dm = find(gatt.getDevice().getAddress());
        byte[] value = characteristic.getValue();
        // Empty values stop here, so value[0] below always exists.
        if (dm == null || value == null || value.length == 0) {
            return;
        }
        // -1 for a pending tracker: its values are held but not stored or acted on.
        int index = getBleDeviceIndex(dm.getAddress());
        java.util.UUID uuid = characteristic.getUuid();
        // The value as text, used for the software revision, the hardware and the model number.
        String text = characteristic.getStringValue(0).trim();
        if (Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID.equals(uuid)) {
            // One unsigned byte, 0..255.
            battery(dm, value[0] & 0xff);
        } else if (Constant.VERSION_CHARACTERISTIC_UUID.equals(uuid) || Constant.DIALOG_SOFTWAREVERSION_CHARACTERISTIC_UUID.equals(uuid)) {
            // 0xF80A is low byte first: 0x38 0x01 gives 312, a single byte 0x64 gives 100; 0x2A26
            // text goes through String2Int.
            dm.setVersionInfo(Constant.VERSION_CHARACTERISTIC_UUID.equals(uuid)
                    ? (value[0] & 0xff) | (value.length > 1 ? (value[1] & 0xff) << 8 : 0)
                    : RtrivrClass.String2Int(text));
            if (index >= 0) {
                BleSettingsRecordDBManager.getInstance().writeAppVersion(dm.getAddress(), dm.getVersionInfo());
                checkFirmware(index);
            }
        } else if (Constant.HARDWARE_VERSION_CHARACTERISTIC_UUID.equals(uuid)
                || Constant.MODEL_NUMBER_CHARACTERISTIC_UUID.equals(uuid) && Constant.HW_DIALOG_531_KEY.equals(text)) {
            dm.setHardware(text);
            if (index >= 0) {
                BleConnectedRecordDBManager.getInstance().updateHardWare(dm);
            }
        } else if (Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID.equals(uuid)) {
            dm.setRtrivrSettings(value[0]);
            // 0 is no press, and a pending tracker's press is ignored.
            if (value[0] != 0 && index >= 0) {
                postButton(dm.getAddress(), value[0] & 0xff);
            }
        } else if (Constant.TX_CHAR_UUID.equals(uuid) && value.length > 5 && value[0] == Constant.SOP1 && value[1] == Constant.SOP2) {
            // Bytes 3 and 4 big-endian: 0x40 0x02 gives 0x4002.
            int command = (value[3] & 0xff) << 8 | value[4] & 0xff;
            if (command == 0x4002) {
                battery(dm, value[5] & 0xff);
            } else if (command == 0x6002) {
                // The tracker's ringtone number is offset by RINGTONE_1 and stored from 0.
                dm.setRingtone((value[5] & 0xff) - Constant.RINGTONE_1);
                // A length above 1 means the frame also carries the volume.
                if (value[2] > 1) {
                    dm.setRingToneVol(value[6] & 0xff);
                }
            } else if (command == 0x1001 && index >= 0) {
                postButton(dm.getAddress(), value[5] & 0xff);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Any write on a tracker that has the alarm-delay or the RX service marks it.
        if (gatt.getService(Constant.ALARMDELAY_SERVICE_UUID) != null || gatt.getService(Constant.RX_SERVICE_UUID) != null) {
            alarmDelayMacs.add(gatt.getDevice().getAddress());
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
    }

    /** The safe-zone state of a tracker: no separation alarm inside one of its zones. */
    @Override
    public byte[] onNordicDeviceSafeZoonValue(BluetoothDevice device) {
        // A single byte: ZOON_DISABLE inside a zone, ZOON_FAR otherwise.
        return new byte[]{(byte) (inSafeZone(device.getAddress()) ? Constant.ZOON_DISABLE : Constant.ZOON_FAR)};
    }

    /************** what the screens read ***/

    /** The trackers, in slot order. */
    public List<BleConnStateData> getConnStateList() {
        List<BleConnStateData> list = new ArrayList<>();
        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            if (slot(i) != null) {
                list.add(deviceManagers[i]);
            }
        }
        return list;
    }

    public int bleMangerLength() {
        return LINK_DEVICE_MAX;
    }

    public BleDeviceManager getDeviceManager(int index) {
        return slot(index);
    }

    public BleDeviceManager getDeviceManager(String address) {
        return slot(getBleDeviceIndex(address));
    }

    /** The slot of a tracker, -1 for none. */
    public int getBleDeviceIndex(String address) {
        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            // A null address finds no slot.
            if (address != null && address.equals(deviceManagers[i].getAddress())) {
                return i;
            }
        }
        return -1;
    }

    public boolean isConnected(int index) {
        return slot(index) != null && slot(index).isConnected();
    }

    public boolean isConnected(String address) {
        return isConnected(getBleDeviceIndex(address));
    }

    public int getConnState(int index) {
        // 0 for a free or out-of-range slot.
        return slot(index) == null ? 0 : slot(index).getConnState();
    }

    public int getConnectState(String address) {
        return getConnState(getBleDeviceIndex(address));
    }

    public int getFindLogoState(int index) {
        return slot(index) == null ? 0 : slot(index).getAlarmFlag();
    }

    public boolean isAlarmFlag(String address) {
        return getFindLogoState(getBleDeviceIndex(address)) > 0;
    }

    public int getBattaryPercent(int index) {
        // -1 for a free or out-of-range slot.
        return slot(index) == null ? -1 : slot(index).getBattayrPercent();
    }

    public int getRSSIValue(int index) {
        return slot(index) == null ? -1 : slot(index).getRssiValue();
    }

    public String getDeviceName(int index) {
        return slot(index) == null ? null : slot(index).getName();
    }

    public String getProductType(int index) {
        return slot(index) == null ? null : slot(index).getProductType();
    }

    public String getHardware(int index) {
        return slot(index) == null ? "" : slot(index).getHardware();
    }

    public int getVersionInfo(int index) {
        return slot(index) == null ? -1 : slot(index).getVersionInfo();
    }

    public String getCategoryType(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        return dm == null ? "" : dm.getCategory();
    }

    /** The category a newly added tracker starts with. */
    public String getAddNewDeviceCategoryType(String address) {
        return getCategoryType(address);
    }

    public int getRingtone(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        return dm == null ? -1 : dm.getRingtone();
    }

    public int getRingToneMax(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        return dm == null ? 0 : dm.getRingToneMax();
    }

    public int getRingtoneVol(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        return dm == null ? 0 : dm.getRingToneVol();
    }

    /** "v3.12" for version 312, "" while unknown. */
    public String getFirmwareVersion(String address) {
        int version = getVersionInfo(getBleDeviceIndex(address));
        // %02d pads the remainder: 305 gives "v3.05", 1000 gives "v10.00".
        return version > 0 ? String.format(java.util.Locale.US, "v%d.%02d", version / 100, version % 100) : "";
    }

    /** Whether the tracker takes a separation alarm delay. */
    public boolean isAlarmDelay(String address) {
        return alarmDelayMacs.contains(address);
    }

    /** A Key runs the firmware of the app's bundled image, which finds the phone on a double press. */
    public boolean isDoubleKeyFirmware() {
        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            BleDeviceManager dm = slot(i);
            // String.valueOf turns a null name into the text "null".
            int latest = dm == null ? -1 : MyApplication.getDFUFileVersion(dm.getHardware(), dm.getProductType(),
                    dm.getVersionInfo(), String.valueOf(dm.getName()));
            // True for the first Key whose version is at least the bundled one; a bundled version
            // of 0 or less never counts.
            if (latest > 0 && Constant.ORBIT_KEY.equals(dm.getProductType()) && dm.getVersionInfo() >= latest) {
                return true;
            }
        }
        return false;
    }

    /** The last place of a tracker that is not connected, null when there is none. */
    public MarkerOptions getMarkerOptions(int index) {
        BleDeviceManager dm = slot(index);
        // Latitude and longitude both 0 count as no place.
        if (dm == null || dm.isConnected() || dm.getLastLocation() == null
                || dm.getLastLocation().getLatitude() == 0 && dm.getLastLocation().getLongitude() == 0) {
            return null;
        }
        LocationInfo place = dm.getLastLocation();
        return new MarkerOptions().position(new LatLng(place.getLatitude(), place.getLongitude()))
                .title(dm.getName()).snippet(place.getAddress());
    }

    public MarkerOptions getMarkerOptions(String address) {
        return getMarkerOptions(getBleDeviceIndex(address));
    }

    public Location getCurrLocation() {
        return currLocation;
    }

    /** A connected tracker on its lowest battery level (Constant.getBattaryLevel). */
    public boolean isLessBattery(int index) {
        return slot(index) != null && Constant.getBattaryLevel(slot(index)) == 0;
    }

    /** The first tracker with a low battery that the main screen has not shown yet, -1 for none. */
    public int getLessBatteryIndex() {
        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            if (isLessBattery(i) && !deviceManagers[i].isLessBatteryNotification()) {
                return i;
            }
        }
        return -1;
    }

    public void setLessBatteryNotification(int index) {
        if (slot(index) != null) {
            slot(index).setLessBatteryNotification(true);
        }
    }

    /** 0: a battery to replace; 1: a battery to recharge (Wallet, PowerBank, Lighter). */
    public int getBatteryType(int index) {
        String type = getProductType(index);
        return Constant.ORBIT_WALLET.equals(type) || Constant.ORBIT_POWERBANK.equals(type)
                || Constant.ORBIT_STDUPONT_LIGHTER.equals(type) ? 1 : 0;
    }

    public void cancelLessBatteryNotification() {
        notifier.cancelNotification(NOTIFY_BATTERY);
    }

    public void cancelFCMNotification(String address) {
        // An unknown MAC gives id 300 + -1 = 299, which no slot's notification has.
        notifier.cancelNotification(NOTIFY_FCM + getBleDeviceIndex(address));
    }

    /************** firmware update state (the update itself: NetMainActivity) ***/

    public boolean isCandfu(int index) {
        return slot(index) != null && slot(index).isCandfu();
    }

    public void setDeviceCandfu(int index, boolean candfu) {
        if (slot(index) != null) {
            slot(index).setCandfu(candfu);
        }
    }

    public String getDFUAddr(int index) {
        return slot(index) == null ? null : slot(index).getAddress();
    }

    /** The main screen updates a tracker's firmware: the tracker restarts into its update mode, and stays unconnected. */
    private void enterDfuMode(int index) {
        if (slot(index) != null && managers[index] != null) {
            // isDFUing is set first, so the disconnect that follows the restart does not connect
            // again.
            slot(index).setDFUing(true);
            managers[index].writeReadyDFU();
        }
    }

    /** Connects a tracker again after its firmware update. */
    public void dfuConnectAddr(int index) {
        if (slot(index) == null) {
            return;
        }
        slot(index).setDFUing(false);
        if (managers[index] != null) {
            // The old link is closed and replaced by a new connection.
            managers[index].closeBleGatt("dfu");
            managers[index] = null;
        }
        connect(index);
    }

    public void setDeviceDfuSuccess(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        if (dm != null) {
            dm.setDFUing(false);
            dm.setCandfu(false);
            // -1: the version is unknown until the tracker reports its new one, so checkFirmware
            // stays quiet meanwhile.
            dm.setVersionInfo(-1);
        }
    }

    public void setDeviceDfuFail(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        if (dm != null) {
            dm.setDFUing(false);
            dm.setCandfu(false);
        }
    }

    /************** push messages ***/

    /** A push for one tracker (aps: newID its server id or MAC, alert the text): its notification and the main screen's dialog. */
    private void fcmPush(Map<String, String> aps) {
        for (Device d : deviceList) {
            int index = getBleDeviceIndex(d.getNetmac());
            // newID may be the tracker's server id or its MAC; only trackers in a slot are
            // notified.
            if (index >= 0 && (d.get_id().equals(aps.get("newID")) || d.getNetmac().equals(aps.get("newID")))) {
                notifier.sendNotification(NOTIFY_FCM + index, deviceManagers[index].getName(), aps.get("alert"));
                Intent intent = new Intent(Constant.BROADCAST_FCM_INFO);
                intent.putExtra("fcm", aps.get("alert"));
                intent.putExtra("address", d.getNetmac());
                sendLocal(intent);
            }
        }
    }

    /**
     * A contact's Protect alert (the push's data: "protect" the e-mail of the user who sent it,
     * "message" its text): a notification, and the alert on the main screen now or when it binds.
     */
    private void protectNotification(String json) {
        Map<String, String> data = StringUtils.getFCMApsMap(json);
        // The channel id is the resource number as text.
        new NotificationUtils(this, "" + R.string.notification_protect_alert, getString(R.string.notification_protect_alert))
                .sendNotification(R.string.notification_protect_alert_notify, getString(R.string.app_name), data.get("message"));
        // With the main screen in front the alert goes out at once on EventBus; otherwise it waits
        // in protectAlarmInfo.
        if (NetMainActivity.isMainActivityForeground) {
            postResult(Constant.EVENT_PROTECT_ALARM, null, data.get("protect"), 0);
        } else {
            protectAlarmInfo = data.get("protect");
        }
    }

    /************** Protect state ***/

    public ProtectAlertBean getProtectAlertBean() {
        return protectAlertBean;
    }

    public void setProtectAlertBean(ProtectAlertBean protectAlertBean) {
        this.protectAlertBean = protectAlertBean;
    }

    public String getProtectAlarmInfo() {
        return protectAlarmInfo;
    }

    public void setProtectAlarmInfo(String protectAlarmInfo) {
        this.protectAlarmInfo = protectAlarmInfo;
    }

    public void setProtectAlertCancled(boolean cancelled) {
        protectAlertCancelled = cancelled;
    }

    /**
     * A Protect alert with its place and address (LocationGeocodeResult): the alarm state is asked
     * first, and AlarmCreateCallback sends the text for the contacts: the alert type, the user's
     * message for it (CustomMessageActivity), the place and the Protect's name.
     */
    void sendProtectAlert(String alertType, Location location, MapTagBean tag, int position, String address) {
        // A saved custom message set replaces all three texts; with none, the built-in ones are
        // used.
        ProtectAlertMessageBean custom = new ProtectAlertMessageDao(this).query();
        String message;
        if (Constant.EVENT_PROTECT_CHECK_IN_ALERT.equals(alertType)) {
            message = custom == null ? getString(R.string.protect_check_in_message) : custom.checkInMessage;
        } else if (Constant.EVENT_PROTECT_YELLOW_ALERT.equals(alertType)) {
            message = custom == null ? getString(R.string.protect_yellow_alert_message) : custom.yellowAlertMessage;
        } else {
            message = custom == null ? getString(R.string.protect_red_alert_message) : custom.redAlertMessage;
        }
        // Body: the tag's title as message type, the text, the place, the address and the
        // Protect's name by slot.
        String json = new Gson().toJson(params("messageType", tag.title, "message", message, "latitude", location.getLatitude(),
                "longitude", location.getLongitude(), "address", address, "protectDeviceName", getDeviceName(position)));
        Api.getNoonlightStatus(this, new AlarmCreateCallback(this, location, tag, alertType, position, json));
    }
}
