/*
 * Robolectric tests that drive the main screen against the in-process server run by AppHost and
 * against FakeTracker devices that the Bluetooth layer sees. setUp starts the host, turns
 * Bluetooth on, grants the location and Bluetooth permissions, installs Play services packages and
 * signs a user up on the server only, and tearDown stops the host. Each test reaches the main
 * screen through signIn or openAsOnALaterStart and then polls with until, which moves the host's
 * clock forward between checks. Tracker readings, timers and server replies all arrive
 * asynchronously, so every check on them goes through until. Results are read from rebuilt list
 * rows, drawable resource ids, preferences, server answers and the activities that the screen
 * starts.
 */
package com.dorsavik.android.orbit.activity_net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.FakeTracker;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.smart_reminder.SmartReminderListActivity;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.SharedPreferencesHelper;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The main screen (NetMainActivity with its left menu, device list and map): a user made on the
 * server stand-in, trackers on the server's device list and FakeTrackers in range or not.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String EMAIL = "ann@example.com";
    /**
     * Two tracker addresses that differ only in their last byte; a test registers each on the
     * server with addTracker before it creates the FakeTracker with the same address.
     */
    private static final String KEYS = "C0:11:22:33:44:55";
    private static final String BAG = "C0:11:22:33:44:66";

    /**
     * The session that setUp's sign-up returned; server calls made on behalf of the test user pass
     * it.
     */
    private String cookie;
    /**
     * Set by findTheTrackerByItsButton so that the tests using it can still drive the tracker
     * afterwards, e.g. change its battery.
     */
    private FakeTracker keys;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        SharedPreferencesHelper.getInstance().setPermissionFlag(true);
        playServicesInstalled();
        // The account exists only on the server at this point; the app learns of it through signIn
        // or through the saved login in openAsOnALaterStart.
        cookie = AppHost.server("POST", "/postEmailSignUp", null, "email=" + EMAIL + "&password=secret1"
                + "&firstName=Ann&lastName=Lee&newFeaturesFlag=true&privacyPolicyFlag=true");
    }

    /**
     * The phone has the Play services app and the Play Store, which the main screen asks for before
     * it uses the map (SystemUtils.isGooglePlayServiceAvailable). They are signed with the first
     * certificate that GoogleApiAvailability accepts, read from play-services-basement (zzm.zza,
     * zzj.zzf in the version the build uses).
     */
    private static void playServicesInstalled() throws Exception {
        // The field is static, so get(null) reads it; its value is cast to an Object array and
        // only entry 0 is used.
        Field certificates = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
        certificates.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
        bytes.setAccessible(true);
        // The certificate object's byte form becomes the one Signature that both fake packages
        // carry.
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certificates.get(null))[0]));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            // The version code equals the library's own required version, so the availability
            // check finds no outdated install.
            app.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            app.signatures = new Signature[]{google};
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = name;
            app.applicationInfo.enabled = true;
            // Both packages are marked as enabled system apps.
            app.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        }
        // It serves no advertising ID.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void tearDown() throws Exception {
        // Stops the host so that the next test starts without this test's server data, activities
        // or clock.
        AppHost.stop();
    }

    private void addTracker(String mac, String name) throws Exception {
        // The name goes into the form unencoded; both callers pass one plain word. The device is
        // filed under the cookie's user, and the main screen later loads it from the server's
        // list.
        AppHost.server("POST", "/addDevice", cookie, "mac=" + mac + "&name=" + name
                + "&type=Key&hardware=Nor_001&category=Key&phoneName=Pixel");
    }

    /** Signs in through the sign-in screen, which opens the main screen. */
    private NetMainActivity signIn(String password) throws Exception {
        Activity signIn = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), NetSignInActivity.class));
        ((EditText) signIn.findViewById(R.id.createaccount_email)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.createaccount_password)).setText(password);
        signIn.findViewById(R.id.button_signin).performClick();
        // The sign-in screen finishes only after it has started the next screen; follow returns
        // the activity that it started, cast here to the main screen.
        assertTrue(AppHost.await(signIn::isFinishing));
        return (NetMainActivity) AppHost.follow();
    }

    /** A later start: the login kept from before, the main screen opened as StartFlashActivity opens it. */
    private static NetMainActivity openAsOnALaterStart() throws Exception {
        // Stores the email and password the way an earlier session would have, so the autologin
        // extras below find a matching saved login.
        DateUtil.saveEmailInfo(RuntimeEnvironment.getApplication(), EMAIL, "secret1");
        return (NetMainActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), NetMainActivity.class)
                .putExtra("szeureka_blefirst_start", false).putExtra("autologin", true)
                .putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", EMAIL)
                .putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", "secret1"));
    }

    /** The phone is at a place (GPS). */
    private static void phoneAt(double latitude, double longitude) {
        // A GPS fix with 5 m accuracy.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Wall time and elapsed realtime are both set to now, so the fix is current when it is
        // delivered.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    private static GoogleMap map(NetMainActivity main) {
        // A one-element array lets the lambda hand the map back to this method.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers its callback on the main looper, so running the looper fills
        // map[0]; without this step the method would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The row the list shows for a tracker. */
    private static View row(NetMainActivity main, int position) {
        ListView list = main.findViewById(R.id.net_devicelistview);
        // Builds the row afresh from the adapter instead of reading a laid-out child, so it always
        // shows the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static int imageOf(View row, int id) {
        ImageView image = row.findViewById(id);
        // Returns 0 when the view or its drawable is missing; otherwise it returns the resource id
        // that Robolectric recorded when the drawable was loaded.
        return image == null || image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static int signalOf(View row) {
        ProgressBar signal = row.findViewById(R.id.map_listproductprocess);
        // A hidden or missing bar counts as 0, so a tracker showing no signal compares unequal to
        // any level drawable.
        return signal == null || signal.getVisibility() != View.VISIBLE ? 0
                : shadowOf(signal.getIndeterminateDrawable()).getCreatedFromResId();
    }

    /** Waits while time goes on (the links' and the screen's timers), e.g. for a tracker's readings. */
    private static boolean until(Condition condition) throws Exception {
        // Up to 300 rounds, each sleeping 10 ms of real time so other threads such as the server
        // can run, then moving the clock on 100 ms: about 30 s of app time and 3 s of real time at
        // most.
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            Thread.sleep(10);
            AppHost.pass(Duration.ofMillis(100));
        }
        // The condition is checked once more, so the caller's assertion gets the final state.
        return condition.holds();
    }

    /**
     * Like BooleanSupplier, but holds may throw, which the server calls inside conditions need.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    @Test
    public void trackersAreListedAndOnTheMapAndTheLostOneHasDirections() throws Exception {
        addTracker(KEYS, "Keys");
        addTracker(BAG, "Bag");
        // Gives the bag a last known place on the server; because the bag goes out of range below,
        // the server's place is all the app has for it.
        AppHost.server("POST", "/updateDevice", cookie, "mac=" + BAG + "&latitude=48.86&longitude=2.34&address=Quai%20Voltaire");
        FakeTracker.nordicKey(KEYS);
        FakeTracker.nordicKey(BAG).goOutOfRange();
        NetMainActivity main = openAsOnALaterStart();
        phoneAt(48.8584, 2.2945);
        // A battery drawable on the first row shows that the keys tracker has connected and
        // reported, which the later checks on this row need.
        assertTrue(until(() -> imageOf(row(main, 0), R.id.map_listbatteryviews) == R.drawable.battery_icon_20));
        View keys = row(main, 0);
        assertEquals(List.of("Keys", "Seen just now"), AppHost.texts(keys));
        assertTrue(until(() -> signalOf(row(main, 0)) == R.drawable.rssi_level_9));  // -60 dBm
        // The bag is out of range, so its row shows the server's last-seen time and the
        // disconnected signal drawable.
        assertEquals(List.of("Bag", "Last seen 1 min ago"), AppHost.texts(row(main, 1)));
        assertEquals(R.drawable.disconnect_level, signalOf(row(main, 1)));
        View mapView = main.findViewById(R.id.map);
        // At first only the tracker in range, Keys, has a marker text on the map.
        assertTrue(until(() -> AppHost.texts(mapView).equals(List.of("Keys"))));

        // Select the lost one: its place shows on the map, and a tap there asks the Maps app for directions.
        ListView list = main.findViewById(R.id.net_devicelistview);
        // Clicks the second row, passing position 1 and id 1.
        list.performItemClick(row(main, 1), 1, 1);
        assertTrue(until(() -> AppHost.texts(mapView).equals(List.of("Bag", "Quai Voltaire"))));
        assertEquals("Ring Bag", ((TextView) main.findViewById(R.id.map_find_button)).getText().toString());
        // Registers the Maps app's activity so that the directions intent can resolve.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
        ((ViewGroup) mapView).getChildAt(0).performClick();
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // saddr is the phone's place from phoneAt and daddr is the bag's place from the server.
        assertEquals("http://maps.google.com/maps?saddr=48.8584,2.2945&daddr=48.86,2.34", directions.getDataString());

        // The map type: standard, satellite or hybrid, kept for the next start.
        main.findViewById(R.id.map_typebutton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_radioGroup).getVisibility());
        main.findViewById(R.id.map_radioSatellite).performClick();
        // Choosing satellite changes the live map type and also saves it in the install
        // preferences.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(main).getMapType());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, main.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE)
                .getInt("szeureka_map_select", 0));
    }

    /** Taps a button (yes / no) of the dialog shown last. */
    private static void tapInDialog(int id) {
        // Clicks the view with that id in the most recent dialog, then runs the main looper so
        // that the work the click posted is done before the caller checks.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingATrackerAndStoppingIt() throws Exception {
        addTracker(KEYS, "Keys");
        FakeTracker keys = FakeTracker.nordicKey(KEYS);
        // Signing in through the sign-in screen, with the tracker already registered on the
        // server.
        NetMainActivity main = signIn("secret1");
        // Connected and set up: the row shows the battery that the tracker reported.
        assertTrue(until(() -> imageOf(row(main, 0), R.id.map_listbatteryviews) == R.drawable.battery_icon_20));
        Button find = main.findViewById(R.id.map_find_button);
        assertEquals("Ring Keys", find.getText().toString());

        find.performClick();
        // Alert level 2 is what the tracker receives while it rings, and the button animates
        // meanwhile.
        assertTrue(until(() -> keys.lastAlertLevel() == 2));
        assertNotNull(find.getAnimation());
        // A second click on the same button stops the ringing: level 0, and the animation is
        // cleared.
        find.performClick();
        assertTrue(until(() -> keys.lastAlertLevel() == 0));
        assertNull(find.getAnimation());
    }

    @Test
    public void accountFromTheLeftMenu() throws Exception {
        NetMainActivity main = signIn("secret1");
        // This button opens the left menu, whose name and email come from the server once it
        // answers.
        main.findViewById(R.id.map_backdevicelist_button).performClick();
        View menu = main.findViewById(R.id.menu_frame);
        assertTrue(until(() -> AppHost.texts(menu).contains("Ann Lee")));
        assertTrue(AppHost.texts(menu).contains(EMAIL));

        menu.findViewById(R.id.rl_full_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("Ann Marie Lee");
        tapInDialog(R.id.yes);
        assertTrue(until(() -> AppHost.server("GET", "/users/me", cookie, null).contains("\"lastName\":\"Marie Lee\"")));

        changePassword(menu, "secret1", "secret2", "secret2");
        // The new password must now log in; String.valueOf turns a missing header into "null",
        // which fails the check instead of throwing.
        assertTrue(until(() -> String.valueOf(AppHost.request("POST", AppHost.api("/postEmailLogIn"), null,
                "email=" + EMAIL + "&password=secret2").getHeaderField("Set-Cookie")).startsWith("sessionId=")));

        menu.findViewById(R.id.email_logout).performClick();
        tapInDialog(R.id.yes);
        assertTrue(until(main::isFinishing));
        // Logging out finishes the main screen, opens the login chooser, clears the service's
        // cookie and empties the saved email.
        assertEquals(NetFaceBookLogInActivity.class, AppHost.follow().getClass());
        assertNull(AppHost.service.getEmailIDCookie());
        assertEquals("", DateUtil.readEmailID(main));
    }

    private static void changePassword(View menu, String current, String newOne, String again) {
        // Opens the password dialog, fills the current, new and repeated passwords, and confirms
        // it.
        menu.findViewById(R.id.emailpassword).performClick();
        Dialog passwords = ShadowDialog.getLatestDialog();
        ((EditText) passwords.findViewById(R.id.current_password)).setText(current);
        ((EditText) passwords.findViewById(R.id.new_password)).setText(newOne);
        ((EditText) passwords.findViewById(R.id.verify_password)).setText(again);
        tapInDialog(R.id.yes);
    }

    @Test
    public void aWrongCurrentPasswordOrUnlikeNewOnesChangeNothing() throws Exception {
        NetMainActivity main = signIn("secret1");
        main.findViewById(R.id.map_backdevicelist_button).performClick();
        View menu = main.findViewById(R.id.menu_frame);
        // A wrong current password only shows a toast.
        changePassword(menu, "secret9", "secret2", "secret2");
        assertEquals("The current password is not correct.", ShadowToast.getTextOfLatestToast());
        // New passwords that differ also only show a toast; the server check below shows that
        // neither attempt changed the password.
        changePassword(menu, "secret1", "secret2", "secret3");
        assertEquals("The new passwords do not match.", ShadowToast.getTextOfLatestToast());
        AppHost.pass(Duration.ZERO);  // the requests that the app sent, if any, have ended
        assertTrue(AppHost.server("POST", "/postEmailLogIn", null, "email=" + EMAIL + "&password=secret1").startsWith("sessionId="));
    }

    @Test
    public void deletingTheAccountAsksTwiceThenTheServerForgetsIt() throws Exception {
        NetMainActivity main = signIn("secret1");
        main.findViewById(R.id.map_backdevicelist_button).performClick();
        // Deleting needs two confirmations, one dialog after the other; afterwards the server
        // rejects the old login with status 400.
        main.findViewById(R.id.delete_accaunt).performClick();
        tapInDialog(R.id.yes);
        tapInDialog(R.id.yes);
        assertTrue(until(main::isFinishing));
        assertEquals(NetFaceBookLogInActivity.class, AppHost.follow().getClass());
        assertEquals(400, AppHost.request("POST", AppHost.api("/postEmailLogIn"), null,
                "email=" + EMAIL + "&password=secret1").getResponseCode());
    }

    private static Intent nextStarted() {
        // Taking an intent removes it from Robolectric's queue, so successive calls return the
        // started activities in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void settingsInTheLeftMenu() throws Exception {
        DateUtil.saveUnReadTicket(RuntimeEnvironment.getApplication(), 2);  // two help-centre answers came in
        NetMainActivity main = signIn("secret1");
        main.findViewById(R.id.map_backdevicelist_button).performClick();
        View menu = main.findViewById(R.id.menu_frame);

        // Sound, vibration and flashlight are on until switched off, for this account.
        SharedPreferences prefs = main.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        // All three toggles start checked, and each click turns one off.
        for (int id : new int[]{R.id.email_sound_switcher, R.id.email_vibration_switcher, R.id.email_flashlight_switcher}) {
            ToggleButton toggle = menu.findViewById(id);
            assertTrue(toggle.isChecked());
            toggle.performClick();
        }
        // The preference keys are the email followed by a suffix; getBoolean defaults to true, so
        // a key that was never written would read as on and fail the comparison.
        assertEquals(Map.of(EMAIL + "sound", false, EMAIL + "vibrator", false, EMAIL + "flashlight", false),
                Map.of(EMAIL + "sound", prefs.getBoolean(EMAIL + "sound", true), EMAIL + "vibrator",
                        prefs.getBoolean(EMAIL + "vibrator", true), EMAIL + "flashlight", prefs.getBoolean(EMAIL + "flashlight", true)));

        // The phone's ringtone: the system picker, and its choice kept for this account.
        menu.findViewById(R.id.email_ringtone).performClick();
        Intent picker = nextStarted();
        // The ringtone row starts the system picker; its answer is delivered below as an activity
        // result.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");  // a ringtone the phone has
        // Registers the URI with the fake media player with a 3000 ms duration, so that the app
        // can open the chosen tone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString(EMAIL + "ringtonename", ""));
        assertTrue(AppHost.texts(menu).contains("7"));  // the title the phone gives it (here the file name)

        // Each remaining menu entry starts one activity or link, checked in the order of the
        // clicks.
        menu.findViewById(R.id.runbackground_title).performClick();
        assertEquals(NetRunBackgroundActivity.class.getName(), nextStarted().getComponent().getClassName());
        menu.findViewById(R.id.rl_smart_reminder).performClick();
        assertEquals(SmartReminderListActivity.class.getName(), nextStarted().getComponent().getClassName());
        menu.findViewById(R.id.email_orbitkeys_privacypolicy).performClick();
        assertEquals("https://www.iubenda.com/privacy-policy/8076355", nextStarted().getDataString());
        menu.findViewById(R.id.email_orbitkey_termsofservice).performClick();
        assertEquals("https://vendor.example/tos/", nextStarted().getDataString());
        menu.findViewById(R.id.email_manual).performClick();
        assertEquals("http://www.tracker-help.example/help", nextStarted().getDataString());

        // The help centre, with the count of unread answers, which opening it clears.
        TextView unread = menu.findViewById(R.id.email_helpcenter_count);
        assertEquals(View.VISIBLE, unread.getVisibility());
        // The count shown is the two unread answers that were saved before sign-in.
        assertEquals("2", unread.getText().toString());
        menu.findViewById(R.id.email_helpcenter).performClick();
        // Opening the help centre hides the count and sets the stored unread number to 0.
        assertTrue(until(() -> unread.getVisibility() != View.VISIBLE));
        assertEquals(0, DateUtil.readUnReadTicket(main));
    }

    /** Installed 15 days ago and 4 finds so far, signed in with the tracker ringing: its button then finds it. */
    private NetMainActivity findTheTrackerByItsButton() throws Exception {
        // The install time is written in the app's own UTC format, 15 days before now.
        SimpleDateFormat utc = new SimpleDateFormat(DateUtil.UTCFormate);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // These two values are written before the app starts; in both tests that use this helper
        // the rating dialog then follows the find.
        RuntimeEnvironment.getApplication().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit()
                .putInt("foundOrbitCount", 4)
                .putString("firstInstalledTimeStamp", utc.format(new Date(System.currentTimeMillis() - Duration.ofDays(15).toMillis())))
                .commit();
        addTracker(KEYS, "Keys");
        keys = FakeTracker.nordicKey(KEYS);
        NetMainActivity main = signIn("secret1");
        assertTrue(until(() -> imageOf(row(main, 0), R.id.map_listbatteryviews) == R.drawable.battery_icon_20));
        // The find button starts ringing (alert level 2); pressing the tracker's own button stops
        // it (level 0), which completes the find.
        main.findViewById(R.id.map_find_button).performClick();
        assertTrue(until(() -> keys.lastAlertLevel() == 2));
        keys.pressButton();
        assertTrue(until(() -> keys.lastAlertLevel() == 0));
        return main;
    }

    @Test
    public void whatsNewOnceAndAfterAFindARatingInTheStore() throws Exception {
        NetMainActivity main = findTheTrackerByItsButton();
        // What's new came with the first battery reading (none low), and comes no more.
        DialogFragment whatsNew = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_new_dialog");
        // Closes the What's new dialog by its cancel area.
        whatsNew.getDialog().findViewById(R.id.frameLayout_newcancel_title).performClick();
        keys.setBattery(95);
        // A new battery reading of 95 reaches the service; the dialog does not come back for it.
        assertTrue(until(() -> AppHost.service.getBattaryPercent(0) == 95));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_new_dialog"));

        // After the find the rating dialog appears; yes opens the app's page in the store.
        assertTrue(until(() -> AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Enjoying Orbit?")));
        tapInDialog(R.id.yes);
        assertTrue(until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        assertEquals("http://play.google.com/store/apps/details?id=com.dorsavik.android.orbit", nextStarted().getDataString());
    }

    @Test
    public void declinedRatingOffersHelpByEmail() throws Exception {
        findTheTrackerByItsButton();
        assertTrue(until(() -> AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Enjoying Orbit?")));
        // Declining the rating leads to a second dialog offering help, and accepting that composes
        // an email with a fixed subject.
        tapInDialog(R.id.no);
        assertTrue(until(() -> AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Need help?")));
        tapInDialog(R.id.yes);
        assertTrue(until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent email = nextStarted();
        assertEquals("mailto:help@support.example", email.getDataString());
        assertEquals("I need help", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withoutASessionTheMainScreenGoesBackToTheStart() throws Exception {
        // onCreate finishes at once yet goes on setting the screen up, which onDestroy then undoes.
        ActivityController<NetMainActivity> main = Robolectric.buildActivity(NetMainActivity.class).create();
        // With no session the screen finishes itself and starts StartFlashActivity.
        assertTrue(main.get().isFinishing());
        assertEquals(StartFlashActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Destroying runs the onDestroy that undoes the setup onCreate still did.
        main.destroy();
    }
}
