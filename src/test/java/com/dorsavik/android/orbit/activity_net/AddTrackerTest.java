/*
 * Robolectric tests of adding a tracker through the add screens. Each test turns Bluetooth on,
 * starts the app host and waits until a fresh sign-up has given the service its account cookie.
 * The test then drives the product picker, the connecting screen and the screens after it by
 * clicking views, while FakeTracker tags advertise. Results are checked in four places: the texts
 * on screen, the server's device list, the local connection record database and the service's own
 * connection state. A tag advertises only after search has left the connecting screen scanning.
 */
package com.dorsavik.android.orbit.activity_net;

import static com.dorsavik.android.orbit.service.TrackerTest.await;
import static com.dorsavik.android.orbit.service.TrackerTest.forgetTrackers;
import static com.dorsavik.android.orbit.service.TrackerTest.pass;
import static com.dorsavik.android.orbit.service.TrackerTest.serverOnce;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.FakeTracker;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.database.BleConnectedRecordDBManager;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.service.BleProfileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddTrackerTest {

    @Before
    public void setUp() throws Exception {
        // The adapter is enabled before AppHost.start, so the app starts with Bluetooth already
        // on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        forgetTrackers();
        AppHost.start();
        // Signing up gives the service a cookie, and the tests use that cookie for their own
        // server calls; the await blocks each test until it is set.
        AppHost.service.Command1_PostEmailSignUp("ann@example.com", "secret1", "Ann", "Lee", true, true);
        assertTrue(AppHost.await(() -> AppHost.service.getEmailIDCookie() != null));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.endServiceAndStop();
    }

    /** Opens the product picker, taps the product and then Continue: the app searches. */
    private static Activity search(int product) throws Exception {
        // Starts at the product picker. The click on the product leads to the connecting screen,
        // which follow returns.
        Activity select = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), NetSelectProductActivity.class));
        select.findViewById(product).performClick();
        Activity connecting = AppHost.follow();
        // This click on the connecting screen's button is the Continue that starts the search;
        // later in the tests the same button serves as Done and as a retry.
        connecting.findViewById(R.id.netbleconnecting_cancel).performClick();
        // Gives the search 200 ms of app time to start before the caller lets a tag advertise.
        pass(Duration.ofMillis(200));
        return connecting;
    }

    /**
     * Collects every string shown in the activity's view tree, so a test can check for a text
     * anywhere on screen.
     */
    private static List<String> texts(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void keyIsFoundConnectedAndSavedWithTheChosenCategory() throws Exception {
        // The tag is created before the search, but it advertises only once search has returned
        // and the scan is running.
        FakeTracker tag = FakeTracker.nordicKey("C0:11:22:33:44:55");
        Activity connecting = search(R.id.pt_keyfinder_button);
        tag.advertise();
        assertTrue(await(Duration.ofSeconds(5), () -> texts(connecting).contains("Connected!")));

        connecting.findViewById(R.id.netbleconnecting_cancel).performClick();  // Done
        Activity steps = AppHost.follow();
        assertEquals(NetConnectedActivity.class, steps.getClass());
        NumberPicker picker = steps.findViewById(R.id.scroll_choice);
        // Continue is clicked at most three times, stopping as soon as the category wheel shows,
        // so the loop ends even if the wheel never appears.
        for (int i = 0; i < 3 && !picker.isShown(); i++) {
            steps.findViewById(R.id.netconnected_continue).performClick();
        }
        // Runs the main looper's pending work so the clicks have taken effect before the screen
        // texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(steps).contains("Choose a category"));
        // Scrolls the wheel 10 px at a time until the value shown at its current index is "Bag".
        // The bound of 100 steps keeps a missing entry from looping forever.
        for (int i = 0; i < 100 && !"Bag".equals(picker.getDisplayedValues()[picker.getValue()]); i++) {
            picker.scrollBy(0, -10);  // the user turns the wheel down to "Bag"
        }
        steps.findViewById(R.id.netconnected_continue).performClick();
        // One second of app time for the choice to reach the server and the local database.
        pass(Duration.ofSeconds(1));

        assertTrue(steps.isFinishing());
        assertTrue(NetSelectProductActivity._instance == null || NetSelectProductActivity._instance.isFinishing());
        // The device list is fetched with the account's cookie. The whole response is the
        // assertion message, so a failure shows what the server holds.
        String devices = serverOnce("/devices", AppHost.service.getEmailIDCookie(), "\"category\":\"Bag\"");
        assertTrue(devices, devices.contains("\"mac\":\"C0:11:22:33:44:55\"") && devices.contains("\"type\":\"Key\"")
                && devices.contains("\"name\":\"ORBIT\"") && devices.contains("\"category\":\"Bag\""));
        // The tag is expected as the first record kept locally.
        BleConnStateData saved = BleConnectedRecordDBManager.getInstance().getRecordList().get(0);
        assertEquals(tag.address, saved.getAddress());
        assertEquals("Bag", saved.getCategory());
        assertTrue(AppHost.service.isConnected(tag.address));
    }

    @Test
    public void glassesNotFoundTwiceOpenTheTroubleScreen() throws Exception {
        Activity connecting = search(R.id.pt_glasses_button);
        // No tag advertises, so after 36 s of app time the first search has failed. follow
        // returning the same activity shows that no new screen was started.
        AppHost.pass(Duration.ofSeconds(36));
        assertTrue(texts(connecting).contains("Please try again."));
        assertEquals(connecting, AppHost.follow());

        // A second attempt that also finds nothing; this time the trouble screen opens.
        connecting.findViewById(R.id.netbleconnecting_cancel).performClick();  // Continue
        AppHost.pass(Duration.ofSeconds(36));
        Activity trouble = AppHost.follow();
        assertEquals(NetConnectingTroubleActivity.class, trouble.getClass());
        assertTrue(texts(trouble).contains("Trouble adding your Glasses?"));
    }

    @Test
    public void trackerOfAnotherAccountIsNotAdded() throws Exception {
        // A second account is made directly on the server, and its cookie is used to register the
        // card's MAC to that account before the app sees the card.
        String other = AppHost.server("POST", "/postEmailSignUp", null, "email=bob@example.com&password=secret2");
        AppHost.server("POST", "/addDevice", other, "mac=C0:11:22:33:44:66&type=Card");
        FakeTracker card = FakeTracker.dialog("C0:11:22:33:44:66", "Orbit Card");

        Activity connecting = search(R.id.pt_card_button);
        card.advertise();

        assertTrue(await(Duration.ofSeconds(5), () -> texts(connecting).contains("This tracker belongs to another account. What can I do?")));
        // Neither the service nor the local database may keep the refused card.
        assertTrue(AppHost.service.getConnStateList().isEmpty());
        assertTrue(BleConnectedRecordDBManager.getInstance().getRecordList().isEmpty());
    }

    @Test
    public void noTrackerIsAddedBeyondTheLimit() throws Exception {
        String cookie = AppHost.service.getEmailIDCookie();
        // Fills the account up to the service's limit, one Key per MAC; for example, i = 1 gives
        // C0:11:22:33:45:01 named Key1.
        for (int i = 1; i <= BleProfileService.LINK_DEVICE_MAX; i++) {
            AppHost.server("POST", "/addDevice", cookie, "mac=C0:11:22:33:45:0" + i + "&type=Key&name=Key" + i);
        }
        String me = AppHost.server("GET", "/users/me", cookie, null);
        // The regex keeps only the hex value of the first "_id" in the /users/me reply. That id
        // verifies the account's email, with no cookie.
        AppHost.server("GET", "/verifyEmail?id=" + me.replaceAll("^.*?\"_id\":\"([0-9a-f]+)\".*$", "$1"), null, null);
        AppHost.service.Command24_CheckEmailVerified();
        // The app rechecks verification, and the test waits for login state 0 before opening the
        // main screen.
        assertTrue(await(Duration.ofSeconds(5), () -> AppHost.service.getEmailLogInState() == 0));
        // The scan and location permissions are granted before the main screen launches.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Activity main = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), NetMainActivity.class));
        // Waits until the service lists as many trackers as the limit allows.
        assertTrue(await(Duration.ofSeconds(5), () -> AppHost.service.getConnStateList().size() == BleProfileService.LINK_DEVICE_MAX));

        // At the limit, the add button only shows a toast; follow returning the main screen shows
        // that no add screen was started.
        main.findViewById(R.id.map_addneworbit).performClick();
        assertEquals("You have reached the maximum number of trackers.", ShadowToast.getTextOfLatestToast());
        assertEquals(main, AppHost.follow());
    }
}
