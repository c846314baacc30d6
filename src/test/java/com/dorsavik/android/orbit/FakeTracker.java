package com.dorsavik.android.orbit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.dorsavik.android.orbit.utility.Constant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays a tracker tag through Robolectric's Bluetooth shadows. It advertises the markers of
 * strings_tracker.xml to the app's running scans (BluetoothLeScanner and startLeScan), accepts the
 * app's GATT connection with the services that ProximityManager looks up (NORDIC: immediate alert,
 * battery, settings, version, hardware version, product type, alarm delay; DIALOG: the RX/TX command
 * service, the ORBIT product service and device information), answers reads and writes, pushes
 * battery, version and settings when the app subscribes, and can press its button and go out of range.
 * Callbacks come on the main looper: idle it (e.g. shadowOf(getMainLooper()).idleFor(...)).
 * The code does not say which notification a button press is: here a NORDIC press notifies the
 * settings characteristic with {@link #NORDIC_PRESS}, a DIALOG press sends the frame {@link #DIALOG_PRESS}
 * on TX; BleProfileService must read the same.
 */
public class FakeTracker {
    public static final byte[] NORDIC_PRESS = {0x01};
    public static final byte[] DIALOG_PRESS = frame(0x10, 0x01, 0x01);
    private static final UUID CCCD = Constant.CCCD;

    public final String address;
    public final BluetoothDevice device;
    private final boolean dialog;
    private final byte[] record;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGattCharacteristic battery, settings, tx, software;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean inRange = true;
    private boolean connectPending;
    private int batteryLevel = 90;
    private int alertLevel = -1;
    private final int rssi = -60;

    /** The basic key: Nordic hardware (Nor_001), key network, named "ORBIT". */
    public static FakeTracker nordicKey(String address) {
        return new FakeTracker(address, false, R.string.NORDIC_NETUUID, "ORBIT", "Nor_001");
    }

    /** A Dialog product (Dia_001) on the Dialog network, e.g. "ORBIT" (key), "Orbit Card", "Orbit Protect". */
    public static FakeTracker dialog(String address, String name) {
        return new FakeTracker(address, true, R.string.DIALOG_NETUUID, name, "Dia_001");
    }

    private FakeTracker(String address, boolean dialog, int network, String name, String hardware) {
        this.address = address;
        this.dialog = dialog;
        // Flags, the advertised service 0xF000, the network's service data with the MAC byte-reversed, the name.
        String mac = new StringBuilder(address.replace(":", "")).reverse().toString();
        StringBuilder hex = new StringBuilder("020105" + "030300f0"
                + RuntimeEnvironment.getApplication().getString(network));
        for (int i = 0; i < 12; i += 2) {
            hex.append(mac.charAt(i + 1)).append(mac.charAt(i));
        }
        hex.append(String.format("%02x09", name.length() + 1));
        for (char ch : name.toCharArray()) {
            hex.append(String.format("%02x", (int) ch));
        }
        record = new byte[hex.length() / 2];
        for (int i = 0; i < record.length; i++) {
            record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        if (dialog) {
            BluetoothGattService rx = service(Constant.RX_SERVICE_UUID);
            add(rx, Constant.RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
            tx = add(rx, Constant.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            add(service(Constant.ORBIT_SERVICE_UUID), Constant.ORBIT_CHARACTERISTIC_UUID, rw(), new byte[]{1});
            BluetoothGattService info = service(Constant.DEVICE_INFO_SERVICE_UUID);
            software = add(info, Constant.DIALOG_SOFTWAREVERSION_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ, ascii("1.05"));
            add(info, Constant.MODEL_NUMBER_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ, ascii(hardware));
            add(info, Constant.MANUFACTURER_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ, ascii(Constant.HW_DIALOG_V1_DEFAULT));
        } else {
            add(service(Constant.IMMEDIATE_ALERT_SERVICE_UUID), Constant.ALERT_LEVEL_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[]{0});
            battery = add(service(Constant.BATTERY_SERVICE_UUID), Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{(byte) batteryLevel});
            settings = add(service(Constant.RTRIVR_SETTINGS_SERVICE_UUID), Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID,
                    rw() | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{0});
            add(service(Constant.VERSION_SERVICE_UUID), Constant.VERSION_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{6, 1});
            add(service(Constant.HARDWARE_VERSION_SERVICE_UUID), Constant.HARDWARE_VERSION_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ, ascii(hardware));
            add(service(Constant.PRODUCT_TYPE_SERVICE_UUID), Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID, rw(), new byte[]{1});
            add(service(Constant.ALARMDELAY_SERVICE_UUID), Constant.ALARMDELAY_CHARACTERISTIC_UUID, rw(), new byte[]{5});
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The raw advertising bytes (what RtrivrClass gets as advUUID). */
    public byte[] scanRecord() {
        return record.clone();
    }

    /** Sends one advertisement to every scan the app is running now (nothing while out of range). */
    public void advertise() {
        if (!inRange) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                List<ScanFilter> filters = scan.scanFilters();
                boolean matches = filters == null || filters.isEmpty();
                for (int i = 0; !matches && i < filters.size(); i++) {
                    matches = filters.get(i).matches(result);
                }
                if (matches && scan.scanCallback() != null) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record.clone());
        }
    }

    /** The button on the tag: the app should find the phone. A press is notified once, not kept as the settings value. */
    public void pressButton() {
        if (dialog) {
            send(tx, DIALOG_PRESS);
        } else {
            byte[] idle = settings.getValue();
            send(settings, NORDIC_PRESS);
            handler.post(() -> settings.setValue(idle));
        }
    }

    /** The firmware a DIALOG tag reports (software revision, e.g. "2.00"), for connections from now on. */
    public void setFirmware(String version) {
        software.setValue(ascii(version));
    }

    /** A new battery level, notified to a connected app. */
    public void setBattery(int percent) {
        batteryLevel = percent;
        if (dialog) {
            send(tx, frame(0x40, 0x02, percent));
        } else {
            send(battery, new byte[]{(byte) percent});
        }
    }

    /** The last alert level the app wrote (NORDIC immediate alert; DIALOG alarm command: 2 ring, 0 stop), -1 if none. */
    public int lastAlertLevel() {
        return alertLevel;
    }

    /** The link drops as the tag leaves range; the tag no longer advertises or accepts connections. */
    public void goOutOfRange() {
        inRange = false;
        if (gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** Back in range: a connection the app asked for meanwhile (e.g. reconnect()) now succeeds. */
    public void comeBackInRange() {
        inRange = true;
        if (connectPending && gatt != null && !shadowOf(gatt).isClosed()) {
            connectPending = false;
            shadowOf(gatt).notifyConnection(address);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        shadow.setRssi(rssi);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
    }

    /** What the tag does with a write from the app. */
    private void received(BluetoothGattCharacteristic c) {
        byte[] v = c.getValue();
        if (c.getUuid().equals(Constant.ALERT_LEVEL_CHARACTERISTIC_UUID)) {
            alertLevel = v[0] & 0xFF;
        } else if (c.getUuid().equals(Constant.RX_CHAR_UUID) && v.length > 5) {
            if (v[3] == 0x10 && v[4] == 0x02) {
                alertLevel = v[5];
            } else if (v[3] == 0x40 && v[4] == 0x02) {
                send(tx, frame(0x40, 0x02, batteryLevel));
            }
        }
    }

    /** Sends a notification, later on the main looper, as the stack would. */
    private void send(BluetoothGattCharacteristic c, byte[] value) {
        handler.post(() -> {
            if (gatt != null && app != null && inRange && shadowOf(gatt).isConnected()) {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            }
        });
    }

    /** A frame in the app's command format (Constant.cmd_*): 55 AA, payload length, command, item, payload, checksum. */
    private static byte[] frame(int command, int item, int... payload) {
        byte[] f = new byte[6 + payload.length];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) payload.length;
        f[3] = (byte) command;
        f[4] = (byte) item;
        for (int i = 0; i < payload.length; i++) {
            f[5 + i] = (byte) payload[i];
        }
        byte sum = 0;
        for (int i = 2; i < f.length - 1; i++) {
            sum = (byte) (sum - f[i]);
        }
        f[f.length - 1] = sum;
        return f;
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    private static int rw() {
        return BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Stands between the stack's shadow and the app's callback: the tag's side of the link. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && !inRange) {
                connectPending = true;
                return;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            received(c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            BluetoothGattCharacteristic c = d.getCharacteristic();
            if (d.getValue() != null && d.getValue()[0] != 0 && c != tx) {
                send(c, c.getValue());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            app.onReadRemoteRssi(g, value, status);
        }
    }
}
