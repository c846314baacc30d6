/*
 * Manages one BLE GATT client connection and runs GATT operations one at a time through a request
 * queue. connectGattRequest opens the link. The nested BleManagerGattCallback then receives stack
 * events, forwards them to the E callbacks, and starts service discovery 600 ms after connecting.
 * Once services are found, it picks the NORDIC or DIALOG profile and builds a deque of setup
 * requests, which always runs before requests added through enqueue. A busy flag lets only one
 * request run at a time; a success callback clears it 300 ms later. The adapter receiver, the
 * callback and closeBleGatt all reset the shared fields gatt, connected, connectionState,
 * closeOnDisconnect and reSettingsCount.
 */
package com.dorsavik.android.orbit.multiconnectprofile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.error.GattError;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.ParserUtils;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Base manager for a single BLE GATT connection.
 *
 * @param <E> the callbacks type
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    public static final String TAG = "BleManager";

    /**
     * Profile names used by getProfileName and setProfileName; onServicesDiscovered compares
     * against these exact strings to pick a setup list, so any other string gets neither setup
     * path.
     */
    public static final String NORDIC_PROFILE = "NORDIC";
    public static final String DIALOG_PROFILE = "DIALOG";
    public static final String DEFAULT_PROFILE = NORDIC_PROFILE;

    private static int delayMs = 500;
    /**
     * Client configuration descriptor. Every notify or indicate toggle below sets the local flag
     * with setCharacteristicNotification and then writes this descriptor on the peer. Only that
     * descriptor write produces the onDescriptorWrite callback that frees the queue.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Service and characteristic looked up by enableServiceChangedIndications; if either is
     * missing, that request ends with false and the queue moves on.
     */
    private static final UUID GENERIC_ATTRIBUTE_SERVICE_UUID = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_CHANGED_CHARACTERISTIC_UUID = UUID.fromString("00002A05-0000-1000-8000-00805f9b34fb");
    /**
     * Listens for adapter on/off changes from construction until closeBleGatt or a failed
     * connectGattRequest unregisters it; after that, this instance no longer sees adapter changes.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        /**
         * Converts the Bluetooth state to String.
         * //将蓝牙连接状态转换为字符串。
         * @param state the current state. See {@link BluetoothAdapter#EXTRA_STATE }.
         * @return state as String
         */
        private String adapterStateToString(final int state) {
            // Any state outside the four known constants is shown with its number, e.g. 99 gives
            // "UNKNOWN (99)".
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    return "OFF";
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return "TURNING OFF";
                case BluetoothAdapter.STATE_ON:
                    return "ON";
                case BluetoothAdapter.STATE_TURNING_ON:
                    return "TURNING ON";
                default:
                    return "UNKNOWN (" + state + ")";
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Missing extras default to STATE_OFF, so an intent without EXTRA_STATE is treated as
            // the adapter turning off and tears the connection down.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            // Are we turning off?
            //BluetoothAdapter.ACTION_STATE_CHANGED事件
            new StringBuilder().append("[Broadcast] Action received: ").append(BluetoothAdapter.ACTION_STATE_CHANGED).append(", state changed to ").append(adapterStateToString(state));
            // Both TURNING_OFF and OFF start the teardown, so one shutdown can arrive as two
            // broadcasts. The previous-state check below lets only the first report a
            // disconnection: ON to TURNING_OFF reports, TURNING_OFF to OFF does not.
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                // Notify the callback object that Bluetooth has been disabled.
                if (connected && previousState != BluetoothAdapter.STATE_TURNING_OFF && previousState != BluetoothAdapter.STATE_OFF) {
                    // Clearing closeOnDisconnect sends notifyDeviceDisconnected down its link-loss
                    // branch, so the callbacks get onDeviceLinklossOccur rather than
                    // onDeviceDisconnected.
                    closeOnDisconnect = false;
                    gattCallback.notifyDeviceDisconnected(mBluetoothDevice, 0);
                }
                // The device is captured before closeBleGatt because that call nulls gatt. If no
                // GATT handle existed, dev stays null and that null is what onBluetoothTurningOff
                // receives.
                BluetoothDevice dev = null;
                if (gatt != null)
                    dev = gatt.getDevice();
                // Runs even when nothing was connected. It unregisters this receiver, resets the
                // flags and counter, and drops gattCallback, so every later enqueue returns false
                // until connectGattRequest runs again.
                closeBleGatt("STATE_OFF");// 关闭蓝牙
                mCallbacks.onBluetoothTurningOff(dev);
            }
        }
    };
    /**
     * Guards only the close-and-null of gatt and gattCallback in connectGattRequest and
     * closeBleGatt. Other methods copy gatt into a local first, so a concurrent null cannot hit
     * between their check and their use.
     */
    private final Object lock = new Object();
    private final Context context;
    /**
     * Receives every event. It must be set through setGattCallbacks before connectGattRequest,
     * which calls onDeviceConnecting on it without a null check.
     */
    protected E mCallbacks;
    protected BluetoothDevice mBluetoothDevice;
    /**
     * Decides how a disconnection ends: true closes the handle and reports onDeviceDisconnected,
     * false keeps it and reports a link loss. It is set to !shouldAutoConnect() on connect and
     * forced true by readyDfu and by a connected-with-error state change. The adapter receiver and
     * closeBleGatt clear it.
     */
    private boolean closeOnDisconnect;
    /**
     * Created per connection by getGattCallback and owns both request queues. It is null before
     * the first connect and after closeBleGatt, which is why enqueue then returns false.
     */
    private BleManagerGattCallback gattCallback;
    private BluetoothGatt gatt;
    /**
     * Holds BluetoothGatt state constants for getConnectionState. It becomes CONNECTING when
     * connectGattRequest starts, CONNECTED in notifyDeviceConnected and DISCONNECTING in
     * disconnect. Failure, teardown or a reported disconnection set it back to DISCONNECTED.
     */
    private int connectionState = BluetoothGatt.STATE_DISCONNECTED;
    /**
     * Set true only in notifyDeviceConnected. It blocks a second connectGattRequest and gates
     * disconnect, performReadRssi and readRSSIGATT.
     */
    private boolean connected;

    /**
     * Retry counter for the settings step: setReSettingsCnt increments it and
     * getReSettings/getReSettingsCnt read it. Connect, disconnect, disconnection, teardown,
     * readyDfu and clearSettingsCnt all set it back to zero.
     */
    private int reSettingsCount;
    /**
     * Bound to the Looper of the thread that constructs the manager, so construction needs a
     * Looper thread. Every delayed queue release and the delayed service discovery run on that
     * thread.
     */
    private final Handler handler;

    /**
     * The receiver is registered right away; the only places in this class that unregister it are
     * closeBleGatt and the failure paths of connectGattRequest.
     */
    public BleManager(final Context context) {
        this.context = context;
        handler = new Handler();
        // Register bluetooth sate receiver
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Appends to the general queue and tries to start it. The return value only says a GATT
     * callback existed, not that the operation will succeed, because a request that fails to start
     * is skipped inside runNextRequest. While a request is in flight or setup requests remain, the
     * new one just waits.
     */
    private boolean enqueue(final Request request) {
        if (gattCallback != null) {
            gattCallback.requestQueue.add(request);
            if (gattCallback != null) {
                gattCallback.runNextRequest();
                return true;
            }
        }
        return false;
    }

    /**
     * Same path as enqueue: alarm writes share the single general queue and wait behind any
     * operation already in flight.
     */
    private boolean enqueueAlarm(final Request request) {
        if (gattCallback != null) {
            gattCallback.requestQueue.add(request);
            if (gattCallback != null) {
                gattCallback.runNextRequest();
                return true;
            }
        }
        return false;
    }


    /**
     * Runs as the ENABLE_SERVICE_CHANGED_INDICATIONS request inside runNextRequest; each missing
     * precondition returns false, so runNextRequest moves on at once.
     */
    private boolean enableServiceChangedIndications() {
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null)
            return false;

        // Unbonded peers are skipped, so a connection to an unpaired device never subscribes to
        // service changes.
        if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) /* Skip this step if the device is not bonded */
            return false;

        final BluetoothGattService gas = gatt.getService(GENERIC_ATTRIBUTE_SERVICE_UUID);
        if (gas == null)
            return false;

        final BluetoothGattCharacteristic scc = gas.getCharacteristic(SERVICE_CHANGED_CHARACTERISTIC_UUID);
        if (scc == null)
            return false;

        // Writes the indication descriptor here, so the result tells runNextRequest whether to
        // wait for onDescriptorWrite.
        return applyIndications(scc);
    }

    /**
     * Sets the indication flag on the given characteristic and
     * writes the characteristic descriptor.
     *
     * @param characteristic the characteristic to listen up on.
     * @return true if the operation succeeded
     */
    private boolean applyIndications(final BluetoothGattCharacteristic characteristic) {
        // Mirrors applyNotifications but checks PROPERTY_INDICATE and writes
        // ENABLE_INDICATION_VALUE. A true result means the descriptor write was accepted and the
        // queue stays busy until onDescriptorWrite.
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null || characteristic == null)
            return false;

        final int rxProperties = characteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)
            return false;

        //Enabling local notifications
        new StringBuilder().append("gatt.setCharacteristicNotification(").append(characteristic.getUuid()).append(", true)");
        // The local flag is set before the descriptor is looked up. If the descriptor is absent
        // the method returns false, but the local subscription stays on.
        gatt.setCharacteristicNotification(characteristic, true);

        // Enabling remote notifications
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            new StringBuilder().append("Enabling indications for ").append(characteristic.getUuid());
            new StringBuilder().append("gatt.writeDescriptor(").append(CLIENT_CONFIG_UUID).append(", value=0x02-00)");
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * Handles ENABLE_NOTIFICATIONS requests, including the TX subscription queued during DIALOG
     * setup. A characteristic without PROPERTY_NOTIFY gives false and the queue moves to the next
     * request.
     */
    private boolean applyNotifications(final BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null || characteristic == null)
            return false;

        final int rxProperties = characteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;

        //Enabling local notifications
        new StringBuilder().append("gatt.setCharacteristicNotification(").append(characteristic.getUuid()).append(", true)");
        gatt.setCharacteristicNotification(characteristic, true);

        // Enabling remote notifications
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            new StringBuilder().append("Enabling notifications for ").append(characteristic.getUuid());
            new StringBuilder().append("gatt.writeDescriptor(").append(CLIENT_CONFIG_UUID).append(", value=0x01-00)");
            // Only the descriptor write is asynchronous, so its boolean decides whether
            // runNextRequest waits for a callback.
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * Serves READ_BATTERY_LEVEL. Each lookup step returns false on a missing service,
     * characteristic or read property, and a successful read reaches the callbacks through
     * onCharacteristicRead.
     */
    private boolean readBatteryLevel() {
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null)
            return false;

        final BluetoothGattService batteryService = gatt.getService(Constant.BATTERY_SERVICE_UUID);
        if (batteryService == null)
            return false;

        final BluetoothGattCharacteristic batteryLevelCharacteristic = batteryService.getCharacteristic(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID);
        if (batteryLevelCharacteristic == null)
            return false;

        final int rxProperties = batteryLevelCharacteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
            return false;
        return performRead(batteryLevelCharacteristic);
    }

    /**
     * Any value other than the three named states, including STATE_DISCONNECTED itself, maps to
     * "DISCONNECTED".
     */
    protected String stateToString(final int state) {
        switch (state) {
            case BluetoothGatt.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothGatt.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothGatt.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "DISCONNECTED";
        }
    }

    /**
     * Shared by READ requests and the battery, version and hardware reads. The read property is
     * checked again here so that a characteristic passed straight from a request is filtered too.
     */
    private boolean performRead(final BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null || characteristic == null)
            return false;

        final int rxProperties = characteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
            return false;

        new StringBuilder().append("Reading characteristic ").append(characteristic.getUuid());
        new StringBuilder().append("gatt.readCharacteristic(").append(characteristic.getUuid()).append(")");
        return gatt.readCharacteristic(characteristic);
    }

    /**
     * Descriptors get no property check; the request waits for onDescriptorRead whenever the stack
     * accepts the read.
     */
    private boolean performReadDescriptor(final BluetoothGattDescriptor descriptor) {
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null || descriptor == null)
            return false;

        new StringBuilder().append("Reading descriptor ").append(descriptor.getUuid());
        new StringBuilder().append("gatt.readDescriptor(").append(descriptor.getUuid()).append(")");
        return gatt.readDescriptor(descriptor);
    }

    /**
     * 读取轻触版本号
     */
    private boolean readVersion() {
        // Serves READ_LIGHTER_VERSION, which NORDIC setup queues only when getProductType() equals
        // "Lighter" ignoring case. The base getProductType returns "Key", so only a subclass that
        // overrides it triggers this read.
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null)
            return false;
        final BluetoothGattService versionService = gatt.getService(Constant.VERSION_SERVICE_UUID);
        if (versionService == null)
            return false;
        final BluetoothGattCharacteristic versionInformationCharacteristic = versionService.getCharacteristic(Constant.VERSION_CHARACTERISTIC_UUID);
        if (versionInformationCharacteristic == null)
            return false;
        final int rxProperties = versionInformationCharacteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
            return false;
        return performRead(versionInformationCharacteristic);
    }

    /**
     * Reuses the existing GATT handle and callback. It returns true whenever a handle exists,
     * whatever connect() reports, and false once close or closeBleGatt have nulled the handle.
     */
    public boolean reconnect() {
        final BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            gatt.connect();
            return true;
        }
        return false;
    }

    /**
     * 使能或者关闭电池电量通知
     *
     * @param enable 使能或者关闭
     */
    private boolean setBatteryLevelNotifications(final boolean enable) {
        // The local flag and the descriptor value both follow enable, so this one method serves
        // the ENABLE and DISABLE battery requests. A true result means the queue waits for
        // onDescriptorWrite.
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null)
            return false;
        final BluetoothGattService batteryService = gatt.getService(Constant.BATTERY_SERVICE_UUID);
        if (batteryService == null)
            return false;
        final BluetoothGattCharacteristic batteryLevelCharacteristic = batteryService.getCharacteristic(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID);
        if (batteryLevelCharacteristic == null)
            return false;
        final int rxProperties = batteryLevelCharacteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;
        // PROPERTY_NOTIFY is checked just above, so a battery characteristic that only supports
        // reads makes both toggle requests return false.
        gatt.setCharacteristicNotification(batteryLevelCharacteristic, enable);
        final BluetoothGattDescriptor descriptor = batteryLevelCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                new StringBuilder().append("Enabling notifications for ").append(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID);
                new StringBuilder().append("gatt.writeDescriptor(").append(CLIENT_CONFIG_UUID).append(", value=0x0100)");
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                new StringBuilder().append("Disabling notifications for ").append(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID);
                new StringBuilder().append("gatt.writeDescriptor(").append(CLIENT_CONFIG_UUID).append(", value=0x0000)");
            }
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * Serves both hardware-version request types, and enable does not change what it does. Each
     * call reads the hardware-version characteristic, so the result arrives through
     * onCharacteristicRead rather than as notifications.
     */
    private boolean setHardwareVersionNotifications(final boolean enable) {
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null)
            return false;

        final BluetoothGattService hardwareVersionInfoService = gatt.getService(Constant.HARDWARE_VERSION_SERVICE_UUID);
        if (hardwareVersionInfoService == null)
            return false;

        final BluetoothGattCharacteristic hardwareVersionCharacteristic = hardwareVersionInfoService.getCharacteristic(Constant.HARDWARE_VERSION_CHARACTERISTIC_UUID);
        if (hardwareVersionCharacteristic == null)
            return false;

        final int rxProperties = hardwareVersionCharacteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
            return false;

        return performRead(hardwareVersionCharacteristic);
    }

    /**
     * Same shape as setBatteryLevelNotifications, for the settings characteristic. NORDIC setup
     * queues the enable request only when the settings service exists.
     */
    private boolean setSettingsInfoNotifications(final boolean enable) {
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null)
            return false;

        final BluetoothGattService settingsService = gatt.getService(Constant.RTRIVR_SETTINGS_SERVICE_UUID);
        if (settingsService == null)
            return false;

        final BluetoothGattCharacteristic settingsInfoServiceCharacteristic = settingsService.getCharacteristic(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID);
        if (settingsInfoServiceCharacteristic == null)
            return false;

        final int rxProperties = settingsInfoServiceCharacteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;

        gatt.setCharacteristicNotification(settingsInfoServiceCharacteristic, enable);
        final BluetoothGattDescriptor descriptor = settingsInfoServiceCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                new StringBuilder().append("Enabling notifications for ").append(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID);
                new StringBuilder().append("gatt.writeDescriptor(").append(CLIENT_CONFIG_UUID).append(", value=0x0100)");
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                new StringBuilder().append("Disabling notifications for ").append(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID);
                new StringBuilder().append("gatt.writeDescriptor(").append(CLIENT_CONFIG_UUID).append(", value=0x0000)");
            }
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * Sets the tx notifications state
     *
     * @param enable <code>true</code> to enable notifications.
     */
    private boolean setTxNotifications(final boolean enable) {
        // Subscribes to or unsubscribes from the TX characteristic of the RX service; it is called
        // both from the queue and directly by setTXNotifications.
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null)
            return false;

        final BluetoothGattService service = gatt.getService(Constant.RX_SERVICE_UUID);
        if (service == null)
            return false;

        final BluetoothGattCharacteristic settingsInfoServiceCharacteristic = service.getCharacteristic(Constant.TX_CHAR_UUID);
        if (settingsInfoServiceCharacteristic == null) {
            return false;
        }

        final int rxProperties = settingsInfoServiceCharacteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            return false;
        }

        // Reached through the queue, a true result from writeDescriptor keeps busy set until
        // onDescriptorWrite.
        gatt.setCharacteristicNotification(settingsInfoServiceCharacteristic, enable);
        final BluetoothGattDescriptor descriptor = settingsInfoServiceCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                new StringBuilder().append("Enabling notifications for ").append(Constant.TX_CHAR_UUID);
                new StringBuilder().append("gatt.writeDescriptor(").append(CLIENT_CONFIG_UUID).append(", value=0x0100)");
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                new StringBuilder().append("Disabling notifications for ").append(Constant.TX_CHAR_UUID);
                new StringBuilder().append("gatt.writeDescriptor(").append(CLIENT_CONFIG_UUID).append(", value=0x0000)");
            }
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * 开启关闭版本号特征值通知
     *
     * @param enable 开启关闭
     */
    private boolean setVersionInfoNotifications(final boolean enable) {
        // NORDIC setup queues the enable form when isVersionIDServiceSupported is true. Disabling
        // clears the local flag and writes DISABLE_NOTIFICATION_VALUE the same way.
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null)
            return false;

        final BluetoothGattService versionInfoService = gatt.getService(Constant.VERSION_SERVICE_UUID);
        if (versionInfoService == null)
            return false;

        final BluetoothGattCharacteristic versionInfoServiceCharacteristic = versionInfoService.getCharacteristic(Constant.VERSION_CHARACTERISTIC_UUID);
        if (versionInfoServiceCharacteristic == null)
            return false;

        final int rxProperties = versionInfoServiceCharacteristic.getProperties();
        if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;

        gatt.setCharacteristicNotification(versionInfoServiceCharacteristic, enable);
        final BluetoothGattDescriptor descriptor = versionInfoServiceCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                new StringBuilder().append("internalSetVersionNotifications Enabling notifications for ").append(Constant.VERSION_CHARACTERISTIC_UUID);
                new StringBuilder().append("gatt.writeDescriptor(").append(CLIENT_CONFIG_UUID).append(", value=0x0100)");
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                new StringBuilder().append("internalSetVersionNotifications Disabling notifications for ").append(Constant.VERSION_CHARACTERISTIC_UUID);
                new StringBuilder().append("gatt.writeDescriptor(").append(CLIENT_CONFIG_UUID).append(", value=0x0000)");
            }
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * Label for the write-type integer; any value outside the three constants is shown with its
     * number, e.g. 7 gives "UNKNOWN: 7".
     */
    protected String getWriteType(final int type) {
        switch (type) {
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                return "WRITE REQUEST";
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return "WRITE COMMAND";
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return "WRITE SIGNED";
            default:
                return "UNKNOWN: " + type;
        }
    }

    /**
     * Runs right after runNextRequest has copied the request's value and write type onto the
     * characteristic. Either write property is enough, so a characteristic that only allows
     * write-without-response still goes through.
     */
    private boolean performWrite(final BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null || characteristic == null)
            return false;
        final int properties = characteristic.getProperties();
        new StringBuilder().append("Writing characteristic: ").append(properties);
        // Bitmask test against the two write properties. A characteristic whose only property is
        // PROPERTY_READ gives 0 here and the request is skipped.
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0)
            return false;
        new StringBuilder().append("Writing characteristic ").append(characteristic.getUuid()).append(" (").append(getWriteType(characteristic.getWriteType())).append(")");
        new StringBuilder().append("Writing characteristic gatt.writeCharacteristic(").append(characteristic.getUuid()).append(")");
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Handles WRITE_DESCRIPTOR requests. descriptor.getCharacteristic() must return the owning
     * characteristic, because that characteristic's write type is switched around the write.
     */
    private boolean performWriteDescriptor(final BluetoothGattDescriptor descriptor) {
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null || descriptor == null) {
            return false;
        }
        new StringBuilder().append("Writing descriptor ").append(descriptor.getUuid());
        new StringBuilder().append("gatt.writeDescriptor(").append(descriptor.getUuid()).append(")");
        // The parent characteristic uses the default write type while the descriptor is written
        final BluetoothGattCharacteristic parentCharacteristic = descriptor.getCharacteristic();
        final int writeType = parentCharacteristic.getWriteType();
        // The parent's write type is forced to default for the duration of writeDescriptor and
        // then restored. A characteristic set up for write-without-response therefore keeps that
        // setting for later writes.
        parentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        final boolean result = gatt.writeDescriptor(descriptor);
        parentCharacteristic.setWriteType(writeType);
        return result;
    }

    /**
     * Serves READ_GATT_RSSI. The read is issued only on a connected link with a handle, and the
     * value is delivered to the callbacks through onReadRemoteRssi.
     */
    private boolean performReadRssi() {
        final BluetoothGatt gatt = this.gatt;
        if (connected && gatt != null) {
            return gatt.readRemoteRssi();
        }
        return false;
    }

    /**
     * The value is copied into the request now, so changing the characteristic's value after this
     * call does not change what is sent. The characteristic's current write type is captured as
     * well.
     */
    protected final boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        return enqueue(Request.newWriteRequest(characteristic, characteristic.getValue()));
    }

    protected final boolean writeAlarmCharacteristic(final BluetoothGattCharacteristic characteristic) {
        return enqueueAlarm(Request.newWriteRequest(characteristic, characteristic.getValue()));
    }

    /**
     * Descriptor writes record the default write type and are carried out by
     * performWriteDescriptor.
     */
    protected final boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        return enqueue(Request.newWriteRequest(descriptor, descriptor.getValue()));
    }

    /**
     * Queues the change rather than writing it, so it takes effect after any operation already in
     * flight and after any pending setup requests.
     */
    public final boolean setBatteryNotifications(final boolean enable) {
        if (enable) {
            return enqueue(Request.newEnableBatteryLevelNotificationsRequest());
        } else {
            return enqueue(Request.newDisableBatteryLevelNotificationsRequest());
        }
    }

    public final boolean setSettingsNotifications(final boolean enable) {
        if (enable) {
            return enqueue(Request.newEnableSettingsNotificationsRequest());
        } else {
            return enqueue(Request.newDisableSettingsNotificationsRequest());
        }
    }

    /**
     * Unlike the other public toggles, this calls setTxNotifications directly instead of queueing.
     * The descriptor write is issued at once, whatever the busy flag says.
     */
    public final boolean setTXNotifications(final boolean enable) {
        if (enable) {
            return setTxNotifications(true);
        } else {
            return setTxNotifications(false);
        }
    }

    public final boolean setVersionNotifications(final boolean enable) {
        if (enable) {
            return enqueue(Request.newEnableVersionNotificationsRequest());
        } else {
            return enqueue(Request.newDisableVersionNotificationsRequest());
        }
    }

    //只有只有使能通知操作才放到Request请求里。
    //但是读操作也可以放到Request里。
    //触发后 onCharacteristicChanged 会回调。
    protected final boolean enableNotifications(final BluetoothGattCharacteristic characteristic) {
        return enqueue(Request.newEnableNotificationsRequest(characteristic));
    }

    protected final boolean enableIndications(final BluetoothGattCharacteristic characteristic) {
        return enqueue(Request.newEnableIndicationsRequest(characteristic));
    }

    /**
     * The result arrives in onCharacteristicRead, which forwards it to the callbacks and frees the
     * queue 300 ms later.
     */
    protected final boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        return enqueue(Request.newReadRequest(characteristic));
    }

    protected final boolean readDescriptor(final BluetoothGattDescriptor descriptor) {
        return enqueue(Request.newReadRequest(descriptor));
    }

    /**
     * Returns false if already connected or if the device is null. Otherwise it resets state, gets
     * a fresh GATT callback, opens the link and returns true once connect() has been requested.
     * The outcome arrives later in onConnectionStateChange.
     */
    public boolean connectGattRequest(BluetoothDevice device) {
        // do not connect again if already connected
        if (connected)
            return false;
        synchronized (lock) {
            // A handle left from an earlier attempt is closed first, so a retry after a failed or
            // lost link does not keep two clients open.
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
        }

        if (device == null) {
            return false;
        }
        reSettingsCount = 0;
        final boolean autoConnect = shouldAutoConnect();
        // With the default shouldAutoConnect() of false, closeOnDisconnect becomes true, so a
        // later disconnection closes the handle instead of counting as link loss. The same value
        // is passed to connectGatt as autoConnect.
        closeOnDisconnect = !autoConnect;
        mBluetoothDevice = device;
        connectionState = BluetoothGatt.STATE_CONNECTING;
        mCallbacks.onDeviceConnecting(device);
        // A new callback per connection starts with empty queues and busy set to true, so nothing
        // queued can run until service discovery releases it.
        gattCallback = getGattCallback();
        // A null callback aborts the attempt. The handle is cleared, the adapter receiver is
        // unregistered (the try ignores the failure if it already was), and state goes back to
        // DISCONNECTED.
        if (gattCallback == null) {
            synchronized (lock) {
                if (gatt != null) {
                    gatt.close();
                    gatt = null;
                }
                gattCallback = null;
            }
            try {
                context.unregisterReceiver(bluetoothStateReceiver);
            } catch (Exception e) {
            }
            connectionState = BluetoothGatt.STATE_DISCONNECTED;
            mBluetoothDevice = null;
            return false;
        }
        // From Android M the LE transport is requested explicitly; earlier versions use the
        // overload without a transport argument.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, autoConnect, gattCallback);
        }
        // When connectGatt returns null, control falls through to the same cleanup as a null
        // callback.
        if (gatt != null && gattCallback != null) {
            new StringBuilder().append("gatt = device.connectGatt success ").append(device.getAddress());
            final BluetoothGatt bgatt = gatt;
            if (bgatt != null) {
                bgatt.connect();
                return true;
            }
            return false;
        }

        synchronized (lock) {
            if (gatt != null) {
                try {
                    gatt.close();
                } catch (NullPointerException e) {
                }
                gatt = null;
            }
            gattCallback = null;
        }
        try {
            context.unregisterReceiver(bluetoothStateReceiver);
        } catch (Exception e) {
        }
        connectionState = BluetoothGatt.STATE_DISCONNECTED;
        mBluetoothDevice = null;
        return false;
    }

    /**
     * 给现在的应用设置一个回调接口
     *
     * @param callbacks
     */
    public void setGattCallbacks(final E callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Disconnects and releases the GATT client.
     */
    public void close() {
        // Does nothing without a handle. Otherwise disconnect() runs first, which acts only while
        // connected, and then the handle is closed and dropped. Unlike closeBleGatt, this leaves
        // the receiver registered and gattCallback in place.
        if (gatt == null)
            return;
        disconnect();
        gatt.close();
        gatt = null;
    }

    /**
     * Full teardown, used by the adapter receiver and by notifyDeviceDisconnected when
     * closeOnDisconnect is set; stateOff only labels the trace text. Each step is wrapped so the
     * method can run repeatedly, since unregistering a receiver that is already unregistered
     * throws and is ignored here.
     */
    public void closeBleGatt(String stateOff) {
        BluetoothDevice device;
        try {
            context.unregisterReceiver(bluetoothStateReceiver);
        } catch (Exception e) {
        }

        try {
            disconnect();
        } catch (Exception e) {
        }

        // The flags are cleared under the lock while the handle is released. Dropping gattCallback
        // discards any queued requests and makes new enqueue calls return false.
        synchronized (lock) {
            closeOnDisconnect = false;
            connected = false;
            reSettingsCount = 0;
            if (gatt != null) {
                device = gatt.getDevice();
                new StringBuilder().append(stateOff).append(" gatt.close() ").append(device.getAddress());
                gatt.close();
                gatt = null;
            }
            connectionState = BluetoothGatt.STATE_DISCONNECTED;
            gattCallback = null;
            mBluetoothDevice = null;

        }
    }

    protected Context getContext() {
        return context;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public BluetoothDevice getDevice() {
        return null;
    }


    /**
     * Returns true if the device is connected to the sensor.
     *
     * @return <code>true</code> if device is connected to the sensor, <code>false</code> otherwise
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Disconnects from the device.
     *
     * @return true if a connected device was disconnected, false otherwise
     */
    public boolean disconnect() {
        // The counter is reset even when nothing is connected; that is the only effect in that
        // case.
        reSettingsCount = 0;
        if (connected && gatt != null) {
            new StringBuilder().append("Disconnecting...").append(gatt.getDevice());
            connectionState = BluetoothGatt.STATE_DISCONNECTING;
            // The callbacks hear onDeviceDisconnecting before the stack disconnects, and the
            // handle stays open so the stack can report the disconnection. connectionState stays
            // DISCONNECTING until notifyDeviceDisconnected or closeBleGatt sets DISCONNECTED.
            mCallbacks.onDeviceDisconnecting(gatt.getDevice());
            new StringBuilder().append("gatt.disconnect() ").append(gatt.getDevice());
            try {
                gatt.disconnect();
            } catch (NullPointerException e) {
            }
            return true;
        }
        return false;
    }

    /**
     * Resets the retry counter that getReSettings and getReSettingsCnt read.
     */
    public void clearSettingsCnt() {
        reSettingsCount = 0;
    }

    /**
     * Prepares the manager for DFU: the GATT object is closed on the next disconnection.
     */
    protected final void readyDfu() {
        // Setting closeOnDisconnect makes the next notifyDeviceDisconnected take the closing
        // branch. That branch calls closeBleGatt and reports onDeviceDisconnected instead of a
        // link loss.
        closeOnDisconnect = true;
        reSettingsCount = 0;
    }

    /**
     * Skips the queue and asks the stack for RSSI at once; readRSSIEnqueue is the queued form.
     */
    protected final boolean readRSSIGATT() {
        if (connected && gatt != null) {
            return gatt.readRemoteRssi();
        }
        return false;
    }

    protected final boolean readRSSIEnqueue() {
        return enqueue(Request.newReadRSSIRequest());
    }

    /**
     * Any bond state other than the three constants gives "UNKNOWN".
     */
    protected String bondStateToString(final int state) {
        switch (state) {
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
        }
        return "UNKNOWN";
    }

    /**
     * Maps pairing-variant integers to labels; a number without a case returns "UNKNOWN".
     */
    protected String pairingVariantToString(final int variant) {
        switch (variant) {
            case 3:
                return "PAIRING_VARIANT_CONSENT";
            case 5:
                return "PAIRING_VARIANT_DISPLAY_PIN";
            case 6:
                return "PAIRING_VARIANT_OOB_CONSENT";
            case 4:
                return "PAIRING_VARIANT_DISPLAY_PASSKEY";
            case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
                return "PAIRING_VARIANT_PASSKEY_CONFIRMATION";
            case 1:
                return "PAIRING_VARIANT_PASSKEY";
            case BluetoothDevice.PAIRING_VARIANT_PIN:
                return "PAIRING_VARIANT_PIN";
        }
        return "UNKNOWN";
    }

    /**
     * connectGattRequest passes this value as autoConnect and sets closeOnDisconnect to its
     * negation. Overriding it to true therefore also sends disconnections down the link-loss path.
     */
    public boolean shouldAutoConnect() {
        return false;
    }

    public abstract boolean readRSSI();

    public abstract boolean writeImmediateAlert(int length);

    public abstract BluetoothGattCharacteristic getImmediateChara();

    public abstract BluetoothGattCharacteristic getVersionChara();

    public abstract BluetoothGattCharacteristic getHardwareVersionChara();

    public abstract BluetoothGattCharacteristic getProductChara();

    public abstract boolean cmdSettingsMCU(boolean beep, boolean lock);

    public abstract boolean cmdOpenMCUAlarm(); //开启报警

    public abstract boolean cmdCloseMCUAlarm(); //停止报警

    public abstract void writeReadyDFU();

    public abstract void setProfileName(String name);//设置配置文件名称(哪一款产品，型号)

    public abstract boolean cmdReadSettings();

    public abstract boolean cmdReadBattery();

    //   获取配置文件名称
    public String getProfileName() {
        // The base version always returns NORDIC. onServicesDiscovered calls setProfileName and
        // then reads this, so only a subclass that overrides both can reach the DIALOG setup path.
        return NORDIC_PROFILE;
    }

    public abstract boolean setNordicAlarmDelay5s(int alarmDelay);

    public abstract boolean setNordicRingtone(int ringtone);

    public abstract boolean cmdSetAlarmDelay5s(byte delay);

    //获取特征值
    public abstract BluetoothGattCharacteristic getDialogSoftwareVersionChara();

    public abstract BluetoothGattCharacteristic getDialogCardFlashIdChara();

    public abstract boolean cmdSetRingtone(int setting);

    public abstract boolean cmdSetRingtoneVol(int setting);

    /**
     * Called once per connectGattRequest; returning null aborts the connection and unregisters the
     * adapter receiver.
     */
    protected abstract BleManagerGattCallback getGattCallback();

    /**
     * NORDIC setup compares this with "Lighter", ignoring case, to decide whether the lighter
     * version read is queued.
     */
    public String getProductType() {
        return "Key";
    }

    /**
     * True only while no settings retry has been counted since the last reset.
     */
    public boolean getReSettings() {
        if (0 == reSettingsCount)
            return true;
        else
            return false;
    }

    /**
     * Allows three attempts. Counts 0, 1 and 2 give true; after the third setReSettingsCnt the
     * count is 3 and this returns false.
     */
    public boolean getReSettingsCnt() {
        if (reSettingsCount < 3)
            return true;
        else
            return false;
    }

    /**
     * Has no upper bound of its own; the limit of 3 exists only in getReSettingsCnt.
     */
    public void setReSettingsCnt() {
        reSettingsCount++;
    }

    /**
     * Receives stack events for one connection and runs the request queues. As an inner class it
     * reads and writes the manager's gatt, flags and callbacks directly.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {
        /**
         * General queue fed by enqueue and enqueueAlarm; it is read only when pendingRequests is
         * empty or absent.
         */
        private final Queue<Request> requestQueue = new LinkedList<>();//消息队列
        /**
         * Setup list built in onServicesDiscovered. It takes priority over requestQueue and is set
         * to null once it has drained.
         */
        private Deque<Request> pendingRequests;
        /**
         * Starts true, so requests added before discovery finishes only wait. The delayed
         * runnables posted after a successful read, write, descriptor operation or discovery clear
         * it, and so does a request that fails to start.
         */
        private boolean busy = true;
        /**
         * Marks that pendingRequests holds a setup list. The first empty poll then discards it,
         * and later calls go straight to requestQueue.
         */
        private boolean queueInitialized;

        /**
         * Starts at most one GATT operation. If the perform method returns true, busy stays set
         * until its callback; if it returns false, busy is cleared and the next request is tried.
         * Example: pending [enable version, read battery] with no version service, so the first
         * returns false and the battery read is issued with busy still set.
         */
        private void runNextRequest() {
            if (busy)
                return;
            Request request = null;
            if (pendingRequests != null)
                request = pendingRequests.poll();
            // Setup requests drain first. Once the deque is empty it is dropped and the general
            // queue is used, so a user write waiting in requestQueue runs after the last setup
            // operation completes.
            if (request == null) {
                if (queueInitialized) {
                    queueInitialized = false;
                    pendingRequests = null;
                }
                if (requestQueue == null || requestQueue.size() == 0)
                    return;
                request = requestQueue.poll();
                if (request == null)
                    return;
            }
            busy = true;
            boolean result = false;
            BluetoothGattCharacteristic characteristic = null;
            BluetoothGattDescriptor descriptor = null;
            switch (request.type) {
                case READ:
                    result = performRead(request.characteristic);
                    break;
                case WRITE:
                    characteristic = request.characteristic;
                    // The request's copied bytes and write type are put back onto the shared
                    // characteristic just before the write. Data from another request for the same
                    // characteristic therefore cannot end up in this one.
                    characteristic.setValue(request.value);
                    characteristic.setWriteType(request.writeType);
                    result = performWrite(characteristic);
                    break;
                case READ_DESCRIPTOR:
                    result = performReadDescriptor(request.descriptor);
                    break;
                case WRITE_DESCRIPTOR:
                    // The descriptor value is restored from the request's copy in the same way
                    // before performWriteDescriptor.
                    descriptor = request.descriptor;
                    descriptor.setValue(request.value);
                    result = performWriteDescriptor(descriptor);
                    break;
                case ENABLE_NOTIFICATIONS:
                    result = applyNotifications(request.characteristic);
                    break;
                case ENABLE_INDICATIONS:
                    result = applyIndications(request.characteristic);
                    break;
                case READ_BATTERY_LEVEL:
                    result = readBatteryLevel();
                    break;
                case READ_LIGHTER_VERSION:
                    result = readVersion();
                    break;
                case ENABLE_BATTERY_LEVEL_NOTIFICATIONS:
                    result = setBatteryLevelNotifications(true);
                    break;
                case DISABLE_BATTERY_LEVEL_NOTIFICATIONS:
                    result = setBatteryLevelNotifications(false);
                    break;
                case ENABLE_SETTINGS_INFO_NOTIFICATIONS:
                    result = setSettingsInfoNotifications(true);
                    break;
                case DISABLE_SETTINGS_INFO_NOTIFICATIONS:
                    result = setSettingsInfoNotifications(false);
                    break;
                case ENABLE_VERSION_INFO_NOTIFICATIONS:
                    result = setVersionInfoNotifications(true);
                    break;

                case DISABLE_VERSION_INFO_NOTIFICATIONS:
                    result = setVersionInfoNotifications(false);
                    break;

                // Both hardware cases do the same read, because setHardwareVersionNotifications
                // does not use its flag.
                case ENABLE_HARDWARE_VERSION_INFO_NOTIFICATIONS:
                    result = setHardwareVersionNotifications(true);
                    break;
                case DISABLE_HARDWARE_VERSION_INFO_NOTIFICATIONS:
                    result = setHardwareVersionNotifications(false);
                    break;

                // On success this writes the indication descriptor and waits for
                // onDescriptorWrite.
                case ENABLE_SERVICE_CHANGED_INDICATIONS:
                    result = enableServiceChangedIndications();
                    break;

                case ENABLE_TX_NOTIFICATIONS:
                    result = setTxNotifications(true);
                    break;
                case DISABLE_TX_NOTIFICATIONS:
                    result = setTxNotifications(false);
                    break;
                case READ_GATT_RSSI:
                    result = performReadRssi();
                    break;
            }
            // if true wait for the callback
            if (!result) {
                // A request that failed to start gets no callback, so busy must be cleared here
                // and the next request tried at once. The recursion is as deep as the run of
                // consecutive failing requests.
                busy = false;
                runNextRequest();
            }
        }

        /**
         * Notifies the manager that device has been disconnected.
         *
         * @param device the disconnected device.
         */
        private void notifyDeviceDisconnected(final BluetoothDevice device, final int status) {
            // State is reset before any callback, so handlers that call isConnected or
            // getConnectionState already see the disconnection.
            connected = false;
            reSettingsCount = 0;
            connectionState = BluetoothGatt.STATE_DISCONNECTED;
            // This subclass hook runs before the manager closes anything, while gatt and
            // gattCallback are still in place.
            onDoDeviceDisconnected();
            // closeOnDisconnect picks the ending: closeBleGatt plus onDeviceDisconnected, or a
            // link loss that keeps the handle for reconnect().
            if (closeOnDisconnect) {
                closeBleGatt("notifyDeviceDisconnected");
                mCallbacks.onDeviceDisconnected(device, status);
            } else {
                // connected was just cleared, so disconnect() here only resets the retry counter.
                // The handle is not closed and reconnect() can reuse it.
                disconnect();
                mCallbacks.onDeviceLinklossOccur(device, status);
            }
        }

        /**
         * A local broadcast with the device address goes out before connected and connectionState
         * are updated and before onDeviceConnected is called.
         */
        private void notifyDeviceConnected(final BluetoothDevice device) {
            //发送广播在这里
            Intent local = new Intent("com.dorsavik.android.cube.device_connected");
            local.putExtra("com.dorsavik.android.cube.extra_device_connected", device.getAddress());
            LocalBroadcastManager.getInstance(context).sendBroadcast(local);
            connected = true;
            new StringBuilder().append("Connected to ").append(device.getAddress());
            connectionState = BluetoothGatt.STATE_CONNECTED;
            mCallbacks.onDeviceConnected(device);
        }

        /**
         * Notifies the manager that an error has occurred.
         *
         * @param device the device.
         * @param message the message.
         */
        private void notifyError(final BluetoothDevice device, final String message, final int errorCode) {
            new StringBuilder().append("Error ").append(device.getAddress()).append(" (0x").append(Integer.toHexString(errorCode)).append("): ").append(GattError.parse(errorCode));
            // Every error path in this callback ends here; errorCode reaches the callbacks
            // unchanged.
            mCallbacks.onDeviceError(device, message, errorCode);
        }

        /*
         * 当远程设备更新了它存储给定特征的唯一属性特征值时触发回调。
         * @see android.bluetooth.BluetoothGattCallback#onCharacteristicChanged(android.bluetooth.BluetoothGatt,
         *      android.bluetooth.BluetoothGattCharacteristic)
         */
        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt,
                                                  final BluetoothGattCharacteristic characteristic) {
            // Notifications and indications are not queue operations, so they are forwarded
            // without touching busy.
            mCallbacks.onCharacteristicChanged(gatt, characteristic);
        }

        /*
         * 当读取操作完成时触发回调。
         * @see android.bluetooth.BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt,
         *      android.bluetooth.BluetoothGattCharacteristic, int)
         */

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                               final int status) {
            // On success the read is forwarded and the queue is freed 300 ms later, which spaces
            // out consecutive GATT operations.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onCharacteristicRead(gatt, characteristic);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        runNextRequest();
                    }
                }, 300L);
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // Status 5 is reported only while the phone still holds a bond for the device;
                // with BOND_NONE nothing is reported.
                final int bondState = gatt.getDevice().getBondState();
                if (bondState != BluetoothDevice.BOND_NONE) {
                    notifyError(gatt.getDevice(), "Phone has lost bonding information", status);
                }
            } else {
                new StringBuilder().append("onCharacteristicRead error ").append(status);
                notifyError(gatt.getDevice(), "Error on reading characteristic", status);
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                busy = false;
                runNextRequest();
            }
        }

        /*
         * @see android.bluetooth.BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt,
         *      android.bluetooth.BluetoothGattCharacteristic, int)
         */
        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                                final int status) {
            // Same success, authentication and error handling as onCharacteristicRead, for writes
            // issued by WRITE requests.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                new StringBuilder().append("Data written to ").append(characteristic.getUuid()).append(", value: ").append(ParserUtils.parse(characteristic));
                mCallbacks.onCharacteristicWrite(gatt, characteristic);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        runNextRequest();
                    }
                }, 300L);
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                final int bondState = gatt.getDevice().getBondState();
                if (bondState != BluetoothDevice.BOND_NONE) {
                    notifyError(gatt.getDevice(), "Phone has lost bonding information", status);
                }
            } else {
                new StringBuilder().append("onCharacteristicWrite error ").append(status);
                notifyError(gatt.getDevice(), "Error on writing characteristic", status);
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                busy = false;
                runNextRequest();
            }
        }

        /*
         * @see android.bluetooth.BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt,
         *      int, int)
         */
        @SuppressWarnings("MissingPermission")
        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                                  final int newState) {
            new StringBuilder().append("[Callback] Connection state changed with status: ").append(status).append(" and new state: ").append(newState).append(" (").append(stateToString(newState)).append(")  ").append(gatt.getDevice().getAddress());
            // Only a successful change to CONNECTED starts the session: the broadcast, the
            // connected callbacks, then service discovery 600 ms later on the handler thread.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Intent local = new Intent("com.dorsavik.android.orbit.addnewdevice_connected");
                local.putExtra("com.dorsavik.android.orbit.extra_addnewdevice_connected", gatt.getDevice().getAddress());
                LocalBroadcastManager.getInstance(context).sendBroadcast(local);
                notifyDeviceConnected(gatt.getDevice());
                // Discovery starts 600 ms after the connection is reported. Its result arrives in
                // onServicesDiscovered, which is what first releases the queue.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new StringBuilder().append("gatt.discoverServices() ").append(gatt.getDevice().getAddress());
                        gatt.discoverServices();
                    }
                }, 600);
            } else if ((newState == BluetoothGatt.STATE_CONNECTED)) {
                closeOnDisconnect = true;// This will force disconnection in notifyDeviceDisconnected(...)
                // Connected with a non-success status: notifyDeviceDisconnected closes the handle
                // and reports onDeviceDisconnected.
                notifyDeviceDisconnected(gatt.getDevice(), status);
            } else {
                // Intermediate states such as CONNECTING are ignored here unless the status is
                // 133.
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    notifyDeviceDisconnected(gatt.getDevice(), status);
                } else if (status == 133) {
                    // Status 133 is also treated as a disconnection
                    notifyDeviceDisconnected(gatt.getDevice(), status);
                }
            }
        }

        /*
         * @see android.bluetooth.BluetoothGattCallback#onDescriptorRead(android.bluetooth.BluetoothGatt,
         *      android.bluetooth.BluetoothGattDescriptor, int)
         */

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Same success, authentication and error handling as onCharacteristicRead, for
            // READ_DESCRIPTOR requests.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onDescriptorRead(gatt, descriptor);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        runNextRequest();
                    }
                }, 300L);
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                final int bondState = gatt.getDevice().getBondState();
                if (bondState != BluetoothDevice.BOND_NONE) {
                    notifyError(gatt.getDevice(), "Phone has lost bonding information", status);
                }
            } else {
                new StringBuilder().append("onDescriptorRead error ").append(status);
                notifyError(gatt.getDevice(), "Error on reading descriptor", status);
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                busy = false;
                runNextRequest();
            }
        }

        /*
         * @see
         * android.bluetooth.BluetoothGattCallback#onDescriptorWrite(android.
         * bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattDescriptor, int)
         */

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                            final int status) {
            // Success here frees the queue after every notification or indication toggle and every
            // descriptor write, 300 ms after the callbacks hear of it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onDescriptorWrite(gatt, descriptor);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        runNextRequest();
                    }
                }, 300L);
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                final int bondState = gatt.getDevice().getBondState();
                if (bondState != BluetoothDevice.BOND_NONE) {
                    notifyError(gatt.getDevice(), "Phone has lost bonding information", status);
                }
            } else {
                new StringBuilder().append("onDescriptorWrite error ").append(status);
                notifyError(gatt.getDevice(), "Error on writing descriptor", status);
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                busy = false;
                runNextRequest();
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            // Only successful RSSI reads reach the callbacks; failed ones are dropped without a
            // report.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onReadRemoteRssi(gatt, rssi);
            }
        }

        /*
         * 调用 BluetoothGatt#discoverServices() 后接收到GATT服务器的远程服务列表的回调。
         * @see android.bluetooth.BluetoothGattCallback#onServicesDiscovered(android.bluetooth.BluetoothGatt, int)
         */

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Builds the setup list for the chosen profile and releases the queue; a discovery
            // failure only reports an error.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The callbacks learn of discovery, with false as the second argument, before the
                // setup list is built.
                mCallbacks.onServicesDiscovered(gatt.getDevice(), false);
                new StringBuilder().append("Services Discovered  ").append(gatt.getDevice().getAddress());

                for (BluetoothGattService service : gatt.getServices()) {
                    new StringBuilder().append("Services device name Services: ").append(gatt.getDevice().getName()).append(" service: ").append(service.getUuid().toString());
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        new StringBuilder().append("Services device name  characteristic: ").append(gatt.getDevice().getName()).append(" service: ").append(characteristic.getUuid().toString());

                    }
                }
                // Sent before the profile checks, so it goes out even when the device turns out to
                // be unsupported.
                Intent local = new Intent("com.dorsavik.android.orbit.addnewdevice_discoveryservices");
                local.putExtra("com.dorsavik.android.orbit.extra_addnewdevice_discoveryservices", gatt.getDevice().getAddress());
                LocalBroadcastManager.getInstance(context).sendBroadcast(local);
                // Profile detection: an RX service selects DIALOG, then a battery service selects
                // NORDIC, so a device exposing both ends up NORDIC.
                BluetoothGattService rxService = gatt.getService(Constant.RX_SERVICE_UUID);
                if (rxService != null)
                    setProfileName(BleManager.DIALOG_PROFILE);//设置配置文件是哪家
                BluetoothGattService batteryService = gatt.getService(Constant.BATTERY_SERVICE_UUID);
                if (batteryService != null)
                    setProfileName(BleManager.NORDIC_PROFILE);//设置配置文件是哪家
                // The branch follows getProfileName(), not the services just found; with the base
                // getProfileName it is always NORDIC.
                if (NORDIC_PROFILE.equals(getProfileName())) {
                    if (isRequiredServiceSupported(gatt)) {
                        // Set before building the list so that runNextRequest drops this deque
                        // once it is empty.
                        queueInitialized = true;
                        pendingRequests = initGatt(gatt);
                        // initGatt may return null; an empty deque is used instead so the
                        // additions below still work.
                        if (pendingRequests == null)
                            pendingRequests = new LinkedList<>();
                        // Deque order is run order. Example: initGatt returns [A], all optional
                        // services are present and Android is above M. The result is product
                        // write, A, enable version, enable hardware (a read), enable battery,
                        // product write, enable settings, enable battery.
                        if (isVersionIDServiceSupported(gatt)) {
                            pendingRequests.add(Request.newEnableVersionNotificationsRequest());
                            if ("Lighter".equalsIgnoreCase(getProductType()))
                                pendingRequests.add(Request.newReadLighterVersionRequest());
                        }
                        if (isHardwareVersionIDServiceSupported(gatt)) {
                            pendingRequests.add(Request.newEnableHardwareVersionNotificationsRequest());
                        }
                        isAlarmDelayServiceSupported(gatt);

                        if (isProductIDServiceSupported(gatt)) {
                            final BluetoothGattCharacteristic characteristics = getProductChara();
                            final int writeType = characteristics.getWriteType();
                            characteristics.setWriteType(writeType);
                            // Sets the product characteristic to one unsigned byte, value 1, at
                            // offset 0. newWriteRequest copies those bytes at once, so the queued
                            // write carries that value.
                            characteristics.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            // addFirst places this write ahead of everything initGatt returned.
                            pendingRequests.addFirst(Request.newWriteRequest(characteristics,
                                    characteristics.getValue()));
                        }
                        // Enable battery level notifications if battery service is present
                        if (batteryService != null) {
                            pendingRequests.add(Request.newEnableBatteryLevelNotificationsRequest());
                        }

                        if (isProductIDServiceSupported(gatt)) {
                            final BluetoothGattCharacteristic characteristics = getProductChara();
                            final int writeType = characteristics.getWriteType();
                            characteristics.setWriteType(writeType);
                            characteristics.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            pendingRequests.add(Request.newWriteRequest(characteristics,
                                    characteristics.getValue()));
                        }
                        //默认使能
                        final BluetoothGattService RTRIVRsettingsService = gatt.getService(Constant.RTRIVR_SETTINGS_SERVICE_UUID);
                        if (RTRIVRsettingsService != null)
                            pendingRequests.add(Request.newEnableSettingsNotificationsRequest());
                        //默认使能
                        if (batteryService != null)
                            pendingRequests.add(Request.newEnableBatteryLevelNotificationsRequest());
                        // On Android M and older, the service-changed request goes ahead of
                        // everything, including the product write. It only has an effect when the
                        // device is bonded.
                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {//android 6.0
                            // Ask to be notified on Service Changes.
                            pendingRequests.addFirst(Request.newEnableServiceChangedIndicationsRequest());

                        }
                        // busy has been true since the callback was created. This release 300 ms
                        // after discovery starts the setup list and then anything already waiting
                        // in requestQueue.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                busy = false;
                                runNextRequest();
                            }
                        }, 300L);

                    } else {
                        // An unsupported device is reported and then disconnected through
                        // disconnect().
                        mCallbacks.onDeviceNotSupported(gatt.getDevice());
                        disconnect();
                    }
                } else if (DIALOG_PROFILE.equals(getProfileName())) {
                    // Each addFirst below goes to the front, so later addFirst calls run earlier.
                    // The front of the deque ends up as: service-changed (Android M and older),
                    // enable TX notifications, the cmd_read_mcubattery write, the product write.
                    // Then come initGatt's list and the reads appended at the end.
                    if (isRxServiceSupported(gatt)) {
                        queueInitialized = true;
                        pendingRequests = initGatt(gatt);
                        if (pendingRequests == null)
                            pendingRequests = new LinkedList<>();
                        if (isProductIDServiceSupported(gatt)) {
                            final BluetoothGattCharacteristic characteristics = getProductChara();
                            final int writeType = characteristics.getWriteType();
                            characteristics.setWriteType(writeType);
                            characteristics.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            pendingRequests.addFirst(Request.newWriteRequest(characteristics,
                                    characteristics.getValue()));
                        }
                        final BluetoothGattCharacteristic characteristic = rxService.getCharacteristic(Constant.RX_CHAR_UUID);
                        if (characteristic != null) {
                            final int writeType = characteristic.getWriteType();
                            characteristic.setWriteType(writeType);
                            // Constant.cmd_read_mcubattery becomes the value and is copied into
                            // the request at once; the write goes to RX_CHAR_UUID.
                            characteristic.setValue(Constant.cmd_read_mcubattery);
                            pendingRequests.addFirst(Request.newWriteRequest(characteristic, characteristic.getValue()));
                        }
                        final BluetoothGattCharacteristic rxCharacteristic = rxService.getCharacteristic(Constant.TX_CHAR_UUID);
                        if (rxCharacteristic != null) {
                            final int rxProperties = rxService.getCharacteristic(Constant.TX_CHAR_UUID).getWriteType();
                            rxCharacteristic.setWriteType(rxProperties);
                            // Placed ahead of the command write, so the TX subscription is in
                            // place before that command is sent.
                            pendingRequests.addFirst(Request.newEnableNotificationsRequest(rxCharacteristic));
                        }
                        // These reads are appended after the initGatt list; their results arrive
                        // through onCharacteristicRead.
                        if (isDialogVersionIDServiceSupported(gatt)) {
                            final BluetoothGattCharacteristic dialogUpdateService = getDialogSoftwareVersionChara();
                            pendingRequests.add(Request.newReadRequest(dialogUpdateService));
                        }
                        if (isDialogCardFlashIDSupported(gatt)) {
                            final BluetoothGattCharacteristic dialogUpdateService = getDialogCardFlashIdChara();
                            pendingRequests.add(Request.newReadRequest(dialogUpdateService));
                        }

                        //读取固件产家名称。
                        final BluetoothGattService dialogDeviceInfoService = gatt.getService(Constant.DEVICE_INFO_SERVICE_UUID);
                        // The manufacturer read is appended last, and only when both the
                        // device-information service and its characteristic exist.
                        if (dialogDeviceInfoService != null) {
                            final BluetoothGattCharacteristic characteristic1 = dialogDeviceInfoService.getCharacteristic(Constant.MANUFACTURER_CHARACTERISTIC_UUID);
                            if (characteristic1 != null) {
                                pendingRequests.add(Request.newReadRequest(characteristic1));
                            }
                        }
                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {//android 6.0
                            // Ask to be notified on Service Changes.
                            pendingRequests.addFirst(Request.newEnableServiceChangedIndicationsRequest());
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                busy = false;
                                runNextRequest();
                            }
                        }, 300L);

                    } else {
                        mCallbacks.onDeviceNotSupported(gatt.getDevice());
                        disconnect();
                    }
                }

            } else {
                new StringBuilder().append("onServicesDiscovered error ").append(status);
                // A failed discovery builds no setup list; it only reports onDeviceError with the
                // status.
                notifyError(gatt.getDevice(), "Error on discovering services", status);
            }
        }

        /**
         * Supplies the head of the setup list. Its order is kept, although addFirst calls in
         * onServicesDiscovered may put requests ahead of it. It may return null.
         */
        protected abstract Deque<Request> initGatt(BluetoothGatt gatt);

        /**
         * False on the NORDIC path makes the device unsupported: onDeviceNotSupported is called
         * and the link is disconnected.
         */
        protected abstract boolean isRequiredServiceSupported(final BluetoothGatt gatt);

        protected abstract boolean isRxServiceSupported(final BluetoothGatt gatt);

        protected abstract boolean isVersionIDServiceSupported(BluetoothGatt gatt);

        protected abstract boolean isHardwareVersionIDServiceSupported(BluetoothGatt gatt);

        protected abstract boolean isProductIDServiceSupported(BluetoothGatt gatt);

        protected abstract boolean isAlarmDelayServiceSupported(BluetoothGatt gatt);

        /**
         * Called from notifyDeviceDisconnected after the flags are reset and before any closing or
         * disconnection callback.
         */
        protected abstract void onDoDeviceDisconnected();

        protected abstract boolean isDialogVersionIDServiceSupported(BluetoothGatt gatt);

        protected abstract boolean isDialogCardFlashIDSupported(BluetoothGatt gatt);
    }

    /**
     * A queued GATT operation.
     */
    protected final static class Request {
        /**
         * Selects the perform method in runNextRequest; which of the other fields matter depends
         * on it.
         */
        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        private final BluetoothGattDescriptor descriptor;
        /**
         * A private copy made at construction, or null for request types that carry no data.
         */
        private final byte[] value;
        /**
         * Set on the characteristic before a WRITE; 0 for the other types.
         */
        private final int writeType;

        private enum Type {
            WRITE, READ, WRITE_DESCRIPTOR, READ_DESCRIPTOR,
            ENABLE_NOTIFICATIONS, ENABLE_INDICATIONS, READ_BATTERY_LEVEL,
            ENABLE_BATTERY_LEVEL_NOTIFICATIONS, DISABLE_BATTERY_LEVEL_NOTIFICATIONS,
            ENABLE_SETTINGS_INFO_NOTIFICATIONS, DISABLE_SETTINGS_INFO_NOTIFICATIONS,
            ENABLE_VERSION_INFO_NOTIFICATIONS, DISABLE_VERSION_INFO_NOTIFICATIONS,
            ENABLE_HARDWARE_VERSION_INFO_NOTIFICATIONS, DISABLE_HARDWARE_VERSION_INFO_NOTIFICATIONS,
            ENABLE_SERVICE_CHANGED_INDICATIONS,
            ENABLE_TX_NOTIFICATIONS, DISABLE_TX_NOTIFICATIONS, READ_GATT_RSSI,
            READ_LIGHTER_VERSION
        }

        /**
         * For request types whose perform method looks up its own characteristic, such as the
         * battery, settings and version toggles.
         */
        private Request(final Type type) {
            this.type = type;
            this.characteristic = null;
            this.descriptor = null;
            this.value = null;
            this.writeType = 0;
        }

        private Request(final Type type, final BluetoothGattCharacteristic characteristic) {
            this.type = type;
            this.characteristic = characteristic;
            this.descriptor = null;
            this.value = null;
            this.writeType = 0;
        }

        /**
         * Copies the range starting at offset now, so later changes to the caller's array or to
         * the characteristic's value do not affect this request.
         */
        private Request(final Type type, final BluetoothGattCharacteristic characteristic, final int writeType,
                        final byte[] value, final int offset, final int length) {
            this.type = type;
            this.characteristic = characteristic;
            this.descriptor = null;
            this.value = copyRange(value, offset, length);
            this.writeType = writeType;
        }

        private Request(final Type type, final BluetoothGattDescriptor descriptor) {
            this.type = type;
            this.characteristic = null;
            this.descriptor = descriptor;
            this.value = null;
            this.writeType = 0;
        }

        private Request(final Type type, final BluetoothGattDescriptor descriptor, byte[] value, int offset,
                        int length) {
            this.type = type;
            this.characteristic = null;
            this.descriptor = descriptor;
            this.value = copyRange(value, offset, length);
            // Descriptor writes record the default write type; runNextRequest does not apply it to
            // descriptors.
            this.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }

        /**
         * Copies at most length bytes from offset, shortened to what the array holds. For example,
         * length 5, offset 2 and length 10 gives min(3, 10) = 3 bytes, indices 2 to 4. An offset
         * equal to the array length gives an empty array; an offset beyond it or a null value
         * gives null.
         */
        private static byte[] copyRange(byte[] value, int offset, int length) {
            if (value == null || offset > value.length) {
                return null;
            }

            length = Math.min(value.length - offset, length);
            final byte[] copy = new byte[length];
            System.arraycopy(value, offset, copy, 0, length);
            return copy;
        }


        /**
         * Used only by onServicesDiscovered, which puts it at the front of the setup list on
         * Android M and older.
         */
        private static Request newEnableServiceChangedIndicationsRequest() {
            return new Request(Type.ENABLE_SERVICE_CHANGED_INDICATIONS);
        }

        public static Request newDisableBatteryLevelNotificationsRequest() {
            return new Request(Type.DISABLE_BATTERY_LEVEL_NOTIFICATIONS);
        }

        public static Request newDisableHardwareVersionNotificationsRequest() {
            return new Request(Type.DISABLE_HARDWARE_VERSION_INFO_NOTIFICATIONS);
        }

        public static Request newDisableSettingsNotificationsRequest() {
            return new Request(Type.DISABLE_SETTINGS_INFO_NOTIFICATIONS);
        }

        public static Request newDisableTXNotificationsRequest() {
            return new Request(Type.DISABLE_TX_NOTIFICATIONS);
        }

        public static Request newDisableVersionNotificationsRequest() {
            return new Request(Type.DISABLE_VERSION_INFO_NOTIFICATIONS);
        }

        public static Request newEnableBatteryLevelNotificationsRequest() {
            return new Request(Type.ENABLE_BATTERY_LEVEL_NOTIFICATIONS);
        }

        public static Request newEnableHardwareVersionNotificationsRequest() {
            return new Request(Type.ENABLE_HARDWARE_VERSION_INFO_NOTIFICATIONS);
        }

        public static Request newEnableIndicationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_INDICATIONS, characteristic);
        }

        public static Request newEnableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic);
        }

        public static Request newEnableSettingsNotificationsRequest() {
            return new Request(Type.ENABLE_SETTINGS_INFO_NOTIFICATIONS);
        }

        public static Request newEnableTXNotificationsRequest() {
            return new Request(Type.ENABLE_TX_NOTIFICATIONS);
        }

        public static Request newEnableVersionNotificationsRequest() {
            return new Request(Type.ENABLE_VERSION_INFO_NOTIFICATIONS);
        }

        public static Request newReadBatteryLevelRequest() {
            return new Request(Type.READ_BATTERY_LEVEL);
        }

        public static Request newReadLighterVersionRequest() {
            return new Request(Type.READ_LIGHTER_VERSION);
        }

        public static Request newReadRSSIRequest() {
            return new Request(Type.READ_GATT_RSSI);
        }

        public static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic);
        }

        /**
         * Takes the characteristic's current write type and the whole array; a null value gives
         * length 0 and a null copy.
         */
        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value) {
            return new Request(Type.WRITE, characteristic, characteristic.getWriteType(), value, 0,
                    value != null ? value.length : 0);
        }

        public static Request newReadRequest(final BluetoothGattDescriptor descriptor) {
            return new Request(Type.READ_DESCRIPTOR, descriptor);
        }

        /**
         * Same as above with an explicit write type, which runNextRequest sets on the
         * characteristic before writing.
         */
        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value,
                                              final int writeType) {
            return new Request(Type.WRITE, characteristic, writeType, value, 0, value != null ? value.length : 0);
        }

        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value,
                                              final int offset, final int length) {
            return new Request(Type.WRITE, characteristic, characteristic.getWriteType(), value, offset, length);
        }

        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value,
                                              final int offset, final int length, int writeType) {
            return new Request(Type.WRITE, characteristic, writeType, value, offset, length);
        }

        /**
         * Copies the whole descriptor value; runNextRequest puts it back onto the descriptor
         * before writing.
         */
        public static Request newWriteRequest(final BluetoothGattDescriptor descriptor, final byte[] value) {
            return new Request(Type.WRITE_DESCRIPTOR, descriptor, value, 0, value != null ? value.length : 0);
        }

        public static Request newWriteRequest(final BluetoothGattDescriptor descriptor, final byte[] value,
                                              final int offset, final int length) {
            return new Request(Type.WRITE_DESCRIPTOR, descriptor, value, offset, length);
        }
    }
}
