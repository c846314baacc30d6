/*
 * Drives the smart-reminder screens end to end under Robolectric. A signed-in account with one
 * tracker builds a reminder by tapping through the list, form, saved-places, map and tracker
 * screens. The phone's simulated location is then moved to see whether a warning notification is
 * posted. Each test starts from a fresh AppHost process with location permissions granted, and
 * stops it afterwards. Helpers pass activity results between screens by hand and read the posted
 * notification texts from the shadow NotificationManager.
 */
package com.dorsavik.android.orbit.activity_net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.smart_reminder.LocationMapActivity;
import com.dorsavik.android.orbit.activity_net.smart_reminder.SmartReminderActivity;
import com.dorsavik.android.orbit.activity_net.smart_reminder.SmartReminderListActivity;
import com.dorsavik.android.orbit.model.SmartReminderBean;
import com.dorsavik.android.orbit.model.SmartReminderDao;
import com.dorsavik.android.orbit.service.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartReminderTest {
    /**
     * Tracker address registered on the server; the saved reminder's deviceMac is later expected
     * to equal it.
     */
    private static final String MAC = "C0:11:22:33:44:55";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the app starts, since later steps read simulated
        // locations.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppHost.freshProcess();
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /** An account whose server lists one tracker, signed in on the phone. */
    private void signInWithTracker(String email) throws Exception {
        AppHost.service.Command1_PostEmailSignUp(email, "secret1", "Ann", "Lee", true, true);
        // Sign-up completes asynchronously, so the test waits for the account info before reading
        // the session cookie; the cookie read falls back to an empty string if none is stored.
        assertTrue(AppHost.await(() -> AppHost.service.getMyEmailIDInfo() != null));
        String cookie = app.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).getString("Cookie", "");
        // Registers the tracker directly on the server under that session, so the log-in that
        // follows finds it in the account's device list.
        AppHost.server("POST", "/addDevice", cookie, "mac=" + MAC + "&name=Keys&type=Key&hardware=Nor_001&category=Keys&phoneName=p");
        AppHost.service.Command2_PostEmailLogIn(email, "secret1");
        // Passes only once the tracker appears among the service's devices, which the
        // device-picker step of makeReminder relies on.
        assertTrue(AppHost.await(() -> AppHost.service.getBleDeviceIndex(MAC) >= 0));
    }

    /** Gives the finished screen's result to the screen that asked for it, as Android does. */
    private static void back(Activity from, Activity to) {
        // Fails the test if the screen did not finish, so a result is never handed on from a
        // screen that is still open.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void tapFooter(ListView list) {
        // On these lists the last adapter row is the add row, so count minus one picks it; with no
        // entries yet that is index 0.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    private static void tapRow(ListView list, int position) {
        // Builds the row view fresh and passes the position as both the position and the id the
        // click listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Where the phone is now: LocationService (started by the main screen and on network changes) finds it. */
    private static void phoneAt(double lat, double lon) {
        // The service is created and started before the fix is simulated, and idling the main
        // looper afterwards runs any work that fix posted.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        moveTo(lat, lon);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> notified() {
        List<String> texts = new ArrayList<>();
        // Collects every notification posted so far, so a test comparing the whole list fails on
        // any extra or repeated warning.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** The reminder "Keys at Office" made through the screens, from the list screen. */
    private Activity makeReminder(Activity list) throws Exception {
        // Steps run in screen order: place first, then tracker, then save. Each back call hands
        // over a result only after the earlier screen has finished.
        tapFooter(list.findViewById(R.id.lv_sm));
        Activity form = AppHost.follow();
        assertEquals(SmartReminderActivity.class, form.getClass());

        form.findViewById(R.id.rl_location).performClick();
        Activity places = AppHost.follow();
        tapFooter(places.findViewById(R.id.lv_sm));
        Activity map = AppHost.follow();
        assertEquals(LocationMapActivity.class, map.getClass());
        moveTo(48.8584, 2.2945);  // the map opens where the phone is
        AppHost.follow();
        map.findViewById(R.id.tv_save).performClick();
        // Saving on the map asks for a name in a dialog, which is the newest dialog shown.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit_text)).setText("Office");
        name.findViewById(R.id.yes).performClick();
        back(map, places);
        // Row 0 is the place just saved, as it is the only one.
        tapRow(places.findViewById(R.id.lv_sm), 0);
        back(places, form);
        assertEquals("Office", ((TextView) form.findViewById(R.id.tv_location)).getText().toString());

        form.findViewById(R.id.rl_device).performClick();
        Activity devices = AppHost.follow();
        ListView deviceList = devices.findViewById(R.id.lv_device);
        // The tracker list may fill after the screen opens, so the test waits until it holds
        // exactly the one tracker.
        assertTrue(AppHost.await(() -> deviceList.getAdapter().getCount() == 1));
        tapRow(deviceList, 0);
        back(devices, form);
        form.findViewById(R.id.tv_save).performClick();
        back(form, list);
        // Runs pending main-thread work so the list shows the new reminder before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static void moveTo(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // Accuracy and a current timestamp are set so the fix does not carry a zero time.
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
    }

    @Test
    public void reminderMadeOfPlaceAndTrackerWarnsWhenThePhoneLeavesWithoutIt() throws Exception {
        signInWithTracker("sam@example.com");
        Activity list = makeReminder(AppHost.launch(new Intent(app, SmartReminderListActivity.class)));
        // The row text joins the tracker name, a localized link word and the place name, with
        // single spaces between them.
        assertTrue(AppHost.texts(list.getWindow().getDecorView()).contains(
                "Keys " + app.getString(R.string.smart_reminder_20) + " Office"));
        List<SmartReminderBean> saved = new SmartReminderDao(app).queryForAll();
        assertEquals(MAC, saved.get(0).deviceMac);
        // No radius is chosen on the form, so 100 is the value stored when none is picked.
        assertEquals(100, saved.get(0).radius);

        phoneAt(48.8584, 2.2945);
        // With the phone at the saved place itself, nothing is posted.
        assertTrue(notified().isEmpty());
        // The phone moves 0.01 degrees of latitude north, about 1.1 km, far past the radius of 100
        // checked above.
        phoneAt(48.8684, 2.2945);  // 1 km away, the tracker not connected
        assertEquals(Collections.singletonList(app.getString(R.string.tracker_notify_reminder, "Keys", "Office")), notified());
    }

    @Test
    public void deletedReminderIsGoneFromStorageAndNoLongerWarns() throws Exception {
        signInWithTracker("sam@example.com");
        Activity list = makeReminder(AppHost.launch(new Intent(app, SmartReminderListActivity.class)));
        // The phone is first placed at the reminder's spot, so the later move would warn if the
        // reminder still existed.
        phoneAt(48.8584, 2.2945);

        // Edit mode is switched on so each reminder row offers its delete icon.
        list.findViewById(R.id.tv_edit).performClick();
        ListView rows = list.findViewById(R.id.lv_sm);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.iv_delete).performClick();
        assertTrue(new SmartReminderDao(app).queryForAll().isEmpty());
        assertEquals(1, rows.getAdapter().getCount());  // the "add" row
        phoneAt(48.8684, 2.2945);
        assertTrue(notified().isEmpty());
    }
}
