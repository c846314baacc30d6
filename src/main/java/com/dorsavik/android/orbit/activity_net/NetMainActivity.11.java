/*
 * Runs a map-and-device-list screen whose work is funneled through one Handler: list clicks,
 * service callbacks and timers post numbered messages, and DfuHandler runs each one on the thread
 * that owns its Looper. Messages 0 to 11 form a firmware-update flow. Message 1 checks a device's
 * model, battery and update flag, copies its identity into activity fields, and schedules 7 to
 * show a dialog. Message 2 broadcasts readiness and arms a five-minute timeout (5), 3 starts
 * DfuService for "Nor_" models, 8 to 10 drive a SuotaManager, and 5 and 6 tear the update down.
 * Messages 12 and above refresh the list, markers, selection, location, privacy and rating
 * prompts, and because these messages share the fields below, 1 must fill them before 2, 3 or 8
 * read them.
 */
package com.dorsavik.android.orbit.activity_net;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.domain.BleDeviceManager;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.nordicdfu.DfuServiceInitiator;
import com.dorsavik.android.orbit.nordicdfuactivity.DfuService;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.ui.Self_ProgressDialog;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.dorsavik.android.suta.bluetooth.BluetoothManager;
import com.dorsavik.android.suta.bluetooth.SuotaManager;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class NetMainActivity extends BaseSlidingFragmentActivity implements LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener,NetLeftFragment.OnEmailListener,DeviceListNetAdapter.DeviceListener {
    /**
     * Context used by messages 2, 3, 5, 6 and 28 for local broadcasts, dialogs, starting
     * DfuService and starting the privacy activity.
     */
    private Context context;

    /**
     * Set to null by the teardown in messages 5 and 6.
     */
    private BluetoothDevice bluetoothDevice;

    private DeviceListNetAdapter deviceAdapter;

    /**
     * When true, message 1 resets deviceModel and returns at once, without reading the device and
     * without clearing connecting.
     */
    private boolean alertReceived = false;

    /**
     * Set true by messages 13 and 1113 just before they post message 1, and reset at the end of
     * message 1, so those paths queue at most one message 1 at a time. The early returns inside
     * message 1 skip that reset, which leaves the flag true.
     */
    private boolean connecting = false;

    /**
     * Set true when message 1 picks a device for update, and set false only by message 11, which 5
     * and 6 schedule 3000 ms later. While it is true, messages 13 and 1113 do not post message 1.
     */
    private boolean isDfuFinished = false;

    /**
     * Stays -1 until message 1 picks a device. Messages 2, 3, 5 and 6 then use it as the device
     * index passed to the profile service and put in the ready broadcast.
     */
    private int dfuDeviceIndex = -1;

    /**
     * Index tested with isCandfu by messages 13 and 1113 and sent as arg1 of the message 1 they
     * post.
     */
    private int selectedIndex2;

    /**
     * Target address of the update. For "Nor_" models it comes from getDFUAddr, for the others
     * from the device manager's getAddress. It is given to DfuServiceInitiator and
     * setDeviceDfuFail, and cleared to "" by 5 and 6.
     */
    private String deviceAddress2;

    /**
     * Hardware string of the last device checked in message 1. It is reset to "" at the start of
     * message 1 and by 5 and 6, and messages 3, 5 and 6 choose their branch by comparing it with
     * the model strings.
     */
    private String deviceModel = "";

    /**
     * Chosen in message 3 from the model, product type and version of the device at
     * dfuDeviceIndex.
     */
    private String dfuFileName;

    private String dfuFileUrl;

    /**
     * Replaced by a new SuotaManager in message 8, which first copies the old manager's device and
     * refresh-pending flag. Message 10 reads its reboot-signal flag.
     */
    public BluetoothManager bluetoothManager;

    /**
     * Filled from the device manager's getHardware in message 1, and passed both to the
     * SuotaManager constructor and to initParameterSettings in message 8.
     */
    private String deviceAddress;//SUOTA uses hardware

    private String dfuProductType;//SUOTA uses product type

    private int dfuVersion; //SUOTA uses version number

    /**
     * Dismissed and set to null by messages 5 and 6 whenever it is non-null.
     */
    private Self_ProgressDialog progressDialog = null;

    /**
     * Dismissed and nulled by 5 and 6. Message 5 then builds a new one holding the error message.
     */
    private SelfNoTitleSingleButtonDialog alertDialog = null;

    /**
     * Holds the selected device's name from getName. It is sent as the DFU_PRODUCTNAME extra in
     * message 2 and as the device name in message 3.
     */
    private String blankString = "";

    /**
     * Every message number below goes through this handler, so it must be assigned before any
     * send, including the self-scheduling sends inside handleMessage.
     */
    private DfuHandler handler;

    /**
     * Messages 18 and 20 replace it only when an incoming record has the same address. When it is
     * null, those checks are skipped.
     */
    private BleConnStateData selectedDevice;
    /**
     * Cleared by message 29 before the list is rebuilt.
     */
    private Map<String, BleConnStateData> connStateMap;

    /**
     * Messages that need the service check it for null first. Message 15 and 29 return early, and
     * the others skip only the service calls.
     */
    private BleProfileService profileService;
    /**
     * Message 12 shows the no-device state for an empty adapter only when this is true. emptyHook
     * runs in either case.
     */
    private boolean hasDeviceList = false;
    private ImageButton toolbarButton;

    /**
     * Matches the adapter state-change action but takes no action for it.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "android.bluetooth.adapter.action.STATE_CHANGED":
                    break;
            }
        }
    }

    //device list click listerner
    private class DeviceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Forwards the clicked position to selectDevice with true as the second argument. The
            // row id is not used.
            selectDevice(i, true);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * creates it. handleMessage then runs all the fields' reads and writes on that one thread.
     */
    private class DfuHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            switch (msg.what) {
                //DFU message
                case 0:
                    // Any value of arg1 or obj is ignored; only the scroll is performed.
                    scrollToClickedPosition();
                    break;

                case 1:
                    // Cleared before the alertReceived check, so an early return still leaves no
                    // model recorded.
                    deviceModel = "";
                    if (alertReceived) {
                        return;
                    }
                    if (profileService != null) {
                        deviceModel = profileService.getHardware(msg.arg1);
                        String chId = deviceModel;
                        // For "Nor_" models, nothing happens while DfuService is already running.
                        // That return also skips the reset of connecting.
                        if ("Nor_001".equals(deviceModel) || "Nor_002".equals(deviceModel)) {
                            if (isDfuServiceRunning()) {
                                return;
                            }
                            int bettType = profileService.getBatteryType(msg.arg1);
                            if (bettType == 0) {
                                profileService.getBattaryPercent(msg.arg1);
                            } else {
                                profileService.getBattaryPercent(msg.arg1);
                            }
                            profileService.getRSSIValue(msg.arg1);
                            // The service's update flag decides whether this device becomes the
                            // update target. Its manager, DFU address, name, hardware, product
                            // type and version are copied into the shared fields for messages 2, 3
                            // and 8.
                            if (profileService.isCandfu(msg.arg1)) {
                                dfuDeviceIndex = msg.arg1;
                                BleDeviceManager bleDeviceManager = profileService.getDeviceManager(dfuDeviceIndex);
                                deviceAddress2 = profileService.getDFUAddr(dfuDeviceIndex);
                                blankString = bleDeviceManager.getName();
                                deviceAddress = bleDeviceManager.getHardware();
                                dfuProductType = bleDeviceManager.getProductType();
                                dfuVersion = bleDeviceManager.getVersionInfo();
                                isDfuFinished = true;
                                // Shows the update prompt (message 7) 200 ms later instead of
                                // inside this message.
                                handler.sendEmptyMessageDelayed(7, 200);
                            }
                        } else if ("Dia_001".equals(deviceModel) || "orbit531".equals(deviceModel)) {
                            BleDeviceManager bleDeviceManager = profileService.getDeviceManager(msg.arg1);
                            boolean battaryEnough = false;
                            // Battery thresholds by product type: "Key", "Card" and "Glasses" need
                            // at least 50, and "Lighter" needs at least 4. Any other product type
                            // never counts as enough. For example, a Lighter at 5 passes, while a
                            // Key at 49 fails.
                            if ("Key".equals(bleDeviceManager.getProductType())) {
                                if (profileService.getBattaryPercent(msg.arg1) >= 50) {
                                    battaryEnough = true;
                                }
                            } else if ("Card".equals(bleDeviceManager.getProductType())) {
                                if (profileService.getBattaryPercent(msg.arg1) >= 50) {
                                    battaryEnough = true;
                                }
                            } else if ("Glasses".equals(bleDeviceManager.getProductType())) {
                                if (profileService.getBattaryPercent(msg.arg1) >= 50) {
                                    battaryEnough = true;
                                }
                            } else if ("Lighter".equals(bleDeviceManager.getProductType())) {
                                if (profileService.getBattaryPercent(msg.arg1) >= 4) {
                                    battaryEnough = true;
                                }
                            }

                            if (profileService.isCandfu(msg.arg1)) {
                                if (battaryEnough) {
                                    dfuDeviceIndex = msg.arg1;
                                    deviceAddress2 = bleDeviceManager.getAddress();
                                    blankString = bleDeviceManager.getName();
                                    deviceAddress = bleDeviceManager.getHardware();
                                    dfuProductType = bleDeviceManager.getProductType();
                                    dfuVersion = bleDeviceManager.getVersionInfo();
                                    isDfuFinished = true;
                                    handler.sendEmptyMessageDelayed(7, 200);
                                } else {
                                    // A device flagged for update with too little battery has its
                                    // flag cleared instead of being chosen.
                                    profileService.setDeviceCandfu(msg.arg1, false);
                                }
                            }
                        }
                    }
                    // Reached by every path except the early returns, which allows 13 and 1113 to
                    // post message 1 again.
                    connecting = false;
                    break;

                case 2:

                    if (profileService != null) {
                        // Clears the update flag before the ready broadcast, so later selections
                        // of the same index do not start message 1 again.
                        profileService.setDeviceCandfu(dfuDeviceIndex, false);
                    }

                    intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_DFU_READY");
                    intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_OBJECT", dfuDeviceIndex);
                    intent.putExtra("com.dorsavik.android.orbit.DFU_PRODUCTNAME", blankString);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    ShowDFUDialog(1);

                    startScan();

                    // Unless it is removed earlier, message 5 fires after 5 * 60 * 1000 = 300000
                    // ms and runs the failure teardown.
                    handler.sendEmptyMessageDelayed(5, 5 * 60 * 1000);

                    break;

                case 3:
                    // Only the "Nor_" models start an update here, using deviceAddress2,
                    // blankString and a file chosen from the target's product type and version.
                    // Notifications from the started service are turned off.
                    if ("Nor_001".equals(deviceModel) || "Nor_002".equals(deviceModel)) {
                        // Called with false before the initiator is built and started.
                        checkPendingConnection(false);
                        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress2);
                        starter.setDeviceName(blankString);
                        starter.setDisableNotification(true);
                        dfuFileName = MyApplication.getDFUFile(deviceModel, profileService.getProductType(dfuDeviceIndex), profileService.getVersionInfo(dfuDeviceIndex));
                        dfuFileUrl = "file:///android_asset/" + dfuFileName;
                        starter.setFileName(dfuFileName);
                        starter.setFileType(4);
                        starter.setMimeType(MyApplication.getFileFormate());
                        starter.start(context, DfuService.class);
                    } else if ("Dia_001".equals(deviceModel)) {

                    } else if ("orbit531".equals(deviceModel)) {

                    }
                    break;

                case 4:
                    checkPendingConnection(false);
                    break;

                // Failure teardown. It performs a local ExitDFUMode broadcast, calls
                // dfuConnectAddr for the target, closes both dialogs, stops whichever update path
                // matches the model, marks the address as failed and clears the target fields. It
                // then shows an error dialog. isDfuFinished stays true until the user taps OK,
                // after which message 11 clears it 3000 ms later.
                case 5:
                    checkPendingConnection(false);

                    intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    if (profileService != null) {
                        profileService.dfuConnectAddr(dfuDeviceIndex);
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    progressDialog = null;
                    alertDialog = null;
                    if ("Nor_001".equals(deviceModel) || "Nor_002".equals(deviceModel)) {
                        if (isDfuServiceRunning()) {
                            stopDFUService();
                        }
                    } else if ("Dia_001".equals(deviceModel) || "orbit531".equals(deviceModel)) {
                        // Drops any queued SUOTA steps (8, 9 and 10), so that they cannot run
                        // after the teardown.
                        handler.removeMessages(8);
                        handler.removeMessages(9);
                        handler.removeMessages(10);
                        releaseResources();
                    }
                    // Drops any queued timeout, so that a second failure teardown does not follow
                    // this one.
                    handler.removeMessages(5);
                    if (profileService != null) {
                        profileService.setDeviceDfuFail(deviceAddress2);
                    }
                    deviceModel = "";
                    bluetoothDevice = null;
                    deviceAddress2 = "";
                    alertDialog = new SelfNoTitleSingleButtonDialog(context);
                    alertDialog.setMessage(R.string.dfu_status_error_msg);
                    alertDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

                        @Override
                        public void onYesClick() {
                            alertDialog.dismiss();
                            handler.sendEmptyMessageDelayed(11, 3000);
                        }
                    });
                    alertDialog.show();
                    break;

                // Same teardown as message 5 without the error dialog. Message 11 is scheduled
                // before the cleanup rather than after a tap. Queued message 5 timeouts are left
                // in place.
                case 6:
                    checkPendingConnection(false);
                    intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    handler.sendEmptyMessageDelayed(11, 3000);
                    if (profileService != null) {
                        profileService.dfuConnectAddr(dfuDeviceIndex);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    progressDialog = null;
                    alertDialog = null;
                    if ("Nor_001".equals(deviceModel) || "Nor_002".equals(deviceModel)) {
                        if (isDfuServiceRunning()) {
                            stopDFUService();
                        }
                    } else if ("Dia_001".equals(deviceModel) || "orbit531".equals(deviceModel)) {
                        handler.removeMessages(8);
                        handler.removeMessages(9);
                        handler.removeMessages(10);
                        releaseResources();
                    }
                    if (profileService != null) {
                        profileService.setDeviceDfuFail(deviceAddress2);
                    }
                    deviceModel = "";
                    bluetoothDevice = null;
                    deviceAddress2 = "";
                    break;

                case 7:
                    ShowDFUDialog(0);
                    break;

                case 8:
                    // Device and refresh-pending state are read from the current manager before it
                    // is replaced, then set on the new SuotaManager.
                    BluetoothDevice btDevice = bluetoothManager.getDevice();
                    boolean refreshPending = bluetoothManager.isRefreshPending();
                    bluetoothManager = new SuotaManager(NetMainActivity.this, deviceAddress);
                    bluetoothManager.setDevice(btDevice);
                    bluetoothManager.setRefreshPending(refreshPending);
                    bluetoothManager.initParameterSettings(deviceAddress, dfuProductType, dfuVersion);
                    // Starts the SUOTA sequence by giving the new manager a "BluetoothGattUpdate"
                    // intent with step 1.
                    intent = new Intent();
                    intent.setAction("BluetoothGattUpdate");
                    intent.putExtra("step", 1);
                    bluetoothManager.processStep(intent);
                    break;

                case 9:
                    registerReceivers();
                    break;

                case 10:
                    // Re-registers receivers 2000 ms later through message 9 only while the
                    // manager reports that no reboot signal has been sent.
                    releaseResources();

                    if (!bluetoothManager.isRebootsignalSent()) {
                        handler.sendEmptyMessageDelayed(9, 2000);
                    }
                    break;

                case 11:
                    isDfuFinished = false;
                    break;


                //normal messages
                case 12:
                    // With no items, the no-device state depends on hasDeviceList. Otherwise the
                    // map view and connection view are refreshed.
                    if (deviceAdapter.getCount() == 0) {
                        if (hasDeviceList) {
                            showNoDeviceState();
                        }
                        emptyHook();
                    } else {
                        resetMapView();
                        refreshConnectionView();
                    }
                    break;

                case 13:
                    // obj must be a BleConnStateData, because a cast failure or a null record
                    // throws here. This case differs from 1113 only by also opening the marker's
                    // info window.
                    BleConnStateData device = (BleConnStateData) msg.obj;
                    selectDeviceItem(msg.arg1, device);
                    showMarkerInfoWindow(device.getAddress());
                    if (isPanelExpanded()) {
                        collapsePanel();
                    }

                    if (profileService != null) {
                        // Posts message 1 for selectedIndex2 after 200 ms only when the device is
                        // flagged for update, no update is marked as finished and no check is
                        // already pending.
                        if (profileService.isCandfu(selectedIndex2) && !isDfuFinished && !connecting) {
                            connecting = true;
                            Message message = Message.obtain();
                            message.what = 1;
                            message.arg1 = selectedIndex2;
                            handler.sendMessageDelayed(message, 200);
                        }
                    }
                    break;

                case 1113:
                    BleConnStateData clickedDevice = (BleConnStateData) msg.obj;
                    selectDeviceItem(msg.arg1, clickedDevice);
                    if (isPanelExpanded()) {
                        collapsePanel();
                    }

                    if (profileService != null) {
                        if (profileService.isCandfu(selectedIndex2) && !isDfuFinished && !connecting) {
                            connecting = true;
                            Message message = Message.obtain();
                            message.what = 1;
                            message.arg1 = selectedIndex2;
                            handler.sendMessageDelayed(message, 200);
                        }
                    }
                    break;

                case 15:
                    Location location = (Location) msg.obj;
                    if (profileService == null) {
                        return;
                    }
                    // A non-null location is posted on the default EventBus as a "request set
                    // location" event.
                    if (location != null) {
                        final MessageEvent event = new MessageEvent();
                        event.setRequest("request set location");
                        event.setData(location);
                        EventBus.getDefault().post(event);
                    }
                    // Any value other than true from isPermissionStateValid shows the battery
                    // dialog, whether or not a location arrived.
                    if (!isPermissionStateValid()) {
                        showLessBatteryDialog();
                    }
                    break;

                case 16:
                    BleConnStateData bleConnStateData = (BleConnStateData) msg.obj;
                    deviceAdapter.updateItem(bleConnStateData);
                    break;

                case 17:
                    updateViewState();
                    refreshMarkers();
                    break;

                case 18:
                    refreshMarkers();
                    BleConnStateData data = (BleConnStateData) msg.obj;
                    updateDevice(data);
                    // Uses the incoming record's address, so obj must not hold a record with a
                    // null address.
                    if (selectedDevice != null && data.getAddress().equals(selectedDevice.getAddress())) {
                        selectedDevice = data;
                        updateViewState();
                    }
                    break;

                case 20:
                    BleConnStateData data1 = (BleConnStateData) msg.obj;
                    refreshMarkers();
                    updateDevice(data1);
                    if (selectedDevice != null && data1.getAddress().equals(selectedDevice.getAddress())) {
                        selectedDevice = data1;
                        updateViewState();
                    }
                    break;

                case 21:
                    refreshDeviceList();
                    refreshMarkers();
                    break;

                case 22:
                    refreshMarkers();
                    break;
                case 23:
                    sendHelpEmail();
                    break;
                case 24:
                    showHelpDialog();
                    break;
                case 25:
                    openPlayStore();
                    break;
                case 26:
                    // The rating dialog appears only when both checks pass, and the popup is
                    // disabled first so it is not shown again by this path.
                    if (isInstalledOverTwoWeeks() && shouldShowStoreRate()) {
                        disableStoreRatePopup();
                        showRatingDialog();
                    }
                    break;
                case 27:

                    reportServiceKill();
                    // Removing the queued 28 before posting a new one collapses a burst of 27
                    // messages into one privacy check. For example, 27 at 0 s and again at 3 s
                    // gives a single 28 at 8 s.
                    handler.removeMessages(28);
                    handler.sendEmptyMessageDelayed(28, 5000);

                    break;
                case 28:

                    if (profileService != null && !isPrivacyAccepted()) {
                        // A result of -200 opens NetPrivacyAcceptActivity and records acceptance,
                        // and 0 records acceptance silently. Any other value records nothing, so
                        // the next message 28 asks again.
                        if (profileService.privacyEmailID() == -200) {
                            final Intent intent2 = new Intent(context, NetPrivacyAcceptActivity.class);
                            startActivity(intent2);
                            savePrivacyAccepted(true);
                        } else if (profileService.privacyEmailID() == 0) {
                            savePrivacyAccepted(true);
                        }
                    }

                    break;

                case 29:
                    if (profileService == null) {
                        return;
                    }
                    // Resets the service's selection and current-activity state, then rebuilds the
                    // list from an empty map. It refreshes markers 500 ms later through message 22
                    // and starts the service's timed list updates.
                    profileService.setSelectIndex(-2);
                    profileService.setCurrActivity(true);
                    connStateMap.clear();
                    refreshDeviceList2();
                    handler.sendEmptyMessageDelayed(22, 500);
                    profileService.startTimedUpdatesDevicesList();
                    isPermissionStateValid();
                    break;

            }
        }
    }

    /**
     * Pair of callbacks for confirming or cancelling a scan.
     */
    private interface BleScanController {
        void onConfirm();

        void onCancel();
    }

}
