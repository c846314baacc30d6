/*
 * Robolectric tests of BleProfileService's tracker handling. setUp empties the static record
 * databases before AppHost.start, so the new service loads no earlier tracker, then signs up an
 * account through the service and waits for its session cookie. Each test adds a FakeTracker the
 * way the add screen does: a local scan broadcast, an advertisement, then a wait for the
 * connection. It then drives the tag through button presses, range changes, battery or firmware,
 * and checks notifications, the torch, dialogs, the lost-record database and the server's /devices
 * reply. await and pass move the app's clock in 100 ms steps, and serverOnce polls the server
 * until its reply holds the expected fragments.
 */
package com.dorsavik.android.orbit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.os.Looper;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.FakeTracker;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.JSONUtils;
import com.dorsavik.android.orbit.Xutils.entity.Device;
import com.dorsavik.android.orbit.activity_net.NetMainActivity;
import com.dorsavik.android.orbit.activity_net.NetMarkOrbitActivity;
import com.dorsavik.android.orbit.activity_net.NetUpdateDoubleKeyActivity;
import com.dorsavik.android.orbit.database.BleConnectedRecordDBManager;
import com.dorsavik.android.orbit.database.BleSettingsRecordDBManager;
import com.dorsavik.android.orbit.database.LostRecordDBManager;
import com.dorsavik.android.orbit.database.LostRecordData;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.domain.RtrivrClass;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.google.android.gms.maps.model.MarkerOptions;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * Used both for the sign-up and as the prefix of this user's preference keys, such as EMAIL +
     * "vibrator".
     */
    private static final String EMAIL = "ann@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from AppHost in setUp; the restart test replaces it, and AppHost.service along with
     * it.
     */
    private BleProfileService service;

    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Must run before AppHost.start, since a service created first could load trackers left by
        // another test.
        forgetTrackers();
        AppHost.start();
        service = AppHost.service;
        service.Command1_PostEmailSignUp(EMAIL, "secret1", "Ann", "Lee", true, true);
        // devicesOnce reads this cookie, so a test only begins once the sign-up reply has come
        // back.
        assertTrue(AppHost.await(() -> service.getEmailIDCookie() != null));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.endServiceAndStop();
    }

    /** The database managers outlive a test (static): no tracker of another test is kept. */
    public static void forgetTrackers() {
        // Each manager is opened before its records are deleted and closed afterwards.
        BleConnectedRecordDBManager.getInstance().openDatabase();
        BleConnectedRecordDBManager.getInstance().deleteAllRecord();
        BleConnectedRecordDBManager.getInstance().closeDatabase();
        BleSettingsRecordDBManager.getInstance().openDatabase();
        BleSettingsRecordDBManager.getInstance().deleteAllRecord();
        BleSettingsRecordDBManager.getInstance().closeDatabase();
        LostRecordDBManager.getInstance().openDatabase();
        LostRecordDBManager.getInstance().deleteAllRecord();
        LostRecordDBManager.getInstance().closeDatabase();
    }

    /** Lets time pass for the stack's callbacks (main looper) while the server's replies come in, until done holds. */
    public static boolean await(Duration most, BooleanSupplier done) throws Exception {
        // t counts app time, not real time: a 10 s limit gives at most 100 steps of 100 ms on the
        // app's clock, each with 10 ms of real sleep for other threads.
        for (long t = 0; t < most.toMillis() && !done.getAsBoolean(); t += 100) {
            AppHost.pass(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    public static void pass(Duration time) throws Exception {
        // The condition never holds, so the whole time always passes.
        await(time, () -> false);
    }

    /** The server's answer to GET path once it holds every part (the app's requests come in meanwhile), else the last one. */
    public static String serverOnce(String path, String cookie, String... parts) throws Exception {
        String reply = AppHost.server("GET", path, cookie, null);
        // At most 50 retries, each letting 100 ms pass, which is about 5 s of app time. On timeout
        // the last reply comes back unchecked, and callers pass it as the assertion message.
        for (int i = 0; i < 50 && !Arrays.stream(parts).allMatch(reply::contains); i++) {
            pass(Duration.ofMillis(100));
            reply = AppHost.server("GET", path, cookie, null);
        }
        return reply;
    }

    private String devicesOnce(String... parts) throws Exception {
        return serverOnce("/devices", service.getEmailIDCookie(), parts);
    }

    /** The tracker is added as the add screen does it, and set up (its subscriptions done). */
    private void add(FakeTracker tag, String type) throws Exception {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Constant.BROADCAST_ADDNEWDEVICE_STARTSCAN).putExtra(Constant.EXTRA_PRODUTTYPE, type));
        // Idling delivers the scan start, with its product type, to the service before the tag
        // advertises.
        shadowOf(Looper.getMainLooper()).idle();
        tag.advertise();
        // Allows up to 10 s for the connection, then 5 s more so the subscriptions are done before
        // the test acts.
        assertTrue(await(Duration.ofSeconds(10), () -> service.isConnected(tag.address)));
        pass(Duration.ofSeconds(5));
    }

    /** Where the phone is, as the main screen tells the service on each location update. */
    private static Location phoneAt(double latitude, double longitude) {
        // A fix from the "gps" provider; the service hears of it on the default EventBus, and the
        // Location is handed back to the caller.
        Location here = new Location("gps");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        MessageEvent event = new MessageEvent();
        event.setRequest(Constant.EVENTBUS_REQUEST_SET_LOCATION);
        event.setData(here);
        EventBus.getDefault().post(event);
        return here;
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a notification without text into "null" instead of failing.
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void trackerButtonFindsThePhoneAsTheMenuSaysUntilPressedAgain() throws Exception {
        CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // The camera manager's shadow gets camera "0", whose torch mode torchStays reads.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The vibration preference is keyed by the user's email; with it off, the press must not
        // vibrate.
        app.getSharedPreferences("szeureka_bleinstall", 0).edit().putBoolean(EMAIL + "vibrator", false).commit();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        FakeTracker tag = FakeTracker.nordicKey("C0:11:22:33:44:01");
        add(tag, "Key");

        tag.pressButton();
        pass(Duration.ofMillis(200));
        assertTrue(notifications().contains("ORBIT is looking for your phone"));
        // With 0 ms the check passes as soon as the torch is on.
        assertTrue(torchStays(camera, true, 0));
        assertFalse(shadowOf(vibrator).isVibrating());

        // A second press ends the search: its notification goes away and the find logo state
        // returns to 0.
        tag.pressButton();
        pass(Duration.ofMillis(200));
        assertTrue(notifications().isEmpty());
        assertEquals(0, service.getFindLogoState(service.getBleDeviceIndex(tag.address)));

        // Found again at once with the flashlight off: the first alarm's blinking ends with it.
        app.getSharedPreferences("szeureka_bleinstall", 0).edit().putBoolean(EMAIL + "flashlight", false).commit();
        tag.pressButton();
        pass(Duration.ofMillis(200));
        assertTrue(notifications().contains("ORBIT is looking for your phone"));
        assertTrue(torchStays(camera, false, 600));  // longer than a blink's darkest pause (250 ms)
    }

    /** Waits (up to 20 s, for a blink thread) until the torch has been on, or off, for the given time. */
    private static boolean torchStays(CameraManager camera, boolean on, long millis) throws Exception {
        long since = System.nanoTime();
        // The deadline is 20 s of real time, with a check every 5 ms.
        for (long end = since + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            // Any reading away from the wanted state restarts the count, so only an unbroken
            // stretch counts; 600 ms needs 600,000,000 ns held in one state.
            if (shadowOf(camera).getTorchMode("0") != on) {
                since = System.nanoTime();
            } else if (System.nanoTime() - since >= millis * 1_000_000L) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void trackerOutOfRangeIsNotifiedAndKeepsItsLastPlace() throws Exception {
        FakeTracker tag = FakeTracker.nordicKey("C0:11:22:33:44:02");
        add(tag, "Key");
        // The separation alarm is switched on for this tag, keyed by its address plus
        // Constant.SeparationAlarm.
        app.getSharedPreferences("szeureka_bleinstall", 0).edit().putBoolean(tag.address + Constant.SeparationAlarm, true).commit();
        // The phone's place is set before the tag leaves, so both the lost record and the marker
        // take it.
        phoneAt(48.85, 2.35);

        tag.goOutOfRange();
        pass(Duration.ofSeconds(1));
        assertFalse(service.isConnected(tag.address));
        // The first lost record of this tag holds the phone's place at the time of loss.
        LostRecordData lost = LostRecordDBManager.getInstance().findAll(tag.address).get(0);
        assertEquals(48.85, lost.getLatitude(), 1e-9);
        assertEquals(2.35, lost.getLongitude(), 1e-9);
        MarkerOptions marker = service.getMarkerOptions(tag.address);
        assertEquals(48.85, marker.getPosition().latitude, 1e-9);
        // No alarm right after the loss; it comes only once the delay has passed, below.
        assertFalse(notifications().contains("ORBIT was left behind"));
        // The server must show the tag as disconnected, with the phone's latitude as its last
        // place.
        String devices = devicesOnce("\"isConnected\":false", "\"latitude\":48.85");
        assertTrue(devices, devices.contains("\"isConnected\":false") && devices.contains("\"latitude\":48.85"));

        AppHost.pass(Duration.ofSeconds(15));  // the alarm delay (10 s) and 5 s
        assertTrue(notifications().contains("ORBIT was left behind"));
    }

    @Test
    public void trackerMarkedLostIsFoundWhenBackAndCanBeClaimed() throws Exception {
        FakeTracker tag = FakeTracker.nordicKey("C0:11:22:33:44:03");
        add(tag, "Key");
        phoneAt(48.85, 2.35);
        tag.goOutOfRange();
        pass(Duration.ofSeconds(1));

        // The mark screen receives the tag's BleConnStateData under "devAddress".
        Intent mark = new Intent(app, NetMarkOrbitActivity.class).putExtra("devAddress", service.getDeviceManager(tag.address));
        Activity screen = AppHost.launch(mark);
        // Confirming marks the tag lost, and the screen finishes.
        screen.findViewById(R.id.btn_net_confirm).performClick();
        pass(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        // The server writes a place with longitude first, so lostLocation must begin with the
        // phone's longitude, 2.35.
        String devices = devicesOnce("\"status\":\"lost\"", "\"lostLocation\":{\"longitude\":2.35");
        assertTrue(devices, devices.contains("\"status\":\"lost\"") && devices.contains("\"lostLocation\":{\"longitude\":2.35"));

        tag.comeBackInRange();
        assertTrue(await(Duration.ofSeconds(3), () -> service.isConnected(tag.address)));
        // Reconnecting turns the lost mark into MARK_FOUND, and the server's status follows to
        // found.
        assertEquals(Constant.MARK_FOUND, service.getDeviceManager(tag.address).getMarkstate());
        assertTrue(devicesOnce("\"status\":\"found\"").contains("\"status\":\"found\""));

        // The main screen's mark bar opens the mark screen for the found tracker, to claim it.
        phoneAt(40.0, -3.0);
        AppHost.launch(new Intent(app, NetMainActivity.class)).findViewById(R.id.map_netbutton_layout).performClick();
        Activity claim = AppHost.follow();
        assertEquals(NetMarkOrbitActivity.class, claim.getClass());
        // Cancel on the mark screen claims the tag: status becomes normal, with the phone's new
        // place as claimLocation.
        claim.findViewById(R.id.btn_net_cancel).performClick();
        pass(Duration.ofSeconds(1));
        devices = devicesOnce("\"status\":\"normal\"", "\"claimLocation\":{\"longitude\":-3.0");
        assertTrue(devices, devices.contains("\"status\":\"normal\"") && devices.contains("\"claimLocation\":{\"longitude\":-3.0"));
    }

    @Test
    public void lowBatteryIsWarnedOnTheMainScreenAndInANotification() throws Exception {
        FakeTracker tag = FakeTracker.nordicKey("C0:11:22:33:44:04");
        add(tag, "Key");
        // The main screen is open before the battery drops, so the warning dialog can show on it.
        AppHost.launch(new Intent(app, NetMainActivity.class));
        pass(Duration.ofSeconds(1));

        tag.setBattery(5);
        pass(Duration.ofMillis(200));
        assertTrue(notifications().contains("The battery of ORBIT is low. Please replace it."));
        // The latest dialog shown must be the battery warning.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("The battery of ORBIT is low. Please replace it."));

        // Confirming the dialog closes it and clears the notification as well.
        dialog.findViewById(R.id.yes).performClick();
        pass(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void keyOnDoubleKeyFirmwareShowsTheNoticeOnceAndTellsTheServer() throws Exception {
        FakeTracker key = FakeTracker.dialog("C0:11:22:33:44:05", "ORBIT");
        key.setFirmware("2.00");  // the firmware image the app brings (orbit_200.img)
        add(key, "Key");

        // Opening the main screen leads straight to the double-key notice for this firmware.
        AppHost.launch(new Intent(app, NetMainActivity.class));
        Activity notice = AppHost.follow();
        assertEquals(NetUpdateDoubleKeyActivity.class, notice.getClass());
        notice.findViewById(R.id.doublekey_ok).performClick();
        Activity main = AppHost.follow();
        pass(Duration.ofMillis(500));
        assertEquals(NetMainActivity.class, main.getClass());
        // OK on the notice sets doublePressFlag in the user's server record.
        assertTrue(serverOnce("/users/me", service.getEmailIDCookie(), "\"doublePressFlag\":true").contains("\"doublePressFlag\":true"));
        assertEquals(0, service.isDoubleKeyAccept());
        // A second launch stays on the main screen, so the notice shows only once.
        assertEquals(NetMainActivity.class, AppHost.launch(new Intent(app, NetMainActivity.class)).getClass());
    }

    @Test
    public void trackersAreRecognisedOnlyAsTheProductAskedFor() {
        // Each row holds the advertised name, the product type asked for and the hardware expected
        // back.
        String[][] products = {
                {"ORBIT", "Key", "Dia_001"}, {"Orbit Card", "Card", "Dia_001"}, {"Orbit Glasses", "Glasses", "Dia_001"},
                {"Orbit Stick-On", "Stick-On", "Dia_001"}, {"Orbit Protect", "Protect", "Dia_001"},
                {"S.T.Dupont Lighter", "Lighter", "Dia_001"}, {"STC Tracker", "STC Tracker", "Dia_001"},
                {"Renault", "Renault Finder", "Dia_001"}};
        for (String[] p : products) {
            FakeTracker tag = FakeTracker.dialog("C0:11:22:33:44:06", p[0]);
            // A matching advertisement gives connection data carrying the requested type and the
            // row's hardware.
            BleConnStateData found = RtrivrClass.OrbitNetMac(app, tag.address, null, -60, tag.scanRecord(), p[1]);
            assertEquals(p[0], p[1], found.getProductType());
            assertEquals(p[0], p[2], found.getHardware());
            // Asked for a type that doesn't match, the same advertisement gives null.
            assertNull(p[0], RtrivrClass.OrbitNetMac(app, tag.address, null, -60, tag.scanRecord(), "Wallet"));
        }
        FakeTracker key = FakeTracker.nordicKey("C0:11:22:33:44:07");
        // The key from nordicKey is recognised with its own hardware, and not as a card.
        assertEquals("Nor_001", RtrivrClass.OrbitNetMac(app, key.address, null, -60, key.scanRecord(), "Key").getHardware());
        assertNull(RtrivrClass.OrbitNetMac(app, key.address, null, -60, key.scanRecord(), "Card"));
    }

    @Test
    public void aDeviceTheListCannotReadLeavesTheOthersListed() {
        // The splitter cuts a device at the first "}" after "created", so a place given after it is cut short.
        String reply = "[{\"_id\":\"1\",\"mac\":\"C0:11:22:33:44:09\",\"created\":\"2026-01-01\",\"lastLocation\":{\"latitude\":1}},"
                + "{\"_id\":\"2\",\"mac\":\"C0:11:22:33:44:0A\",\"created\":\"2026-01-01\"}]";
        // Only the second record survives; an unreadable record is dropped without failing the
        // whole list.
        List<Device> devices = JSONUtils.getDevicesList(JSONUtils.splitDeviceListJsonStr(reply));
        assertEquals(1, devices.size());
        assertEquals("C0:11:22:33:44:0A", devices.get(0).getNetmac());
    }

    @Test
    public void savedTrackerComesBackAfterTheServiceRestarts() throws Exception {
        FakeTracker tag = FakeTracker.dialog("C0:11:22:33:44:08", "Orbit Card");
        add(tag, "Card");
        phoneAt(48.85, 2.35);
        tag.goOutOfRange();
        pass(Duration.ofSeconds(1));

        // The old service is destroyed and a new one is built and created; AppHost.service is
        // updated so the helpers reach the new one.
        service.onDestroy();
        AppHost.service = service = Robolectric.buildService(BleProfileService.class).create().get();
        // What follows was restored by the new service while the tag is still out of range.
        BleConnStateData saved = service.getDeviceManager(tag.address);
        assertNotNull(saved);
        assertEquals("Orbit Card", saved.getName());
        assertEquals("Card", saved.getProductType());
        assertEquals("Dia_001", saved.getHardware());
        assertEquals("Card", saved.getCategory());
        // The firmware version saved for the tag comes back as well.
        assertEquals("v1.05", service.getFirmwareVersion(tag.address));
        // The marker still sits at the place of loss.
        assertEquals(48.85, service.getMarkerOptions(tag.address).getPosition().latitude, 1e-9);

        tag.comeBackInRange();
        // The restored entry reconnects when the tag returns.
        assertTrue(await(Duration.ofSeconds(3), () -> service.isConnected(tag.address)));
    }
}
