/*
 * Tests firmware updates end to end. A test either signs in with a registered tracker or opens the
 * forced Card update screen, then answers the update dialog. After that it plays the tag in its
 * update mode through NordicBootloader or SuotaTarget. Each update mode takes over the tag's next
 * GATT connection, answers the app's writes through the main looper and collects the image bytes.
 * Those bytes are then compared with the bundled asset. The await helper advances app time and
 * real time together, so the app, the DFU service and the tag's posted replies all progress. An
 * update mode is created only after the app's last write shows it told the tag to restart, because
 * its constructor takes the tag out of range and intercepts connections.
 */
package com.dorsavik.android.orbit.activity_net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.FakeTracker;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.nordicdfuactivity.DfuService;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.SharedPreferencesHelper;
import com.dorsavik.android.suta.data.Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Firmware updates: Nordic DFU and Dialog SUOTA from the main screen, and the forced SUOTA
 * update of a new Card. The tag's update modes are played here (NordicBootloader, SuotaTarget).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    // One tag per test: the app's databases outlive a test in this JVM.
    private static final String NORDIC = "C0:11:22:33:44:01", DIALOG = "C0:11:22:33:44:02", CARD = "C0:11:22:33:44:03",
            LATER = "C0:11:22:33:44:04", LEFT = "C0:11:22:33:44:0B";

    @Before
    public void setUp() throws Exception {
        // Bluetooth is on before AppHost.start, so the app starts with an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppHost.start();
    }

    /** Ends the service, so that it doesn't hear the next test's events. */
    @After
    public void tearDown() throws Exception {
        AppHost.endServiceAndStop();
    }

    @Test
    public void nordicTrackerIsUpdatedFromTheMainScreen() throws Exception {
        FakeTracker tracker = FakeTracker.nordicKey(NORDIC);
        // v1.08: older than the bundled ORBIT_v1.12.zip
        setVersion(tracker, new byte[]{108, 0});
        signInWithTracker(NORDIC, "Key", "Nor_001");
        // Accepting the update prompt is what makes the app tell the tag to switch to its update
        // mode.
        tap(awaitDialog(R.string.dfu_service_title), R.id.yes);

        BluetoothGattCharacteristic product = characteristic(tracker, Constant.PRODUCT_TYPE_SERVICE_UUID,
                Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID);
        // The first byte 0xAA in the app's last write to the product characteristic is the point
        // at which the test plays the tag as restarted.
        assertTrue(await(() -> product.getValue()[0] == (byte) 0xAA));
        // The supplier builds a fresh key at the same address; UpdateMode.restart calls it when
        // the bootloader is told to restart.
        NordicBootloader bootloader = new NordicBootloader(tracker, () -> FakeTracker.nordicKey(NORDIC));
        bootloader.advertise();
        // Switches relative paths to "/" and keeps the old folder. The finally block restores it
        // even if the update fails, so the rest of this JVM's run resolves paths as before.
        String appDirectory = workingDirectory("/");
        try {
            // Runs the main looper's pending work, so that the DFU service start queued by the app
            // has been recorded.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records started services without running them. The test therefore builds
            // DfuService from the intent the app started and runs its create and start command
            // itself.
            Robolectric.buildService(DfuService.class, shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()).create().startCommand(0, 1);
            // Sending a real image takes longer than the 30 s that the scan for the bootloader may take.
            AppHost.pass(Duration.ofSeconds(30));
            assertNotNull(awaitDialog(R.string.dfu_status_completed));
        } finally {
            workingDirectory(appDirectory);
        }
        // Everything written to the bootloader's packet characteristic must equal the
        // application.bin entry of the bundled zip.
        assertArrayEquals(zipEntry("ORBIT_v1.12.zip", "application.bin"), bootloader.image.toByteArray());
        // The device index is looked up by MAC; once updated, the tracker is no longer marked as
        // able to take an update.
        assertFalse(AppHost.service.isCandfu(AppHost.service.getBleDeviceIndex(NORDIC)));
        // The restarted tracker, made by the supplier, must be connected again.
        assertTrue(await(() -> AppHost.service.getConnectState(NORDIC) == Constant.STATE_CONNECTED));
    }

    @Test
    public void dialogTrackerIsUpdatedFromTheMainScreen() throws Exception {
        // Its software revision 1.05 is older than the bundled dialog_img/orbit_200.img.
        FakeTracker tracker = FakeTracker.dialog(DIALOG, "ORBIT");
        signInWithTracker(DIALOG, "Key", "Dia_001");
        tap(awaitDialog(R.string.dfu_service_title), R.id.yes);

        BluetoothGattCharacteristic rx = characteristic(tracker, Constant.RX_SERVICE_UUID, Constant.RX_CHAR_UUID);
        // The app's RX write with 0x30 at index 3 and 0x07 at index 4 is the point at which the
        // test plays the tag as restarted.
        assertTrue(await(() -> rx.getValue()[3] == 0x30 && rx.getValue()[4] == 0x07));
        SuotaTarget target = new SuotaTarget(tracker, () -> FakeTracker.dialog(DIALOG, "ORBIT"));
        target.advertise();

        assertNotNull(awaitDialog(R.string.dfu_status_completed));
        // The expected image is the asset plus its XOR byte, because the target collects every
        // byte the app writes as patch data.
        assertArrayEquals(image("orbit_200.img"), target.image.toByteArray());
        assertTrue(await(() -> AppHost.service.getConnectState(DIALOG) == Constant.STATE_CONNECTED));
    }

    @Test
    public void cardWithoutItsAddressIsUpdatedBeforeItIsAdded() throws Exception {
        // The card is created before the screen launches, so its device exists when the screen
        // connects.
        FakeTracker card = FakeTracker.dialog(CARD, "Orbit Card");
        // What the add screen starts for a Card that doesn't advertise its MAC (NetConnectingActivity).
        AppHost.launch(cardUpdate(CARD));
        tap(awaitDialog(R.string.dfu_service_title), R.id.yes);

        BluetoothGattCharacteristic rx = characteristic(card, Constant.RX_SERVICE_UUID, Constant.RX_CHAR_UUID);
        assertTrue(await(() -> rx.getValue()[3] == 0x30 && rx.getValue()[4] == 0x07));
        SuotaTarget target = new SuotaTarget(card, () -> FakeTracker.dialog(CARD, "Orbit Card"));
        target.advertise();

        assertNotNull(awaitDialog(R.string.dfu_status_completed));
        assertArrayEquals(image("card_200.img"), target.image.toByteArray());
    }

    @Test
    public void leavingTheCardsUpdatePromptClosesItsLink() throws Exception {
        FakeTracker card = FakeTracker.dialog(LEFT, "Orbit Card");
        // Built with a controller instead of AppHost.launch, so the test can drive the screen's
        // lifecycle to destroy itself.
        ActivityController<ForceDialogOTAActivity> screen = Robolectric.buildActivity(ForceDialogOTAActivity.class, cardUpdate(LEFT)).setup();
        assertNotNull(awaitDialog(R.string.dfu_service_title));
        screen.pause().stop().destroy();
        // The card's last GATT link is the one the screen opened, and leaving the screen must have
        // closed it.
        List<BluetoothGatt> links = shadowOf(card.device).getBluetoothGatts();
        assertTrue(shadowOf(links.get(links.size() - 1)).isClosed());
    }

    private static Intent cardUpdate(String mac) {
        // The extras the forced update screen reads: the card's MAC, its type, its hardware and a
        // firmware version of 0.
        return new Intent(RuntimeEnvironment.getApplication(), ForceDialogOTAActivity.class)
                .putExtra("com.dorsavik.android.orbit.extra_connecting_addr", mac)
                .putExtra("com.dorsavik.android.orbit.extra_connecting_type", "Card")
                .putExtra("com.dorsavik.android.orbit.extra_connecting_hardware", "Dia_001")
                .putExtra("com.dorsavik.android.orbit.extra_connecting_firmware", 0);
    }

    @Test
    public void laterKeepsTheTrackerAsItIs() throws Exception {
        FakeTracker tracker = FakeTracker.dialog(LATER, "ORBIT");
        signInWithTracker(LATER, "Key", "Dia_001");
        // Declines with "no". The five seconds give the app time to act if it were going to.
        tap(awaitDialog(R.string.dfu_service_title), R.id.no);
        AppHost.pass(Duration.ofSeconds(5));

        assertFalse(AppHost.service.isCandfu(AppHost.service.getBleDeviceIndex(LATER)));
        // The tag was not told to restart into its update mode.
        assertNotEquals(0x30, characteristic(tracker, Constant.RX_SERVICE_UUID, Constant.RX_CHAR_UUID).getValue()[3]);
    }

    @Test
    public void firmwareFilesAreChosenFromTheAssets() {
        // A Nordic key's boot version picks the plain build (v1.xx) or the DC-DC one (v2.xx, counted without the 2).
        assertEquals("ORBIT_v1.12.zip", MyApplication.getDFUFile("Nor_001", "Key", 108));
        // For example, Nor_001 with boot version 108 picks ORBIT_v1.12.zip, whose version counts
        // as 112.
        assertEquals(112, MyApplication.getDFUFileVersion("Nor_001", "Key", 108, "ORBIT"));
        assertEquals("ORBIT_v2.15.zip", MyApplication.getDFUFile("Nor_002", "Key", 10));
        assertEquals(15, MyApplication.getDFUFileVersion("Nor_002", "Key", 10, "ORBIT"));
        // Dialog products: the image of their type in dialog_img, its version the three digits before ".img".
        assertEquals("glasses_200.img", MyApplication.getDialogFile("Dia_001", "Glasses"));
        // The version comes from the file name glasses_200.img, not from the tag's 105 passed in.
        assertEquals(200, MyApplication.getDFUFileVersion("Dia_001", "Glasses", 105, "Glasses"));
        assertEquals("key531_200.img", MyApplication.getDialogFile("orbit531", "Key"));
        assertEquals("stctracker_200.img", MyApplication.getDialogFile("Dia_001", "STC Tracker"));
        assertEquals(20, MyApplication.getDFUFileVersion("Nor_001", "Wallet", 108, "ORBIT"));
    }

    /** The tag's firmware version as its version characteristic gives it (before the app connects). */
    private static void setVersion(FakeTracker tracker, byte[] version) {
        // A separate link with an empty callback, used only to reach the tag's version
        // characteristic before the app connects.
        BluetoothGatt probe = tracker.device.connectGatt(RuntimeEnvironment.getApplication(), false,
                new BluetoothGattCallback() {
                });
        // Services are discovered on the probe first, so that getService finds the version
        // service.
        probe.discoverServices();
        probe.getService(Constant.VERSION_SERVICE_UUID).getCharacteristic(Constant.VERSION_CHARACTERISTIC_UUID)
                .setValue(version);
        probe.close();
    }

    /** A characteristic of the tag as the app's last link to it has it (what the app wrote last). */
    private static BluetoothGattCharacteristic characteristic(FakeTracker tracker, UUID service, UUID uuid) {
        // getBluetoothGatts lists every link opened to the device in order. The last one is the
        // newest, which is the app's link or, after the switch, the link an update mode took.
        List<BluetoothGatt> links = shadowOf(tracker.device).getBluetoothGatts();
        return links.get(links.size() - 1).getService(service).getCharacteristic(uuid);
    }

    /** The account and its tracker on the server, as the add screens leave them; then the user signs in. */
    private static void signInWithTracker(String mac, String type, String hardware) throws Exception {
        // The sign-up goes to the server directly, and its reply is the cookie that registers the
        // tracker with category Keys.
        String cookie = AppHost.server("POST", "/postEmailSignUp", null, "email=ann@example.com&password=secret1&firstName=Ann"
                + "&lastName=Lee&privacyPolicyFlag=true&newFeaturesFlag=true");
        AppHost.server("POST", "/addDevice", cookie, "mac=" + mac + "&name=ORBIT&type=" + type + "&hardware=" + hardware + "&category=Keys");
        // The permission flag is set before the sign-in screen launches.
        SharedPreferencesHelper.getInstance().setPermissionFlag(true);
        Activity signIn = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), NetSignInActivity.class));
        ((EditText) signIn.findViewById(R.id.createaccount_email)).setText("ann@example.com");
        ((EditText) signIn.findViewById(R.id.createaccount_password)).setText("secret1");
        signIn.findViewById(R.id.button_signin).performClick();
        // Once the sign-in screen finishes, the next started activity must be the main screen.
        AppHost.await(signIn::isFinishing);
        assertEquals(NetMainActivity.class, AppHost.follow().getClass());
    }

    /** Lets time pass for the app as for the tag and the DFU service (at most 20 s), until the condition holds. */
    private static boolean await(BooleanSupplier condition) throws Exception {
        // At most 400 rounds of 50 ms, which is 20 s of app time. Thread.sleep also gives real
        // time to threads outside the main looper, such as the DFU service's work.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppHost.pass(Duration.ofMillis(50));
        }
        // The condition is checked once more after the loop, so a caller gets false if the time
        // runs out.
        return condition.getAsBoolean();
    }

    /** The dialog on screen that shows the text, once it is there; null if it doesn't come. */
    private static Dialog awaitDialog(int text) throws Exception {
        String wanted = RuntimeEnvironment.getApplication().getString(text);
        // A one-element array, because the lambda can't assign a local variable.
        Dialog[] found = new Dialog[1];
        await(() -> {
            // Every round scans all dialogs shown so far. isShowing skips dismissed ones, and if
            // several match, the last one wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && AppHost.texts(dialog.getWindow().getDecorView()).contains(wanted)) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void tap(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Runs the click's posted work on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] zipEntry(String asset, String entry) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open(asset))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().equals(entry)) {
                    // readAllBytes reads only the current entry. A missing entry gives null, which
                    // makes the caller's assertArrayEquals fail.
                    return zip.readAllBytes();
                }
            }
        }
        return null;
    }

    /** A SUOTA image of dialog_img as it goes to the tag: its bytes and their XOR as the last one. */
    private static byte[] image(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("dialog_img/" + name)) {
            byte[] bytes = in.readAllBytes();
            // copyOf adds one zero byte at the end, and the loop XORs every byte into it; for
            // example, {1, 2, 3} becomes {1, 2, 3, 0}.
            byte[] sent = Arrays.copyOf(bytes, bytes.length + 1);
            for (byte b : bytes) {
                sent[bytes.length] ^= b;
            }
            return sent;
        }
    }

    /**
     * Sets the folder that relative paths resolve against and returns the one before. Android runs an
     * app in "/", and Nordic's library names the entries of a firmware zip by their path resolved
     * against it (its DfuArchiveInputStream); this JVM runs in the project's folder.
     */
    private static String workingDirectory(String dir) throws Exception {
        // Reaches java.io.File's private file-system object and its userDir field by reflection.
        // The caller receives the previous value so it can restore it.
        Field fs = File.class.getDeclaredField("fs");
        fs.setAccessible(true);
        Object fileSystem = fs.get(null);
        Field userDir = fileSystem.getClass().getDeclaredField("userDir");
        userDir.setAccessible(true);
        String before = (String) userDir.get(fileSystem);
        userDir.set(fileSystem, dir);
        return before;
    }

    /**
     * The tag restarted into an update mode: its link drops, it advertises the update service, takes
     * the app's connection and answers it (received); on the last command it restarts as a tracker.
     * What it sends reaches the app later, on the main looper.
     */
    private abstract static class UpdateMode extends BluetoothGattCallback {
        /**
         * The tracker whose address and device the update mode takes over.
         */
        final FakeTracker tracker;
        /**
         * Called on restart to bring the tag back as an ordinary tracker.
         */
        final Supplier<FakeTracker> restart;
        final BluetoothGattService service;
        /**
         * Collects the image bytes the app writes, for the test to compare with the asset.
         */
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        /**
         * Every reply is posted here, so the app only hears it when the main looper runs, as with
         * a real radio.
         */
        final Handler air = new Handler(Looper.getMainLooper());
        BluetoothGatt gatt;
        /**
         * The app's own callback for this link; the update mode stands in front of it and forwards
         * to it.
         */
        BluetoothGattCallback app;

        UpdateMode(FakeTracker tracker, Supplier<FakeTracker> restart, UUID service) {
            this.tracker = tracker;
            this.restart = restart;
            this.service = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // The tag first stops being reachable as a tracker; the next connection to its device
            // then goes to accept instead of the tag.
            tracker.goOutOfRange();
            shadowOf(tracker.device).setGattConnectionInterceptor(this::accept);
        }

        BluetoothGattCharacteristic add(BluetoothGattService to, UUID uuid, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Characteristics that notify get a CCCD descriptor, so the app can enable
            // notifications on them.
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(Constant.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            to.addCharacteristic(c);
            return c;
        }

        /** One advertisement, with the update service's UUID, to the app's running scans. */
        void advertise() {
            // A 31-byte little-endian record: five fixed bytes, then the service UUID's low 64
            // bits followed by its high 64 bits, with zeros after.
            ByteBuffer record = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 1, 6, 17, 7})
                    .putLong(service.getUuid().getLeastSignificantBits()).putLong(service.getUuid().getMostSignificantBits());
            ScanResult result = new ScanResult(tracker.device, ScanRecord.parseFromBytes(record.array()), -50, System.nanoTime());
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            // Iterates over a copy, so a scan callback that starts or stops a scan doesn't change
            // the list being walked.
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                List<ScanFilter> filters = scan.scanFilters();
                // A scan without filters takes every result; otherwise one matching filter is
                // enough.
                boolean matches = filters == null || filters.isEmpty();
                for (int i = 0; !matches && i < filters.size(); i++) {
                    matches = filters.get(i).matches(result);
                }
                if (matches) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }

        /**
         * Makes the update service discoverable on the new link. It then keeps the app's callback,
         * installs itself in its place and reports the connection later through the main looper.
         */
        private void accept(BluetoothGatt newGatt) {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            app = shadowOf(newGatt).getGattCallback();
            shadowOf(newGatt).setGattCallback(this);
            air.post(() -> shadowOf(newGatt).notifyConnection(tracker.address));
        }

        abstract void received(BluetoothGattCharacteristic c, byte[] value);

        /**
         * Sets the value and calls the app's characteristic-changed callback in one posted step,
         * so the app reads the value sent with that notification.
         */
        void notify(BluetoothGattCharacteristic c, byte[] value) {
            air.post(() -> {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            });
        }

        /**
         * Brings the tracker back through the supplier, then reports the update link as
         * disconnected.
         */
        void restart() {
            air.post(() -> {
                restart.get();
                shadowOf(gatt).notifyDisconnection(tracker.address);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Like every callback below, it is forwarded to the app through the main looper
            // instead of at once.
            air.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            air.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            air.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            air.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            air.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // received gets a copy of the bytes as written. The app's write callback is posted
            // before received posts any reply, so the app sees the write complete first.
            byte[] value = c.getValue().clone();
            air.post(() -> app.onCharacteristicWrite(g, c, status));
            received(c, value);
        }
    }

    /**
     * Nordic's legacy DFU bootloader (no version characteristic): start with the image sizes, the init
     * packet, packet receipts, the image, validate, activate and reset.
     */
    private static class NordicBootloader extends UpdateMode {
        final BluetoothGattCharacteristic control, packet;
        /**
         * command is the last value written to control and decides what a packet write means;
         * receipts is the notification interval, and packets counts the packets of the image.
         */
        int command, size, receipts, packets;

        NordicBootloader(FakeTracker tracker, Supplier<FakeTracker> restart) {
            super(tracker, restart, UUID.fromString("00001530-1212-efde-1523-785feabcd123"));
            control = add(service, UUID.fromString("00001531-1212-efde-1523-785feabcd123"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            packet = add(service, UUID.fromString("00001532-1212-efde-1523-785feabcd123"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        }

        @Override
        void received(BluetoothGattCharacteristic c, byte[] v) {
            if (c == control) {
                // Command 2 with a second byte of 1, and command 4, are confirmed at once. Command
                // 8 sets the receipt interval from two little-endian bytes, and command 5 restarts
                // the tag.
                command = v[0];
                if (v[0] == 2 && v[1] == 1 || v[0] == 4) {
                    respond(v[0]);
                } else if (v[0] == 8) {
                    receipts = v[1] & 0xff | (v[2] & 0xff) << 8;
                } else if (v[0] == 5) {
                    restart();
                }
            } else if (command == 1) {
                // After command 1, the packet write is read as sizes, and its little-endian int at
                // byte offset 8 becomes the expected image size.
                size = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
                respond(1);
            } else if (command == 3) {
                image.write(v, 0, v.length);
                // Once the collected bytes reach that size, command 3 is confirmed. Before that,
                // every receipts-th packet gets a 0x11 notice with the byte count so far; for
                // example, with receipts 10 it comes after packets 10, 20 and so on.
                if (image.size() == size) {
                    respond(3);
                } else if (receipts > 0 && ++packets % receipts == 0) {
                    notify(control, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11)
                            .putInt(image.size()).array());
                }
            }
        }

        private void respond(int command) {
            // Each confirmation is 0x10, the command, then 1.
            notify(control, new byte[]{0x10, (byte) command, 1});
        }
    }

    /**
     * Dialog's SUOTA service (with the tag's product service): a memory device write starts an image
     * (status 0x10), each block of the patch length set is confirmed (0x02), so is the end signal;
     * the reboot signal restarts the tag.
     */
    private static class SuotaTarget extends UpdateMode {
        final BluetoothGattCharacteristic status;
        /**
         * blockLength is the patch length the app set; blockReceived counts the bytes of the
         * current block.
         */
        int blockLength, blockReceived;

        SuotaTarget(FakeTracker tracker, Supplier<FakeTracker> restart) {
            super(tracker, restart, Statics.SPOTA_SERVICE_UUID_OLD);
            int write = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
            add(service, Statics.SPOTA_MEM_DEV_UUID_OLD, write);
            add(service, Statics.SPOTA_GPIO_MAP_UUID_OLD, write);
            add(service, Statics.SPOTA_MEM_INFO_UUID_OLD, BluetoothGattCharacteristic.PROPERTY_READ);
            add(service, Statics.SPOTA_PATCH_LEN_UUID_OLD, write);
            add(service, Statics.SPOTA_PATCH_DATA_UUID_OLD, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            status = add(service, Statics.SPOTA_SERV_STATUS_UUID_OLD,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            add(service, Constant.ORBIT_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
        }

        @Override
        void received(BluetoothGattCharacteristic c, byte[] v) {
            if (c.getUuid().equals(Statics.SPOTA_MEM_DEV_UUID_OLD)) {
                // The memory device write is read as a little-endian int from its first four
                // bytes.
                int signal = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (signal == 0xFD000000) {
                    restart();
                } else {
                    // 0xFE000000 gets status 0x02; any other value except the restart one gets
                    // 0x10.
                    notify(status, new byte[]{(byte) (signal == 0xFE000000 ? 0x02 : 0x10)});
                }
            } else if (c.getUuid().equals(Statics.SPOTA_PATCH_LEN_UUID_OLD)) {
                // The block length is taken from the first two bytes, little-endian.
                blockLength = v[0] & 0xff | (v[1] & 0xff) << 8;
            } else if (c.getUuid().equals(Statics.SPOTA_PATCH_DATA_UUID_OLD)) {
                image.write(v, 0, v.length);
                blockReceived += v.length;
                // When a block is complete, the counter starts again at zero and the block is
                // confirmed with 0x02.
                if (blockReceived == blockLength) {
                    blockReceived = 0;
                    notify(status, new byte[]{0x02});
                }
            }
        }
    }
}
