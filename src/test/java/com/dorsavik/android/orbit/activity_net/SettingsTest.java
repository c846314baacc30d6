/*
 * Drives a tracker's settings through the app's own screens under Robolectric and checks where
 * each setting lands: the GATT characteristics written to a fake tracker, the server's device
 * list, the record databases, shared preferences, stored safe zones and posted notifications.
 * setUp turns on Bluetooth and location, clears stored trackers and starts AppHost; each test then
 * calls mainWithTracker to sign up, add the tracker to the account and wait for the connection.
 * The open, next and back helpers keep a stack of activity controllers and request codes that
 * mirrors Android's back stack. A test must call next only after a click has started a screen, and
 * back only once the front screen is finishing. tearDown unwinds the stack and ends the service so
 * no screen outlives its test.
 */
package com.dorsavik.android.orbit.activity_net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.FakeTracker;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.database.BleConnectedRecordDBManager;
import com.dorsavik.android.orbit.database.BleSettingsRecordData;
import com.dorsavik.android.orbit.database.BleSettingsRecordDBManager;
import com.dorsavik.android.orbit.fragment.SettingsDialogFragment;
import com.dorsavik.android.orbit.model.SafeZoneLocationBean;
import com.dorsavik.android.orbit.model.SafeZoneLocationDao;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.service.TrackerTest;
import com.dorsavik.android.orbit.ui.EditTextDialog;
import com.dorsavik.android.orbit.ui.SelfDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfRingtoneDialog;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.SharedPrefsStrListUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * A tracker's settings (its sheet, separation alarm and safe zones, charge reminder, run in
 * background): each is set on the app's screens over a tracker that is on the account and
 * connected, and checked on the tracker, on the server, in storage and on reopening.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Address of the key-type trackers; the card and wallet addresses below differ from it only in
     * the last byte, so records stored for one type never match another.
     */
    private static final String MAC = "C0:11:22:33:44:55";
    private static final String CARD = "C0:11:22:33:44:66";
    private static final String WALLET = "C0:11:22:33:44:77";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The screens as Android stacks them, the front one first. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Runs in step with screens: open pushes onto both and back pops from both. A code below zero
     * means the screen was opened expecting no result, so back delivers none.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();

    @Before
    public void setUp() throws Exception {
        // Bluetooth and location are set up before AppHost.start, so they already hold when the
        // host starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // phoneAt later feeds fixes from GPS_PROVIDER, which is why that provider is enabled here
        // as well as location as a whole.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The database managers outlive a test's application: a new phone starts with them empty.
        TrackerTest.forgetTrackers();
        AppHost.start();
    }

    /** Ends the screens and the service, so that none of them hears the next test's events. */
    @After
    public void tearDown() throws Exception {
        // Only the front screen is still resumed, because open pauses and stops each screen it
        // covers; so only the front one needs pause and stop before every screen is destroyed.
        try {
            if (!screens.isEmpty()) {
                screens.peek().pause().stop();
            }
            while (!screens.isEmpty()) {
                screens.pop().destroy();
            }
        } finally {
            // In finally, so the service is ended even if destroying a screen throws.
            AppHost.endServiceAndStop();
        }
    }

    /**
     * Turns the millisecond count into a Duration for AppHost.pass; idle(0) asks for no time to
     * pass.
     */
    private static void idle(long millis) throws Exception {
        AppHost.pass(Duration.ofMillis(millis));
    }

    /** Opens a screen over the one in front, as Android does. */
    private Activity open(Intent intent, int requestCode) throws Exception {
        // The covered screen is paused and stopped before the new one is built, the order Android
        // uses when a screen is started on top.
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        // Needs an explicit intent, since the class comes from its component name; asSubclass
        // throws if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the new screen through creation to resumed and visible before it goes on
        // the stack.
        screens.push(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.push(requestCode);
        idle(100);
        return screens.peek().get();
    }

    /** Opens the screen that the one in front has just started. */
    private Activity next() throws Exception {
        // idle(0) first runs any start that a click posted to the looper; otherwise nothing would
        // be recorded yet and started would be null.
        idle(0);
        // A plain startActivity also appears here, because Activity.startActivity goes through
        // startActivityForResult with request code -1; back then sees -1 and delivers no result.
        ShadowActivity.IntentForResult started = shadowOf(screens.peek().get()).getNextStartedActivityForResult();
        // Drains the same start from the application's record of started intents, so a later read
        // of that record does not return this stale intent.
        shadowOf(app).getNextStartedActivity();
        return open(started.intent, started.requestCode);
    }

    /** The front screen has finished: the one below comes back, with the result it gets. */
    private Activity back() throws Exception {
        // Needs at least two screens: with only one, below is null and the restart below fails.
        ActivityController<? extends Activity> top = screens.pop();
        ActivityController<? extends Activity> below = screens.peek();
        // The front screen must have finished itself (through a save, back button or key); back
        // only mirrors what Android does next.
        assertTrue(top.get().isFinishing());
        top.pause();
        int requestCode = requestCodes.pop();
        if (requestCode >= 0) {
            ShadowActivity result = shadowOf(top.get());
            // The result goes back with the finished screen's own intent, its result code and
            // result intent, as onActivityResult would receive them.
            shadowOf(below.get()).receiveResult(top.get().getIntent(), result.getResultCode(), result.getResultIntent());
        }
        // The screen below restarts and resumes before the finished one is stopped and destroyed,
        // matching Android's order.
        below.restart().resume();
        top.stop().destroy();
        idle(100);
        return below.get();
    }

    private static String devicesOnServer() {
        try {
            // Checked exceptions from AppHost.server are rethrown unchecked, so a failed request
            // fails the calling test rather than needing a throws clause at each call site.
            return AppHost.server("GET", "/devices", AppHost.service.getEmailIDCookie(), null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A user whose account already holds the tracker (added on another phone) opens the main
     * screen; the service takes the tracker from the server and connects to it.
     */
    private Activity mainWithTracker(FakeTracker tracker, String type) throws Exception {
        BleProfileService svc = AppHost.service;
        // Signing up must finish first: the cookie it yields is needed by addDevice and by the
        // server reads in the tests.
        svc.Command1_PostEmailSignUp("ann@example.com", "secret1", "Ann", "Lee", false, true);
        assertTrue(AppHost.await(() -> svc.getEmailIDCookie() != null));
        // The type in the form body decides which kind of tracker the app shows; its name "Keys"
        // is what the sheet shows first.
        AppHost.server("POST", "/addDevice", AppHost.service.getEmailIDCookie(), "mac=" + tracker.address + "&name=Keys&type=" + type + "&category=Key");
        // Opened with -1 as the bottom screen, so returning to it from later screens never
        // delivers a result to it.
        Activity main = open(new Intent(app, NetMainActivity.class), -1);
        assertTrue(AppHost.await(() -> svc.isConnected(tracker.address)));
        // Five seconds of passed time let the work that follows the connection finish before a
        // test starts clicking.
        idle(5000);
        return main;
    }

    /** Taps the tracker's gear on the main screen: its settings sheet. */
    private static Dialog openSheet(Activity main) throws Exception {
        main.findViewById(R.id.map_listsettingsviews).performClick();
        idle(200);
        // Throws if no fragment was shown under the sheet's tag; the dialog is the one the sheet
        // helpers then search by id.
        return sheet(main).getDialog();
    }

    private static DialogFragment sheet(Activity main) {
        // Same tag that the volume test passes to show; returns null once the sheet has been
        // dismissed, which the removal test relies on.
        return (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("fragment_bottom_dialog");
    }

    private static Dialog latest(Class<? extends Dialog> cls) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog back, so when several of a class were shown the
        // latest wins; returns null if none match.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (cls.isInstance(shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // Works for any TextView subclass, such as the EditText or button views on the sheet.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The tracker's characteristic as the app last wrote it. */
    private static byte[] onTracker(FakeTracker tracker, UUID service, UUID characteristic) {
        // Reads the value held by the characteristic of the link opened last; throws if that
        // service or characteristic is absent.
        return gatt(tracker).getService(service).getCharacteristic(characteristic).getValue();
    }

    private static BluetoothGatt gatt(FakeTracker tracker) {
        List<BluetoothGatt> gatts = shadowOf(tracker.device).getBluetoothGatts();
        // The last GATT in the list is the link opened most recently, such as the one after the
        // tracker comes back in range.
        return gatts.get(gatts.size() - 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // The ringtone reaches the tracker, a new name and category the server and the database; all show on reopening.
    @Test
    public void settingsSheetSetsRingtoneNameAndCategory() throws Exception {
        // A key-type tracker, on the account as "Key", whose characteristics the tests read back.
        FakeTracker tracker = FakeTracker.nordicKey(MAC);
        Activity main = mainWithTracker(tracker, "Key");
        Dialog sheet = openSheet(main);
        assertEquals("Keys", text(sheet, R.id.frameLayout_edit));

        sheet.findViewById(R.id.frameLayout_ringtone_layout).performClick();
        Dialog ringtones = latest(SelfRingtoneDialog.class);
        // Only three ringtones are offered for this tracker: the fourth row is hidden.
        assertEquals(View.GONE, ringtones.findViewById(R.id.ringtone4_layout).getVisibility());
        ringtones.findViewById(R.id.ringtone3_layout).performClick();
        idle(1000);
        // The first byte is masked with 0xff so it compares as 0 to 255: 130 is stored as the
        // signed byte -126, and without the mask the comparison would fail.
        assertEquals(130, onTracker(tracker, Constant.PRODUCT_TYPE_SERVICE_UUID, Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID)[0] & 0xff);
        assertEquals(main.getString(R.string.ringtone_3), text(sheet, R.id.frameLayout_ringtone_button));

        sheet.findViewById(R.id.frameLayout_edit).performClick();
        // The rename screen is opened for a result; back delivers it to the main screen, and the
        // sheet updates in place.
        Activity rename = next();
        ((EditText) rename.findViewById(R.id.rename_edit)).setText("Car keys");
        rename.findViewById(R.id.rename_button).performClick();
        main = back();
        assertEquals("Car keys", text(sheet, R.id.frameLayout_edit));
        // The server is polled until the new name appears in its JSON, since the update reaches it
        // asynchronously.
        assertTrue(AppHost.await(() -> devicesOnServer().contains("\"name\":\"Car keys\"")));
        // get(0) holds because the account has this one tracker.
        assertEquals("Car keys", BleConnectedRecordDBManager.getInstance().getRecordList().get(0).getName());

        assertEquals("Key", text(sheet, R.id.frameLayout_categoryselect_select));
        sheet.findViewById(R.id.frameLayout_categoryselect_layout).performClick();
        Activity categories = next();
        ListView list = categories.findViewById(R.id.alexa_category_list);
        // populateItems lays out the list's rows so that getChildAt returns a view; index 7 is the
        // eighth category row, which the assertions expect to be Bag.
        shadowOf(list).populateItems();
        list.getChildAt(7).findViewById(R.id.category_item).performClick();
        main = back();
        assertEquals("Bag", text(sheet, R.id.frameLayout_categoryselect_select));
        assertTrue(AppHost.await(() -> devicesOnServer().contains("\"category\":\"Bag\"")));
        assertEquals("Bag", BleConnectedRecordDBManager.getInstance().getRecordList().get(0).getCategory());

        // Closing and reopening the sheet reads every value back from storage instead of showing
        // what the open sheet held.
        sheet.findViewById(R.id.frameLayout_cancel_title).performClick();
        idle(100);
        Dialog again = openSheet(main);
        assertEquals("Car keys", text(again, R.id.frameLayout_edit));
        assertEquals(main.getString(R.string.ringtone_3), text(again, R.id.frameLayout_ringtone_button));
        assertEquals("Bag", text(again, R.id.frameLayout_categoryselect_select));
    }

    // The distance choice is the tracker's ringing volume; it is written to the tracker and the database.
    @Test
    public void distanceChoiceSetsTheRingingVolume() throws Exception {
        // A card-type tracker; the card, unlike the key, shows the volume choice on its sheet.
        FakeTracker tracker = FakeTracker.dialog(CARD, "Orbit Card");
        Activity main = mainWithTracker(tracker, "Card");
        // The sheet as the gear opens it for a tracker that reported its volume (2, middle); the
        // stand-in tracker does not answer the settings read that reports it.
        Bundle args = new Bundle();
        args.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS", CARD);
        args.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_NAME", "Keys");
        // The sheet is built from these arguments exactly as the gear would build it, with a
        // maximum of 5 and a current volume of 2.
        args.putInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE_MAX", 5);
        args.putInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE_VOL", 2);
        args.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_TYPE", "Card");
        args.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_FIRMWARE", "");
        SettingsDialogFragment fragment = new SettingsDialogFragment();
        fragment.setArguments(args);
        fragment.show(((FragmentActivity) main).getSupportFragmentManager(), "fragment_bottom_dialog");
        idle(100);
        fragment.getDialog().findViewById(R.id.radioFar).performClick();
        idle(1000);
        // The app's last write to the tracker must match these exact bytes, compared as lowercase
        // hex.
        assertEquals("55aa01400603b6", hex(shadowOf(gatt(tracker)).getLatestWrittenBytes()));
        // Choosing far stores volume 3, where the arguments had given 2.
        assertEquals(3, BleConnectedRecordDBManager.getInstance().getRecordList().get(0).getRingToneVol());

        fragment.getDialog().findViewById(R.id.frameLayout_cancel_title).performClick();
        idle(100);
        Dialog sheet = openSheet(main);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.frameLayout_ringtone_vol_layout).getVisibility());
        // The reopened sheet shows far checked, read back from the stored volume 3 rather than
        // from arguments.
        assertTrue(((RadioButton) sheet.findViewById(R.id.radioFar)).isChecked());
    }

    private static String hex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits: Formatter maps a negative Byte to its
        // unsigned value, so -74 gives "b6"; an empty array gives "".
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    // Removing needs a network; then the tracker leaves the server, the database and the link.
    @Test
    public void removingTheTrackerTakesItOffServerStorageAndLink() throws Exception {
        FakeTracker tracker = FakeTracker.nordicKey(MAC);
        Activity main = mainWithTracker(tracker, "Key");
        Dialog sheet = openSheet(main);
        // The connected NetworkInfo is kept so it can be restored; setting the active network to
        // null makes the phone look offline.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo connected = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        sheet.findViewById(R.id.frameLayout_removeorbit_button).performClick();
        assertEquals(main.getString(R.string.network_not_connected),
                ((TextView) latest(SelfNoTitleSingleButtonDialog.class).findViewById(R.id.message)).getText().toString());
        idle(1000);
        // Refused while offline: the tracker stays at index 0 in the service's list.
        assertEquals(0, AppHost.service.getBleDeviceIndex(MAC));

        network.setActiveNetworkInfo(connected);
        sheet.findViewById(R.id.frameLayout_removeorbit_button).performClick();
        // Confirming in the two-button dialog is what removes the tracker.
        latest(SelfDoubleButtonDialog.class).findViewById(R.id.yes).performClick();
        idle(100);
        assertNull(sheet(main));
        // The account's device list becomes exactly an empty JSON array once the server has
        // applied the removal.
        assertTrue(AppHost.await(() -> devicesOnServer().equals("[]")));
        assertTrue(BleConnectedRecordDBManager.getInstance().getRecordList().isEmpty());
        // -1 means the service no longer lists the tracker at all.
        assertEquals(-1, AppHost.service.getBleDeviceIndex(MAC));
        assertTrue(shadowOf(gatt(tracker)).isClosed());
    }

    private void phoneAt(double latitude, double longitude) throws Exception {
        // A GPS fix with 5 m accuracy stamped now, delivered through the shadow to the app's
        // location listeners; one second then passes so they can act on it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle(1000);
    }

    // The separation alarm, its delay and a geo safe zone set on their screens reach the
    // tracker and storage, and show again on the sheet and the reopened screen.
    @Test
    public void separationAlarmDelayAndGeoSafeZone() throws Exception {
        FakeTracker tracker = FakeTracker.nordicKey(MAC);
        Activity main = mainWithTracker(tracker, "Key");
        Dialog sheet = openSheet(main);
        // The separation alarm starts off for a newly added tracker.
        assertEquals(main.getString(R.string.gs_new_separation_off), text(sheet, R.id.separationAlarm_status));
        sheet.findViewById(R.id.frameLayout_separation_layout).performClick();
        Activity zones = next();
        assertEquals(View.VISIBLE, zones.findViewById(R.id.settings_AlarmDelay_Layout).getVisibility());
        zones.findViewById(R.id.settings_separationAlarm_switcher).performClick();
        ((SeekBar) zones.findViewById(R.id.seekbar)).setProgress(3);
        idle(1000);
        assertEquals(8, onTracker(tracker, Constant.ALARMDELAY_SERVICE_UUID, Constant.ALARMDELAY_CHARACTERISTIC_UUID)[0]);
        BleSettingsRecordData stored = BleSettingsRecordDBManager.getInstance().readSettingsData(MAC);
        assertTrue(stored.getRtrivrNotification());
        assertEquals(3, stored.getAntilostLevel());
        // A tracker with no stored row gets the defaults, not this one's settings.
        assertEquals(6, BleSettingsRecordDBManager.getInstance().readSettingsData("C0:11:22:33:44:0C").getAntilostLevel());

        zones.findViewById(R.id.settings_SafeZoo_switcher).performClick();
        zones.findViewById(R.id.gs_addgeo_button).performClick();
        Activity map = next();
        // The phone's position is set while the map is open, so the zone is centred on it; its
        // latitude is checked after saving.
        phoneAt(40.7, -74.0);
        idle(1000);
        ((SeekBar) map.findViewById(R.id.mySeekBar)).setProgress(150);
        // The bar's progress is not the radius itself: progress 150 shows as 200m, and 200 is what
        // the saved zone holds.
        assertEquals("200m", ((TextView) map.findViewById(R.id.tv_meters)).getText().toString());
        map.findViewById(R.id.tv_save).performClick();
        // Saving asks for a name in a text dialog; confirming it stores the zone and finishes the
        // map screen.
        Dialog name = latest(EditTextDialog.class);
        ((EditText) name.findViewById(R.id.edit_text)).setText("Home");
        name.findViewById(R.id.yes).performClick();
        zones = back();
        List<SafeZoneLocationBean> saved = new SafeZoneLocationDao(app).queryForAll(MAC);
        assertEquals(1, saved.size());
        assertEquals("Home", saved.get(0).placeName);
        assertEquals(200, saved.get(0).radius);
        assertEquals(40.7, saved.get(0).lat, 1e-6);
        // AppHost.texts gathers the texts shown in the list, so the new zone's name must appear
        // among its rows.
        assertTrue(AppHost.texts(zones.findViewById(R.id.net_wifilistview)).contains("Home"));
        assertTrue(BleSettingsRecordDBManager.getInstance().readSettingsData(MAC).isAntilostZoonEnable());

        // The back button finishes the zones screen, which back() then pops to return to the main
        // screen.
        zones.findViewById(R.id.settingsSeparation_back).performClick();
        main = back();
        assertEquals(main.getString(R.string.gs_new_separation_on), text(sheet, R.id.separationAlarm_status));
        sheet.findViewById(R.id.frameLayout_separation_layout).performClick();
        zones = next();
        assertTrue(((ToggleButton) zones.findViewById(R.id.settings_separationAlarm_switcher)).isChecked());
        assertTrue(((ToggleButton) zones.findViewById(R.id.settings_SafeZoo_switcher)).isChecked());
        assertEquals(3, ((SeekBar) zones.findViewById(R.id.seekbar)).getProgress());
        ListView list = zones.findViewById(R.id.net_wifilistview);
        shadowOf(list).populateItems();
        // Tapping a zone's name opens its map to edit it rather than removing it.
        list.getChildAt(0).findViewById(R.id.settings_remove_wifi).performClick();
        map = next();
        // The edited zone opens with its stored radius and, below, its stored name.
        assertEquals("200m", ((TextView) map.findViewById(R.id.tv_meters)).getText().toString());
        map.findViewById(R.id.tv_save).performClick();
        name = latest(EditTextDialog.class);
        assertEquals("Home", ((EditText) name.findViewById(R.id.edit_text)).getText().toString());
        ((EditText) name.findViewById(R.id.edit_text)).setText("Flat");
        name.findViewById(R.id.yes).performClick();
        zones = back();
        saved = new SafeZoneLocationDao(app).queryForAll(MAC);
        // Still one zone: editing replaces the stored zone instead of adding a second one.
        assertEquals(1, saved.size());
        assertEquals("Flat", saved.get(0).placeName);
        assertTrue(AppHost.texts(zones.findViewById(R.id.net_wifilistview)).contains("Flat"));
    }

    // Inside a safe zone a lost tracker raises no alarm; once the zone is deleted it does.
    @Test
    public void safeZoneHoldsBackTheSeparationAlarmUntilDeleted() throws Exception {
        // Settings are written before the service or any screen starts, so they are in place when
        // the tracker is added; a delay of 0 means no waiting before the alarm.
        app.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit()
                .putBoolean(MAC + "SeparationAlarm", true).putBoolean(MAC + "SafeZoneState", true)
                .putInt(MAC + "SeparationAlarmDelay", 0).commit();
        SafeZoneLocationBean home = new SafeZoneLocationBean();
        home.mac = MAC;
        home.placeName = "Home";
        home.lat = 40.7;
        home.lon = -74.0;
        // A 100 m zone centred where phoneAt puts the phone, so the phone is inside it.
        home.radius = 100;
        new SafeZoneLocationDao(app).add(home);
        FakeTracker tracker = FakeTracker.nordicKey(MAC);
        Activity main = mainWithTracker(tracker, "Key");
        // The main screen hands the service its trackers' zones when it binds it, e.g. on coming back.
        Dialog sheet = openSheet(main);
        sheet.findViewById(R.id.frameLayout_separation_layout).performClick();
        Activity zones = next();
        zones.findViewById(R.id.settingsSeparation_back).performClick();
        back();

        // The phone is inside the zone both before and after the tracker is lost; ten seconds then
        // pass for any alarm to fire, and none does.
        phoneAt(40.7, -74.0);
        tracker.goOutOfRange();
        idle(100);
        phoneAt(40.7, -74.0);
        idle(10000);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        sheet.findViewById(R.id.frameLayout_separation_layout).performClick();
        zones = next();
        ListView list = zones.findViewById(R.id.net_wifilistview);
        shadowOf(list).populateItems();
        // The delete button removes the zone from storage at once, without a confirmation dialog.
        list.getChildAt(0).findViewById(R.id.gs_removewifi_button).performClick();
        assertTrue(new SafeZoneLocationDao(app).queryForAll(MAC).isEmpty());
        zones.findViewById(R.id.settingsSeparation_back).performClick();
        back();

        tracker.comeBackInRange();
        // The tracker must connect again before it can be lost again, so the same loss can be
        // replayed without the zone.
        assertTrue(AppHost.await(() -> AppHost.service.isConnected(MAC)));
        idle(5000);
        tracker.goOutOfRange();
        idle(100);
        phoneAt(40.7, -74.0);
        idle(10000);
        // With the zone gone, the same loss at the same place posts exactly one notification.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    /** The phone is on this Wi-Fi network; returns the SSID as Android reports it. */
    private String wifi(String name) {
        // Wi-Fi is turned on and joined to a network with this SSID; the helper returns what
        // getSSID reports, since that is what the screens show and store, not the bare name.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf(wifi).setConnectionInfo(info);
        return wifi.getConnectionInfo().getSSID();
    }

    // The charge reminder and its Wi-Fi zone are stored, show again on the sheet and the reopened
    // screen, and the network can be taken off again.
    @Test
    public void chargeReminderAndItsWifiZoneAreKept() throws Exception {
        // The phone is on HomeNet before any screen opens, so the charge screen offers it.
        String home = wifi("HomeNet");
        FakeTracker tracker = FakeTracker.dialog(WALLET, "Orbit Wallet");
        Activity main = mainWithTracker(tracker, "Wallet");
        Dialog sheet = openSheet(main);
        assertEquals(main.getString(R.string.gs_new_separation_off), text(sheet, R.id.chargereminder_status));
        sheet.findViewById(R.id.frameLayout_chargereminder_layout).performClick();
        Activity charge = next();
        charge.findViewById(R.id.settings_separationAlarm_switcher).performClick();
        charge.findViewById(R.id.settings_SafeZoo_switcher).performClick();
        // The network the phone is on is offered for adding.
        assertEquals(home, ((TextView) charge.findViewById(R.id.settings_add_wifi)).getText().toString());
        charge.findViewById(R.id.gs_addwifi_button).performClick();
        idle(100);
        // Once added, the network is no longer offered: the add button is hidden.
        assertEquals(View.INVISIBLE, charge.findViewById(R.id.gs_addwifi_button).getVisibility());
        // The zone is stored as a string list under the wallet's address plus "ChargeZoneWifi".
        assertEquals(List.of(home), SharedPrefsStrListUtil.getStrListValue(app, WALLET + "ChargeZoneWifi"));

        charge.findViewById(R.id.settingsSeparation_back).performClick();
        main = back();
        assertEquals(main.getString(R.string.gs_new_separation_on), text(sheet, R.id.chargereminder_status));
        sheet.findViewById(R.id.frameLayout_chargereminder_layout).performClick();
        charge = next();
        assertTrue(((ToggleButton) charge.findViewById(R.id.settings_separationAlarm_switcher)).isChecked());
        assertTrue(((ToggleButton) charge.findViewById(R.id.settings_SafeZoo_switcher)).isChecked());
        ListView list = charge.findViewById(R.id.net_wifilistview);
        shadowOf(list).populateItems();
        assertEquals(home, ((TextView) list.getChildAt(0).findViewById(R.id.settings_remove_wifi)).getText().toString());
        // Removing the network empties the stored list and shows the add button again.
        list.getChildAt(0).findViewById(R.id.gs_removewifi_button).performClick();
        idle(100);
        assertTrue(SharedPrefsStrListUtil.getStrListValue(app, WALLET + "ChargeZoneWifi").isEmpty());
        assertEquals(View.VISIBLE, charge.findViewById(R.id.gs_addwifi_button).getVisibility());

        // Wi-Fi on but joined to no network: no network is offered to add.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        // The screen is reopened so it reads the empty connection info set just above.
        charge.findViewById(R.id.settingsSeparation_back).performClick();
        back();
        sheet.findViewById(R.id.frameLayout_chargereminder_layout).performClick();
        charge = next();
        // No SSID means an empty offer and a hidden add button.
        assertEquals("", ((TextView) charge.findViewById(R.id.settings_add_wifi)).getText().toString());
        assertEquals(View.INVISIBLE, charge.findViewById(R.id.gs_addwifi_button).getVisibility());
    }

    // With a charge zone on, a low battery is told only while the phone is on one of its networks.
    @Test
    public void lowBatteryIsToldOnlyOnAChargeZoneWifi() throws Exception {
        String home = wifi("HomeNet");
        // Reminder and charge zone are on before the service starts, with HomeNet as the zone's
        // one network.
        app.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit()
                .putBoolean(WALLET + "ChargeReminder", true).putBoolean(WALLET + "ChargeZoneState", true).commit();
        SharedPrefsStrListUtil.putStrListValue(app, WALLET + "ChargeZoneWifi", List.of(home));
        // The phone is on another network when the tracker connects.
        wifi("Office");
        FakeTracker tracker = FakeTracker.dialog(WALLET, "Orbit Wallet");
        mainWithTracker(tracker, "Wallet");
        // A battery of 0 while off the zone's network posts nothing.
        tracker.setBattery(0);
        idle(1000);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        wifi("HomeNet");
        // The same battery is reported again after moving to HomeNet; this time one notification
        // is posted.
        tracker.setBattery(0);
        idle(1000);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    // The left menu's run-in-background screen puts the service in the foreground and takes it out again.
    @Test
    public void runInBackgroundKeepsTheServiceInTheForeground() throws Exception {
        FakeTracker tracker = FakeTracker.nordicKey(MAC);
        Activity main = mainWithTracker(tracker, "Key");
        // The state label is kept: after returning, the same view must show the new state.
        TextView state = main.findViewById(R.id.runbackground_state);
        assertEquals(main.getString(R.string.runbackground_off), state.getText().toString());
        main.findViewById(R.id.runbackground_layout).performClick();
        Activity screen = next();
        // Turning the switch on sets the stored flag at once and starts the service in the
        // foreground with a notification.
        screen.findViewById(R.id.runbackground_switcher).performClick();
        assertTrue(DateUtil.readRunBackgroundFlag(app));
        assertNotNull(shadowOf(AppHost.service).getLastForegroundNotification());
        assertFalse(shadowOf(AppHost.service).isForegroundStopped());
        // Both halves of the back key are sent, so the screen finishes the way a real back press
        // ends it; back() then returns to main.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        main = back();
        assertEquals(main.getString(R.string.runbackground_on), state.getText().toString());

        main.findViewById(R.id.runbackground_layout).performClick();
        screen = next();
        assertTrue(((ToggleButton) screen.findViewById(R.id.runbackground_switcher)).isChecked());
        // Turning it off clears the flag, stops the foreground service and shows a dialog
        // explaining the change.
        screen.findViewById(R.id.runbackground_switcher).performClick();
        assertFalse(DateUtil.readRunBackgroundFlag(app));
        assertTrue(shadowOf(AppHost.service).isForegroundStopped());
        assertEquals(main.getString(R.string.runbackground_switch_off_descript),
                ((TextView) latest(SelfNoTitleSingleButtonDialog.class).findViewById(R.id.message)).getText().toString());
    }
}
