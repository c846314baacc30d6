/*
 * Robolectric tests of the Protect features: emergency contacts, alert messages, the Protect
 * button's alert, an emergency alarm plan with PIN cancel, the guide pages and confirming an
 * invitation at app start. Accounts are often made straight on the server as another phone would,
 * while the app under test signs in through its service commands. appCookie reads the session that
 * the app saved so the test can look at server state as that user. The Geocoder shadow gives every
 * place one fixed street address. settle and AppHost.await poll while time moves on, and setUp
 * saves the default time zone so tearDown can restore it after a test changes it.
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
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.FakeTracker;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.protect.ContactListActivity;
import com.dorsavik.android.orbit.activity_net.protect.CustomMessageActivity;
import com.dorsavik.android.orbit.activity_net.protect.DeviceInstructionActivity;
import com.dorsavik.android.orbit.activity_net.protect.DeviceNavigationPage;
import com.dorsavik.android.orbit.activity_net.protect.EditAlertMessageActivity;
import com.dorsavik.android.orbit.activity_net.protect.EditContactActivity;
import com.dorsavik.android.orbit.model.ProtectAlertMessageDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProtectTest.StreetNames.class)
public class ProtectTest {
    /**
     * The Protect's address, used both for the server's device record and for the FakeTracker.
     */
    private static final String MAC = "D0:11:22:33:44:66";
    private Application app;
    /**
     * The default time zone saved before the test, restored in tearDown.
     */
    private TimeZone zone;

    /** Robolectric's Geocoder has no backend; this one names every place "10 Main St, Springfield". */
    @Implements(Geocoder.class)
    public static class StreetNames {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.US);
            address.setLatitude(lat);
            address.setLongitude(lon);
            address.setAddressLine(0, "10 Main St");
            address.setAddressLine(1, "Springfield");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        // Install-time permissions, and the ones the user granted; Bluetooth is on.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Called before the host starts.
        AppHost.freshProcess();
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        AppHost.stop();
    }

    // ---- the server, as another phone or the test sees it

    /** A user made on the server alone (privacy terms accepted); returns its session cookie. */
    private static String account(String email) throws Exception {
        return AppHost.server("POST", "/postEmailSignUp", null,
                "email=" + email + "&password=secret1&firstName=Kim&lastName=Lu&newFeaturesFlag=true&privacyPolicyFlag=true");
    }

    private String appCookie() {
        // Returns an empty string when the app has no saved session.
        return app.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).getString("Cookie", "");
    }

    private static String call(String cookie, String path, String form) throws Exception {
        // A null form means GET; any other form, even an empty one, means POST.
        return AppHost.server(form == null ? "GET" : "POST", path, cookie, form);
    }

    private static JSONArray contacts(String cookie) throws Exception {
        return new JSONObject(call(cookie, "/users/me", null)).getJSONArray("contacts");
    }

    /** Ann's contact Bob, who accepted her invitation for the given alert types; returns Bob's session. */
    private static String confirmedContact(String ann, String types) throws Exception {
        // Adds the contact on the first user's server record with the given alert types, then
        // creates an invite share with a fixed id.
        String added = call(ann, "/e911/addContact", "name=Bob&phoneNumber=%2B15550100&messageType=" + types);
        String id = new JSONObject(added).getJSONObject("contact").getString("contactId");
        call(ann, "/branch/createShare", "contactId=" + id + "&action=invite&shareId=abcdefghij");
        String bob = account("bob@example.com");
        // The new account confirms the share by its id, which makes it the first user's confirmed
        // contact.
        call(bob, "/branch/confirmContact", "shareId=abcdefghij");
        return bob;
    }

    /** The alert that Bob's app would show for Ann, or null. */
    private static JSONObject alertSeenBy(String bob) {
        // Checked exceptions are rethrown unchecked, so that the method fits inside
        // BooleanSupplier lambdas.
        try {
            // Takes the first protected device that the contact sees; optJSONObject gives null
            // when it has no current alert.
            return new JSONArray(call(bob, "/e911/getProtectDevices", "")).getJSONObject(0).optJSONObject("lastProtectAlert");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the phone

    /** Runs the main looper, with its clock, until the condition holds (Bluetooth and timers need time). */
    private static boolean settle(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of 20 ms real sleep and 200 ms of clock: at most 20 s of app time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppHost.pass(Duration.ofMillis(200));
        }
        return condition.getAsBoolean();
    }

    /** Gives the finished screen's result to the screen that asked for it, as Android does. */
    private static void back(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // The finished screen's own intent is passed as the request, so that the receiver's
        // onActivityResult matches it.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void tapFooter(ListView list) {
        // The last adapter position is the footer, the list's add entry.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    private static void tapRow(ListView list, int position) {
        // Builds the row view and clicks it as an item, with its position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The main screen, with the user's Protect connected to the service. */
    private Activity mainWithProtect(FakeTracker protect) throws Exception {
        // Launched with the first-start extra false, as in the main screen tests.
        Activity main = AppHost.launch(new Intent(app, NetMainActivity.class).putExtra("szeureka_blefirst_start", false));
        // The test continues only when the service reports a connection to this tracker.
        assertTrue(settle(() -> AppHost.service.isConnected(protect.address)));
        return main;
    }

    /**
     * A new user (signed up on this phone) whose Protect is on the server and whose contact Bob
     * accepted the check-in alerts, with the contact list loaded; returns Bob's session.
     */
    private String protectWithBobForCheckIns() throws Exception {
        // Signs up through the app's service, so the app saves the session that appCookie then
        // reads.
        AppHost.service.Command1_PostEmailSignUp("ann@example.com", "secret1", "Ann", "Lee", true, true);
        assertTrue(AppHost.await(() -> AppHost.service.getMyEmailIDInfo() != null));
        call(appCookie(), "/addDevice", "mac=" + MAC + "&name=Panic&type=Protect&hardware=Dia_001&category=Protect&phoneName=p");
        // The contact accepts check-in alerts only.
        String bob = confirmedContact(appCookie(), "Check-in");
        Activity list = AppHost.launch(new Intent(app, ContactListActivity.class));
        // A count of 2 means the one contact row plus the footer.
        assertTrue(AppHost.await(() -> ((ListView) list.findViewById(R.id.lv_sm)).getAdapter().getCount() == 2));
        return bob;
    }

    /** The Protect's button, where the phone is. */
    private void press(FakeTracker protect) {
        protect.pressButton();
        // Runs the looper so the button press is handled before the phone's location arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.0);
        // The alert's place; the alarm test later checks latitude 40.0 on the server.
        here.setLongitude(-75.0);
        here.setAccuracy(8);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    // ---- Contacts

    @Test
    public void contactAddedByHandIsEditedAndDeletedOnTheServer() throws Exception {
        AppHost.service.Command1_PostEmailSignUp("ann@example.com", "secret1", "Ann", "Lee", true, true);
        assertTrue(AppHost.await(() -> AppHost.service.getMyEmailIDInfo() != null));
        Activity list = AppHost.launch(new Intent(app, ContactListActivity.class));
        tapFooter(list.findViewById(R.id.lv_sm));
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_items);
        // A choice in the sheet shown for the footer.
        sheet.getChildAt(1).performClick();  // "Enter manually"
        Activity edit = AppHost.follow();
        ((EditText) edit.findViewById(R.id.et_pre_name)).setText("Bob");
        ((EditText) edit.findViewById(R.id.et_pre_phone)).setText("15550100");
        edit.findViewById(R.id.tv_save).performClick();
        assertTrue(AppHost.await(() -> edit.findViewById(R.id.iv_del).getVisibility() == View.VISIBLE));
        JSONObject bob = contacts(appCookie()).getJSONObject(0);
        assertEquals("+15550100", bob.getString("phoneNumber"));
        // A contact entered by hand gets all three alert types.
        assertEquals("[\"Check-in\",\"Help request\",\"Emergency\"]", bob.getJSONArray("messageType").toString());
        // The invitation: Branch's link, with the share that the server now knows, in the SMS composer.
        assertTrue(AppHost.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550100", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The SMS body is the invite text, a newline, then a link on the link service's address
        // with path "l/".
        assertTrue(body, body.startsWith(app.getString(R.string.protect_88) + "\n" + AppHost.branchAddress + "l/"));

        edit.findViewById(R.id.iv_back).performClick();
        assertTrue(AppHost.await(edit::isFinishing));
        back(edit, list);
        ListView rows = list.findViewById(R.id.lv_sm);
        // Leaving with back reloads the list: the contact row plus the footer.
        assertTrue(AppHost.await(() -> rows.getAdapter().getCount() == 2));
        tapRow(rows, 0);
        Activity change = AppHost.follow();
        assertEquals(EditContactActivity.class, change.getClass());
        ((Switch) change.findViewById(R.id.sw_yellow_alert)).setChecked(false);
        change.findViewById(R.id.iv_back).performClick();
        assertTrue(AppHost.await(change::isFinishing));
        assertEquals("[\"Check-in\",\"Emergency\"]", contacts(appCookie()).getJSONObject(0).getJSONArray("messageType").toString());

        back(change, list);
        tapRow(rows, 0);
        Activity remove = AppHost.follow();
        remove.findViewById(R.id.iv_del).performClick();
        // The delete asks for confirmation first; yes deletes the contact on the server and closes
        // the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(AppHost.await(remove::isFinishing));
        assertEquals(0, contacts(appCookie()).length());
    }

    @Test
    public void contactFromThePhoneBookKeepsTheAlertsChangedBeforeLeaving() throws Exception {
        AppHost.service.Command1_PostEmailSignUp("ann@example.com", "secret1", "Ann", "Lee", true, true);
        assertTrue(AppHost.await(() -> AppHost.service.getMyEmailIDInfo() != null));
        // The map is keyed by the three alert types' display strings, each set to true, as the
        // phone-book path passes them.
        HashMap<String, Boolean> alertInfo = new HashMap<>();
        for (int alert : new int[]{R.string.protect_6, R.string.protect_7, R.string.protect_8}) {
            alertInfo.put(app.getString(alert), true);
        }
        Activity edit = AppHost.launch(new Intent(app, EditContactActivity.class).putExtra("action", 0)
                .putExtra("name", "Bob").putExtra("phone", "+15550100").putExtra("alertInfo", alertInfo));
        // The delete icon shows once the contact has been saved on the server.
        assertTrue(AppHost.await(() -> edit.findViewById(R.id.iv_del).getVisibility() == View.VISIBLE));
        ((Switch) edit.findViewById(R.id.sw_yellow_alert)).setChecked(false);
        edit.findViewById(R.id.iv_back).performClick();
        assertTrue(AppHost.await(edit::isFinishing));
        assertEquals("[\"Check-in\",\"Emergency\"]", contacts(appCookie()).getJSONObject(0).getJSONArray("messageType").toString());
    }

    // ---- Alert messages

    @Test
    public void editedAlertMessageIsShownAndStoredForTheUser() throws Exception {
        AppHost.service.Command1_PostEmailSignUp("ann@example.com", "secret1", "Ann", "Lee", true, true);
        assertTrue(AppHost.await(() -> AppHost.service.getMyEmailIDInfo() != null));
        Activity messages = AppHost.launch(new Intent(app, CustomMessageActivity.class));
        messages.findViewById(R.id.rl_yellow_alert).performClick();
        Activity edit = AppHost.follow();
        assertEquals(EditAlertMessageActivity.class, edit.getClass());
        // The title names the type being edited, here the one behind the yellow row.
        assertTrue(text(edit, R.id.tv_title).contains(app.getString(R.string.protect_7)));
        ((EditText) edit.findViewById(R.id.et_message)).setText("  Please call me  ");
        edit.findViewById(R.id.tv_save).performClick();
        back(edit, messages);

        assertEquals("Please call me", text(messages, R.id.tv_yellow_alert_message));
        // The message is stored locally for the user, so a new screen instance shows it as well.
        assertEquals("Please call me", new ProtectAlertMessageDao(app).query().yellowAlertMessage);
        Activity again = AppHost.launch(new Intent(app, CustomMessageActivity.class));
        assertEquals("Please call me", text(again, R.id.tv_yellow_alert_message));
    }

    // ---- The Protect button

    @Test
    public void protectButtonTextsTheContactsWithThePlaceThenNotifies() throws Exception {
        String bob = protectWithBobForCheckIns();
        FakeTracker protect = FakeTracker.dialog(MAC, "Orbit Protect");
        Activity main = mainWithProtect(protect);

        press(protect);
        TextView banner = main.findViewById(R.id.tv_cancel_alert);
        assertTrue(AppHost.await(() -> banner.getVisibility() == View.VISIBLE));
        // The banner's text starts with the alert string while the alert is active.
        assertTrue(banner.getText().toString().startsWith(app.getString(R.string.protect_60)));
        assertEquals("10 Main St, Springfield", alertSeenBy(bob).getString("address"));

        // The server's answer reaches the app on its own thread; the notification follows 10 s after it.
        for (int i = 0; i < 40 && notifications().isEmpty(); i++) {
            Thread.sleep(50);
            AppHost.pass(Duration.ofSeconds(1));
        }
        // By the time of the notification the banner is gone; exactly one notification, titled
        // with the check-in string.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.protect_6), notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void theBannerCancelsTheAlertWhereNoMapMarksIt() throws Exception {
        String bob = protectWithBobForCheckIns();
        FakeTracker protect = FakeTracker.dialog(MAC, "Orbit Protect");
        Activity main = mainWithProtect(protect);
        press(protect);
        TextView banner = main.findViewById(R.id.tv_cancel_alert);
        assertTrue(AppHost.await(() -> banner.getVisibility() == View.VISIBLE && alertSeenBy(bob) != null));

        // Without Play services the main screen has no map, so no marker carries the alert.
        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(AppHost.await(() -> alertSeenBy(bob) == null));
    }

    // ---- The Protect button with a Noonlight plan, and the alarm's state screen

    @Test
    public void noonlightAlarmIsRaisedAndCancelledWithThePin() throws Exception {
        String ann = account("ann@example.com");
        // Puts the account on the server's test plan; the callback below, whose state is the user
        // id, grants the authorization.
        call(ann, "/e911/setPlanForTest", "");
        String id = new JSONObject(call(ann, "/users/me", null)).getString("_id");
        call(ann, "/e911/noonlight/callback?state=" + id + "&code=granted", null);
        call(ann, "/addDevice", "mac=" + MAC + "&name=Panic&type=Protect&hardware=Dia_001&category=Protect&phoneName=p");
        String bob = confirmedContact(ann, "Check-in");
        FakeTracker protect = FakeTracker.dialog(MAC, "Orbit Protect");
        // The app signs in to the account already prepared on the server.
        AppHost.service.Command2_PostEmailLogIn("ann@example.com", "secret1");
        assertTrue(AppHost.await(() -> AppHost.service.getMyEmailIDInfo() != null));
        Activity main = mainWithProtect(protect);

        press(protect);
        FragmentActivity screen = (FragmentActivity) main;
        // A press with the plan active opens the alarm state dialog, and the server's alarm
        // becomes ACTIVE at the pressed place.
        assertTrue(AppHost.await(() -> screen.getSupportFragmentManager().findFragmentByTag("fragment_noonlight_dialog") != null));
        JSONObject alarm = new JSONObject(call(ann, "/e911/getAlarmStatus", ""));
        assertEquals("ACTIVE", alarm.getString("status"));
        assertEquals(40.0, alarm.getDouble("lat"), 1e-9);
        assertTrue(AppHost.await(() -> alertSeenBy(bob) != null));

        Dialog state = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_noonlight_dialog")).getDialog();
        // The cancel button asks for a PIN; the four digit taps enter it.
        state.findViewById(R.id.iv_cancel_alert).performClick();
        for (int digit : new int[]{R.id.tv_num_1, R.id.tv_num_9, R.id.tv_num_0, R.id.tv_num_4}) {
            state.findViewById(digit).performClick();
        }
        assertTrue(AppHost.await(() -> state.findViewById(R.id.fl_canceled).getVisibility() == View.VISIBLE));
        // The PIN cancels the alarm on the server and hides the banner.
        assertEquals("CANCELED", new JSONObject(call(ann, "/e911/getAlarmStatus", "")).getString("status"));
        assertEquals(View.GONE, main.findViewById(R.id.tv_cancel_alert).getVisibility());
        // 11 s passes, more than the 10 s notification delay, and no notification appears for a
        // cancelled alarm.
        AppHost.pass(Duration.ofSeconds(11));
        assertTrue(notifications().isEmpty());
    }

    // ---- The Protect guide, then the Noonlight plan dialog

    @Test
    public void protectGuideLeadsToContactsAndTheNoonlightPlanOpensItsAuthorization() throws Exception {
        // A US time zone; the plan dialog is reached in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        AppHost.service.Command1_PostEmailSignUp("ann@example.com", "secret1", "Ann", "Lee", true, true);
        assertTrue(AppHost.await(() -> AppHost.service.getMyEmailIDInfo() != null));
        FragmentActivity main = (FragmentActivity) AppHost.launch(new Intent(app, NetMainActivity.class)
                .putExtra("szeureka_blefirst_start", false));
        // Drops the activities that the main screen started at launch, so the next check sees only
        // the guide's.
        shadowOf(app).clearNextStartedActivities();  // what the main screen opened at its start

        // The guide after adding a Protect: swiping on from its last page opens the contacts.
        ActivityController<DeviceNavigationPage> guide = Robolectric.buildActivity(DeviceNavigationPage.class).setup();
        ViewPager pager = guide.get().findViewById(R.id.viewPager);
        // Jumps to the last page (index 2), then drags 200 px leftwards past it, which finishes
        // the guide and starts the contact list.
        pager.setCurrentItem(2, false);
        pager.beginFakeDrag();
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(guide.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), next.getComponent().getClassName());
        Activity contacts = Robolectric.buildActivity(ContactListActivity.class, next).setup().get();
        // "Later" closes the contact list without adding anyone.
        contacts.findViewById(R.id.tv_later).performClick();
        assertTrue(contacts.isFinishing());

        // Later: the Noonlight plan (in a US time zone); billing answers unpaid, the server's test plan counts.
        assertTrue(settle(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_noonlight_dialog") != null));
        Dialog plan = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_noonlight_dialog")).getDialog();
        // Activating shows the second step; confirming and accepting the next dialog opens an
        // authorization page in a browser.
        plan.findViewById(R.id.tv_active).performClick();
        assertEquals(View.VISIBLE, plan.findViewById(R.id.ll_step_two).getVisibility());
        plan.findViewById(R.id.tv_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(AppHost.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String userId = new JSONObject(call(appCookie(), "/users/me", null)).getString("_id");
        // The page's state parameter is the user's server id, the same value the plan's callback
        // takes.
        assertEquals(userId, browser.getData().getQueryParameter("state"));
        assertEquals("test", new JSONObject(call(appCookie(), "/users/me", null)).getString("emergencyPlan"));
        // The server lists the test plan while the payment result stays hidden.
        assertTrue(plan.findViewById(R.id.ll_pay_result).getVisibility() != View.VISIBLE);
    }

    @Test
    public void instructionPagesMoveTheDotAndClose() throws Exception {
        Activity guide = AppHost.launch(new Intent(app, DeviceInstructionActivity.class));
        ViewPager pager = guide.findViewById(R.id.viewPager);
        // Six pages; selecting the last, index 5, switches the sixth dot to its current-page
        // drawable.
        assertEquals(6, pager.getAdapter().getCount());
        pager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.icon_dot_up_2, shadowOf(((android.widget.ImageView) guide.findViewById(R.id.img_dot6)).getDrawable()).getCreatedFromResId());
        guide.findViewById(R.id.iv_close).performClick();
        assertTrue(guide.isFinishing());
    }

    // ---- Contacts: the invited phone confirms on its start

    @Test
    public void invitationOpenedOnStartConfirmsTheContact() throws Exception {
        String ann = account("ann@example.com");
        String added = call(ann, "/e911/addContact", "name=Bob&phoneNumber=%2B15550100&messageType=Check-in");
        String contactId = new JSONObject(added).getJSONObject("contact").getString("contactId");
        // The invite share that the link below carries.
        call(ann, "/branch/createShare", "contactId=" + contactId + "&action=invite&shareId=Zx81Qw20Lm");
        // The app under test signs up as the invited person.
        AppHost.service.Command1_PostEmailSignUp("bob@example.com", "secret1", "Bob", "Ray", true, true);
        assertTrue(AppHost.await(() -> AppHost.service.getMyEmailIDInfo() != null));

        // Ann's phone made the link at Branch's link service, as EditContactActivity does.
        HttpURLConnection link = AppHost.request("POST", AppHost.branchAddress + "v1/url", null, "{\"data\":{\"invite\":\"Zx81Qw20Lm\"}}");
        String url;
        try (InputStream in = link.getInputStream()) {
            url = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url");
        }
        // Bob taps the link in the SMS: the app starts from it, and Branch hands it the link's data.
        Robolectric.buildActivity(StartFlashActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))).setup();
        assertTrue(AppHost.await(() -> {
            try {
                // Errors while reading count as not yet confirmed, so polling goes on.
                return contacts(ann).getJSONObject(0).getInt("confirmedFlag") == 1;
            } catch (Exception e) {
                return false;
            }
        }));
        // The confirmed contact now carries the invited account's email.
        assertEquals("bob@example.com", contacts(ann).getJSONObject(0).getString("email"));
    }
}
