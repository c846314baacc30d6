/*
 * Robolectric tests drive the app end to end through AppHost and FakeTracker. signIn creates an
 * account on the server (with a bound tracker when given a mac), signs in on the sign-in screen
 * and waits for the tracker to connect. Tests then send system broadcasts or push messages and
 * check the service's state, toasts, dialogs and the notifications that the NotificationManager
 * shadow holds. The await helper moves the app's clock in 250 ms steps while it polls. tearDown
 * ends the service, so each test starts a fresh one through AppHost.start.
 */
package com.dorsavik.android.orbit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.FakeTracker;
import com.dorsavik.android.orbit.Camera.CameraActivity;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.NetMainActivity;
import com.dorsavik.android.orbit.activity_net.NetSignInActivity;
import com.dorsavik.android.orbit.activity_net.StartFlashActivity;
import com.dorsavik.android.orbit.fcm.MyFirebaseMessagingService;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.SharedPreferencesHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The remote camera, the boot, Bluetooth and network receiver, push messages and the
 * notifications that open the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    // One tag per test: the app's databases outlive a test in this JVM.
    private static final String CAMERA = "C0:11:22:33:55:01", RELAY = "C0:11:22:33:55:02", PUSH = "C0:11:22:33:55:03";
    /**
     * The Robolectric application that the shadows, the broadcasts and the notification manager
     * below all share.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Session cookie that signIn keeps from the sign-up reply; later server calls in the same
     * test, such as the rename, pass it to act as that user.
     */
    private String cookie;

    @Before
    public void setUp() {
        // Each test starts with Bluetooth on; the Bluetooth test turns it off and on again through
        // this shadow.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Ends the service, so that it doesn't hear the next test's events. */
    @After
    public void tearDown() throws Exception {
        AppHost.endServiceAndStop();
    }

    @Test
    public void trackerButtonTakesAPictureWhileTheCameraIsOpen() throws Exception {
        FakeTracker tracker = FakeTracker.nordicKey(CAMERA);
        signIn(CAMERA);
        // The shadow gets one camera and the permissions are granted before the click, since the
        // camera screen is expected to open next.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES);
        AppHost.current().findViewById(R.id.map_camera_button).performClick();
        // follow hands back the activity that the click started, which must be the camera screen.
        assertEquals(CameraActivity.class, AppHost.follow().getClass());

        tracker.pressButton();
        // The await result is not asserted here; the next line fails instead when no toast came in
        // time.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.camera_picture_saved), ShadowToast.getTextOfLatestToast());
        // The first insert the content resolver recorded went to the external images table, so the
        // picture was stored through MediaStore.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        // The phone doesn't ring for that press.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void bootStartsTheServiceWhenTheAppRunsInBackground() {
        DateUtil.saveRunBackgroundFlag(app, true);
        // Draining the started-service queue first leaves only the starts made after the boot
        // broadcast, so the check below can't pass on the start requested at application creation.
        while (shadowOf(app).getNextStartedService() != null) {
            // the start that MyApplication.onCreate asked for
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the app's receiver before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleProfileService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bluetoothAndNetworkChangesReachTheService() throws Exception {
        FakeTracker.nordicKey(RELAY);
        signIn(RELAY);

        // The adapter shadow is switched off before the STATE_OFF broadcast, so a receiver that
        // reads the adapter sees the same state the intent reports.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(await(() -> AppHost.service.getConnectState(RELAY) == Constant.STATE_DISCONNECTED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(await(() -> AppHost.service.getConnectState(RELAY) == Constant.STATE_CONNECTED));

        // Renamed on another phone; the list is fetched again when Wi-Fi comes back.
        AppHost.server("POST", "/updateDevice", cookie, "mac=" + RELAY + "&name=Car%20keys");
        // A NETWORK_STATE_CHANGED broadcast carrying a connected TYPE_WIFI NetworkInfo, the event
        // after which the device list is read from the server again.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        // The tracker's index is read once; the new name must show up in the service's entry at
        // that index.
        int index = AppHost.service.getBleDeviceIndex(RELAY);
        assertTrue(AppHost.await(() -> "Car keys".equals(AppHost.service.getDeviceName(index))));
    }

    @Test
    public void pushForATrackerShowsItsMessageOnTheMainScreen() throws Exception {
        FakeTracker.nordicKey(PUSH);
        signIn(PUSH);

        // An "aps" payload whose newID is the tracker's mac; its alert text must appear both in a
        // showing dialog and as the first notification's text.
        push("aps", "{\"newID\":\"" + PUSH + "\",\"alert\":\"Your keys were left behind\"}");
        assertNotNull(awaitDialog("Your keys were left behind"));
        assertEquals("Your keys were left behind", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void ticketProtectAndContactPushesNotify() throws Exception {
        signIn(null);
        // A ticket push names no tracker, so this test signs in without one.
        push("aps", "{\"ticket_id\":\"12\",\"alert\":\"An agent replied\"}");
        assertEquals("An agent replied", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Arguments come in key/value pairs, so these build a data map with a "protect" (or
        // "contact") key and a "message".
        push("protect", "bob@example.com", "message", "Bob needs help");
        push("contact", "bob@example.com", "message", "Bob added you as a contact");
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications()) {
            texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(texts.contains("Bob needs help"));
        assertTrue(texts.contains("Bob added you as a contact"));
        // Of these pushes, the contact one is also expected to raise a dialog.
        assertNotNull(awaitDialog("Bob added you as a contact"));
    }

    @Test
    public void notificationOpensTheApp() throws Exception {
        // Only the app is started; a contact push needs no sign-in to post its notification.
        AppHost.start();
        push("contact", "bob@example.com", "message", "Bob added you as a contact");
        // Sending the notification's PendingIntent records a started activity on the shadow
        // application, and that activity must be the flash screen.
        notifications().get(0).contentIntent.send();
        assertEquals(StartFlashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A message from Firebase Cloud Messaging, as the app's messaging service gets it. */
    private static void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("orbit@fcm.googleapis.com");
        // data holds keys at even positions and values at odd ones; an odd count makes data[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // A new messaging service is built and created for each message, and onMessageReceived is
        // called on it directly.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        // Idling runs what the service posted to the main looper, such as dialogs and
        // notifications, before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Lets time pass (at most 10 s on the app's clock) until the condition holds. */
    private static boolean await(BooleanSupplier condition) throws Exception {
        // At most 40 rounds of 25 ms real sleep plus 250 ms on the app's clock: 40 × 250 ms = 10 s
        // of app time and about 1 s of real time.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            AppHost.pass(Duration.ofMillis(250));
        }
        // The condition is checked once more after the loop; false means the time ran out, and
        // each caller decides whether to assert on it.
        return condition.getAsBoolean();
    }

    private static Dialog awaitDialog(String text) throws Exception {
        // A one-element array lets the lambda hand the match back out.
        Dialog[] found = new Dialog[1];
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only dialogs still showing count; when several hold the text, the last one in
                // the shown list wins.
                if (dialog.isShowing() && AppHost.texts(dialog.getWindow().getDecorView()).contains(text)) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        // null when no showing dialog held the text within the await budget.
        return found[0];
    }

    /** An account (with its tracker, connected, when mac is given) on the server; the user signs in on the phone. */
    private void signIn(String mac) throws Exception {
        AppHost.start();
        // The account is created directly on the server, not through the app, and the reply is
        // kept as the session cookie.
        cookie = AppHost.server("POST", "/postEmailSignUp", null, "email=ann@example.com&password=secret1&firstName=Ann"
                + "&lastName=Lee&privacyPolicyFlag=true&newFeaturesFlag=true");
        if (mac != null) {
            // The tracker is bound to the account before the phone signs in, so the app learns of
            // it from the server after sign-in.
            AppHost.server("POST", "/addDevice", cookie, "mac=" + mac + "&name=Keys&type=Key&hardware=Nor_001&category=Keys");
        }
        SharedPreferencesHelper.getInstance().setPermissionFlag(true);
        Activity signIn = AppHost.launch(new Intent(app, NetSignInActivity.class));
        ((EditText) signIn.findViewById(R.id.createaccount_email)).setText("ann@example.com");
        ((EditText) signIn.findViewById(R.id.createaccount_password)).setText("secret1");
        signIn.findViewById(R.id.button_signin).performClick();
        // The sign-in screen finishes once sign-in has succeeded; only then is the next activity
        // checked.
        AppHost.await(signIn::isFinishing);
        assertEquals(NetMainActivity.class, AppHost.follow().getClass());
        if (mac != null) {
            // With a tracker, this waits until the service reports it connected, so each test
            // starts from a connected tag.
            assertTrue(await(() -> AppHost.service.getConnectState(mac) == Constant.STATE_CONNECTED));
        }
    }
}
