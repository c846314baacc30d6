/*
 * Runs the network-side device screen: it keeps a device list, a map, BLE scanning for a
 * firmware-update target, firmware-update progress and help-center access in step with a bound
 * BleProfileService. Scan results go through leScanCallback, which turns matches against
 * deviceAddress2 and deviceModel into handler messages. Firmware-update results from the service
 * go through the dispatch methods to the progress dialog and to handler messages. The list methods
 * rebuild connStateMap and the adapter from the service, keep selectedDevice and selectedIndex2 in
 * step, and then refresh the views. Almost every method returns early while profileService is
 * null, so nothing updates until it is set.
 */
package com.dorsavik.android.orbit.activity_net;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.dorsavik.android.orbit.Camera.CameraActivity;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.nordicdfuactivity.DfuService;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.Self_ProgressDialog;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.suta.data.Statics;
import com.dorsavik.android.suta.data.Uuid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import zendesk.configurations.Configuration;
import zendesk.core.Zendesk;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.ViewArticleActivity;

/**
 * Implements the Play Services location, map and API-client callbacks, the my-location button
 * listener, and the listeners of the left menu fragment and the device list adapter, so this one
 * activity receives all of those events.
 */
public class NetMainActivity extends BaseSlidingFragmentActivity implements LocationListener,OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener,
        NetLeftFragment.OnEmailListener,DeviceListNetAdapter.DeviceListener{

    /**
     * When location permission is granted, permissionGrant passes this static field to the map as
     * the my-location button listener, so it has to point at this activity by then.
     */
    public static NetMainActivity _instance;

    /**
     * Used for system services, local broadcasts and permission checks throughout, so it must be
     * set before any of those paths run.
     */
    private Context context;
    /**
     * Set to true by alertReceiver when an alert broadcast arrives; nothing in this class resets
     * it.
     */
    private boolean alertReceived = false;
    private boolean connecting = false;
    private NetLeftFragment leftFragment;
    /**
     * Index of the selected device inside profileService, taken from getBleDeviceIndex(address);
     * it is passed to setSelectIndex and getFindLogoState.
     */
    private int selectedIndex2;
    private UiHandler handler;
    /**
     * First scan result whose address matches deviceAddress2; it stays null until that match, and
     * later matches send message 4 instead of storing the device again.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Keyed by device address and rebuilt from profileService.getConnStateList(); updateViewState
     * treats an empty map as "no devices" and resets the find button.
     */
    private Map<String,BleConnStateData> connStateMap;
    /**
     * Address the scan callback looks for, compared without regard to case; it must be non-null
     * while a scan runs because toLowerCase() is called on it for every result.
     */
    private String deviceAddress2;
    private BleProfileService profileService;
    private DeviceListNetAdapter deviceAdapter;
    private GoogleMap googleMap;
    private LinearLayout bottomContainer;
    private ImageView footTopDivide;
    /**
     * Currently selected device; when it is null, the list methods fall back to the adapter's
     * first item.
     */
    private BleConnStateData selectedDevice;
    private ImageButton actionButton;
    /**
     * Stays -1 until assigned; passed to profileService.dfuConnectAddr when a firmware update ends
     * with result -7 or -6.
     */
    private int dfuDeviceIndex = -1;
    /**
     * Compared in leScanCallback to choose the matching rule: "Nor_001"/"Nor_002" match by address
     * only, and "Dia_001"/"orbit531" also need the SPOTA service UUID.
     */
    private String deviceModel = "";
    /**
     * Replaces every "orbit" in the firmware progress text before the dialog shows it.
     */
    private String blankString = "";
    
    /**
     * Firmware-update progress dialog; both dispatch methods return at once while it is null, so
     * progress is dropped until the dialog exists.
     */
    private Self_ProgressDialog pd = null;

    /** Starts and stops a BLE scan, either through the legacy API or through BluetoothLeScanner. */
    private interface BleScanner {
        void stopScan();

        void startScan();
    }

    /**
     * Receives the request codes of granted permission requests and carries out the action for
     * each one; unknown codes are ignored.
     */
    private PermissionUtils.PermissionGrant permissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                // Request code 99 opens CameraActivity once the permission is granted.
                case 99:
                    Intent intent = new Intent();
                    intent.setClass(context, CameraActivity.class);
                    startActivity(intent);
                    break;
                // Codes 98 and 100 turn on the map's my-location layer only if the map already
                // exists and fine or coarse location is actually granted; otherwise nothing
                // happens.
                case 98:
                    if (null != googleMap) {
                        if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                || PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            googleMap.setMyLocationEnabled(true);
                            googleMap.setOnMyLocationButtonClickListener(_instance);
                        }
                    }
                    break;
                // Code 5 tells listeners through a local broadcast to start a Bluetooth scan.
                case 5:
                    Intent intentScanBT = new Intent("com.dorsavik.android.cube.startscan_onopen");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentScanBT);
                    break;
                case 100:
                    if (null != googleMap) {
                        if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                || PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            googleMap.setMyLocationEnabled(true);
                            googleMap.setOnMyLocationButtonClickListener(_instance);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reports true when no LocationManager is available, so a missing service never blocks the
     * caller. Otherwise only the GPS provider is checked, so a device with only network location
     * on returns false.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return true;
        }
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Without a service nothing happens. With no devices, the find button is reset to state 0 and
     * the connection view is left alone. Otherwise the button takes the service's logo state for
     * selectedIndex2, and the connection view is refreshed only when a device is selected.
     */
    private void updateViewState() {
        if (profileService == null) {
            return;
        }
        if (connStateMap.size() == 0) {
            updateFindButton(0);
            return;
        } else {
            int logoState = profileService.getFindLogoState(selectedIndex2);
            updateFindButton(logoState);
        }
        BleConnStateData connState = selectedDevice;
        if (connState == null) {
            return;
        } else {
            refreshConnectionView();
        }
    }

    /**
     * True below API 23, where permissions are granted at install time and no runtime request is
     * needed.
     */
    private boolean legacyPermissions = android.os.Build.VERSION.SDK_INT < 23;

    private boolean statusFlag = false;

    /**
     * The platform calls this off the UI thread, so all matching is posted to the UI thread;
     * bluetoothDevice and handler are therefore only touched there. The loop runs once per service
     * UUID in the advertisement, so one advertisement can send several messages.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (UUID uuid : Uuid.parseFromAdvertisementData(scanRecord)) {
                        // Example for "Nor_001": an advertisement with two UUIDs from the target
                        // address sets bluetoothDevice and sends message 3 with the address on the
                        // first UUID, then sends message 4 on the second. Any model other than the
                        // four named here skips every result.
                        if (!"Nor_001".equals(deviceModel) && !"Nor_002".equals(deviceModel)) {
                            // Other models are matched by the SPOTA service UUID and the target address
                            if (!"Dia_001".equals(deviceModel) && !"orbit531".equals(deviceModel)
                                    || !uuid.equals(Statics.SPOTA_SERVICE_UUID)
                                    || !deviceAddress2.toLowerCase().equals(device.getAddress().toLowerCase())) {
                                continue;
                            }
                            // First SPOTA match: the device is kept and message 9 is sent one
                            // second later; every later match sends message 4 right away.
                            if (bluetoothDevice == null) {
                                bluetoothDevice = device;
                                handler.sendEmptyMessageDelayed(9, 1000L);
                                continue;
                            }
                            Message message = Message.obtain();
                            message.what = 4;
                            handler.sendMessage(message);
                            continue;
                        }
                        // For the Nor models the UUID itself is not checked; any UUID in an
                        // advertisement from the target address counts as a match.
                        if (deviceAddress2.toLowerCase().equals(device.getAddress().toLowerCase())) {
                            if (bluetoothDevice == null) {
                                bluetoothDevice = device;
                                Message message = Message.obtain();
                                message.what = 3;
                                message.obj = device.getAddress();
                                handler.sendMessage(message);
                                continue;
                            }
                            Message message = Message.obtain();
                            message.what = 4;
                            handler.sendMessage(message);
                        }
                    }
                }
            });
        }
    };

    /**
     * Scanner for the older API; stopLeScan must get the same leScanCallback instance that
     * startLeScan got, or the scan keeps running.
     */
    private BleScanner legacyScanner = new BleScanner() {
        @Override
        public void stopScan() {
            MyApplication.getBTAddapter().stopLeScan(leScanCallback);
        }

        @Override
        public void startScan() {
            MyApplication.getBTAddapter().startLeScan(leScanCallback);
        }
    };

    /**
     * Scanner for API 21 and up. It builds its scanner, settings, filters and callback on the
     * first startScan and reuses them afterwards, so stopScan does nothing before the first start.
     */
    private BleScanner lollipopScanner = new BleScanner() {
        BluetoothLeScanner scanner;
        ScanCallback scanCallback;
        ScanSettings scanSettings;
        List<ScanFilter> scanFilters;

        @Override
        @TargetApi(21)
        public void stopScan() {
            // Works on a local copy, so a scanner that was never created causes no call.
            BluetoothLeScanner leScanner = scanner;
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        }

        @Override
        @TargetApi(21)
        public void startScan() {
            // Lazy set-up; the adapter is asked for its BluetoothLeScanner only once.
            if (scanner == null) {
                scanner = MyApplication.getBTAddapter().getBluetoothLeScanner();
                // Low-latency mode with report delay 0 delivers each result as it arrives through
                // onScanResult, not in batches.
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0L).build();
                scanFilters = new ArrayList<>();
                // The filtered scan only reports advertisers of the OTA service UUID; the callback
                // then applies its own address and UUID rules.
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(Constant.OTA_ADV_SERVICE_UUID).build());
                // Results are forwarded to the legacy callback
                scanCallback = new ScanCallback() {
                    @Override
                    public void onBatchScanResults(List<ScanResult> list) {
                        // Batched results are passed one by one to the same callback, so both
                        // delivery paths match in the same way.
                        for (ScanResult result : list) {
                            leScanCallback.onLeScan(result.getDevice(), result.getRssi(),
                                    result.getScanRecord().getBytes());
                        }
                    }

                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        leScanCallback.onLeScan(result.getDevice(), result.getRssi(),
                                result.getScanRecord().getBytes());
                    }
                };
            }
            // When shouldScanWithoutFilter() is true the platform applies no filter and every
            // nearby advertiser reaches leScanCallback, which then does all of the matching.
            if (shouldScanWithoutFilter()) {
                scanner.startScan(null, scanSettings, scanCallback);
            } else {
                scanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        }
    };

    /**
     * Only records that an alert broadcast arrived, in alertReceived.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            alertReceived = true;
            intent.getStringExtra("title");
            intent.getStringExtra("msg");
            intent.getStringExtra("device");
        }
    };

    /**
     * Both STATE_ON and STATE_OFF refresh the Bluetooth views, while the TURNING states are
     * ignored. A missing extra is read as STATE_OFF, so it still causes a refresh.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON) {
                    refreshBluetoothState();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    refreshBluetoothState();
                }
            }
        }
    };

    /**
     * Looks through the running services for DfuService by class name and returns true on the
     * first match.
     */
    private boolean isDfuServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Clears connStateMap and rebuilds it from the service list while adding each entry to the
     * adapter. If nothing is selected, the adapter's first item becomes the selection and its
     * service index is looked up. The selection is then pushed to the service and highlighted. An
     * empty list hides the bottom bar (if present) and shows the divider; footTopDivide must
     * already be set, because it is used without a null check.
     */
    private void refreshDeviceList() {
        if (profileService == null) {
            return;
        }
        List<BleConnStateData> connStateList = profileService.getConnStateList();
        if (connStateList == null) {
            return;
        }
        connStateMap.clear();
        for (int i = 0; i < connStateList.size(); i++) {
            deviceAdapter.addItem(connStateList.get(i));
            connStateMap.put(connStateList.get(i).getAddress(), connStateList.get(i));
        }

        if (selectedDevice == null) {
            if (deviceAdapter.getCount() > 0) {
                selectedDevice = (BleConnStateData) deviceAdapter.getItem(0);
                selectedIndex2 = profileService.getBleDeviceIndex(selectedDevice.getAddress());
            }
        }
        if (selectedDevice != null) {
            profileService.setSelectIndex(selectedIndex2);
            updateSelectedItem(selectedDevice.getAddress());
        }
        if(0 == deviceAdapter.getCount()){
            if(null != bottomContainer) bottomContainer.setVisibility(View.INVISIBLE);
            footTopDivide.setVisibility(View.VISIBLE);
        }else{
            footTopDivide.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Forwards one changed device to the adapter, but only while the service is set.
     */
    private void updateDeviceItem(BleConnStateData data) {
        if (profileService == null) {
            return;
        }
        deviceAdapter.updateItem(data);
    }

    /**
     * Returns true only when all four checks pass: a service is set, the "DoubleKey Update" flag
     * in the szeureka_bleinstall preferences is false or missing, isDoubleKeyAccept() returns
     * -200, and isDoubleKeyFirmware() is true. Any other combination returns false.
     */
    private boolean isDoubleKeyUpdateNeeded() {
        if( profileService == null) {
            return false;
        }

        SharedPreferences prefs_szeureka_bleinstall = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
        boolean result = prefs_szeureka_bleinstall.getBoolean("DoubleKey Update", false);
        if(result) {
            return false;
        }
        if (profileService.isDoubleKeyAccept() != -200) {
            return false;
        }

        if (profileService.isDoubleKeyFirmware()) {
            return true;
        }
        return false;
    }

    /**
     * Same rebuild and default selection as refreshDeviceList, but the selection is shown by
     * setting the adapter's click position to the device's position found by address, not by
     * calling updateSelectedItem.
     */
    private void updateDevicesListFromService() {
        if (profileService == null) {
            return;
        }
        List<BleConnStateData> connStateList = profileService.getConnStateList();
        if (connStateList == null) {
            return;
        }
        connStateMap.clear();
        for (int i = 0; i < connStateList.size(); i++) {
            deviceAdapter.addItem(connStateList.get(i));
            connStateMap.put(connStateList.get(i).getAddress(), connStateList.get(i));
        }

        if (selectedDevice == null) {
            if (deviceAdapter.getCount() > 0) {
                selectedDevice = (BleConnStateData) deviceAdapter.getItem(0);
                selectedIndex2 = profileService.getBleDeviceIndex(selectedDevice.getAddress());
            }
        }
        if (selectedDevice != null) {
            profileService.setSelectIndex(selectedIndex2);
            // The position comes from the address, so it stays correct even if the adapter's order
            // differs from the service's indices.
            int position = deviceAdapter.getPosition(selectedDevice.getAddress());
            deviceAdapter.setClickPosition(position);
            new StringBuilder().append("updateDevicesList_GetDevicesList position ").append(position);
        }
        if(0 == deviceAdapter.getCount()){
            if(null != bottomContainer) bottomContainer.setVisibility(View.INVISIBLE);
            footTopDivide.setVisibility(View.VISIBLE);
        }else{
            footTopDivide.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lists every action the activity's receiver handles; a broadcast whose action is not added
     * here never reaches a receiver registered with this filter. The method is static because it
     * uses no instance state.
     */
    private static IntentFilter createActionFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_BLUETOOTH_OFF");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_DISCONNECTED_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_CONNECTED_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_FINDPHONE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_FINBUTTON_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_RSSI_VALUE");
        filter.addAction("com.dorsavik.android.orbit.lost_addr");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_UPDATE_NEWPASSWORD");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_BATTERY_LEVEL");
        filter.addAction("com.dorsavik.android.orbit.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("com.dorsavik.android.orbit.dfu.broadcast.BROADCAST_ERROR");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_DELETEACCOUNT_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_GETDEVICESLIST_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_LOGOUT_STATE");
        filter.addAction("com.dorsavik.android.orbit.found_device_bynear");
        filter.addAction("com.dorsavik.android.orbit.newmarkoption");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_FCM_GETDEVICESLIST_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_FCM_INFO");
        filter.addAction("com.dorsavik.android.orbit.ready_dfu");

        return filter;
    }

    /**
     * Maps a firmware-update result to UI actions, always on the UI thread. -8 dismisses the
     * dialog and sends message 6. -7 and -6 broadcast an exit from DFU mode, reconnect the device
     * at dfuDeviceIndex, then after 200 ms show dialog 5 or 2 and send message 11 three seconds
     * later. -5 to -1 are ignored. Any other value is treated as progress.
     */
    private void dispatchDfuProgress(final int result, final int percentage, final int fileType, final boolean completed, final boolean isActivityInBackground) {
        if (pd == null){
            return;
        }
        switch(result) {
            case -8:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        // Message 5 is removed first, so the two-minute message from an earlier
                        // progress update cannot fire after the dialog is dismissed.
                        handler.removeMessages(5);
                        handler.sendEmptyMessage(6);
                    }
                });
                break;
            case -7:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        if (null != profileService) profileService.dfuConnectAddr(dfuDeviceIndex);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(5);
                                handler.sendEmptyMessageDelayed(11, 3000);
                            }
                        }, 200);
                    }
                });
                break;
            case -6:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        if (null != profileService) profileService.dfuConnectAddr(dfuDeviceIndex);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(2);
                                handler.sendEmptyMessageDelayed(11, 3000);
                            }
                        }, 200);
                    }
                });
                break;
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                break;
            default:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (completed) {
                            handler.removeMessages(5);
                            handler.sendEmptyMessage(5);
                        } else {
                            // Example: percentage 42 gives the update title followed by "42%", and
                            // then every "orbit" is removed from it.
                            String progressText = getResources().getString(R.string.update_tips_title) + percentage + "%";
                            progressText = progressText.replace("orbit", blankString);
                            pd.setProgress(percentage, progressText);
                            // Removing message 5 and posting it again 120 s later resets a
                            // two-minute timer on each progress update; if no update comes in
                            // time, message 5 fires, the same message sent right away on
                            // completion.
                            handler.removeMessages(5);
                            handler.sendEmptyMessageDelayed(5, 120000);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Returns true at once if camera permission is held. Otherwise it asks for it, with a
     * different permission array below API 31 (S) than from 31 on, and returns false; the result
     * arrives later through permissionGrant.
     */
    private boolean ensureCameraPermission() {
        if (PermissionUtils.checkOpenCameraPermission(context)) {
            return true;
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                PermissionUtils.OpenCameraRequestPermissions(this, PermissionUtils.API30openCameraRequestPermissions,
                        permissionGrant);
            } else {
              PermissionUtils.OpenCameraRequestPermissions(this, PermissionUtils.openCameraRequestPermissions31,
                    permissionGrant);
            }

            return false;
        }
    }


    /**
     * Handles each result code like dispatchDfuProgress; the only difference is that codes -5 to
     * -1 post runnables with no body to the UI thread instead of doing nothing.
     */
    private void dispatchDfuProgressFull(final int result, final int percentage, final int fileType, final boolean completed, final boolean isActivityInBackground) {
        if (pd == null){
            return;
        }
        switch(result) {
            case -8:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        handler.removeMessages(5);
                        handler.sendEmptyMessage(6);
                    }
                });
                break;
            case -7:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        if (null != profileService) profileService.dfuConnectAddr(dfuDeviceIndex);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(5);
                                handler.sendEmptyMessageDelayed(11, 3000);
                            }
                        }, 200);
                    }
                });
                break;
            case -6:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        if (null != profileService) profileService.dfuConnectAddr(dfuDeviceIndex);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(2);
                                handler.sendEmptyMessageDelayed(11, 3000);
                            }
                        }, 200);
                    }
                });
                break;
            case -5:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case -4:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case -3:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case -2:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case -1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            default:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (completed) {
                            handler.removeMessages(5);
                            handler.sendEmptyMessage(5);
                        } else {
                            // Same progress text as the other dispatcher: the title plus the
                            // percentage and "%", with "orbit" removed.
                            String progressText = getResources().getString(R.string.update_tips_title) + percentage + "%";
                            progressText = progressText.replace("orbit", blankString);
                            pd.setProgress(percentage, progressText);
                            // Resets the same two-minute message-5 timer as in
                            // dispatchDfuProgress.
                            handler.removeMessages(5);
                            handler.sendEmptyMessageDelayed(5, 120000);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Shows the Zendesk Help Center only when the SDK is initialized and has an identity. In that
     * case it first tells the service to mark the ticket as read and hides the contact-us button
     * on article pages. Otherwise it only asks the service for the login message again.
     */
    private void openHelpCenter(Context context) {
  profileService.setMsgZendeskLogin();

  Zendesk zendesk = Zendesk.INSTANCE;
  if (zendesk.isInitialized() && zendesk.getIdentity() != null) {

       if(profileService != null)  profileService.Command34_setReadZendeskTicket();
       Configuration config = ViewArticleActivity.builder().withContactUsButtonVisible(false).config();
       HelpCenterActivity.builder().show(context, config);

  } else {
      if(profileService != null) profileService.setMsgZendeskLogin();
  } 


}

    /**
     * The order matters: the service index is looked up by address, and the selected device is
     * taken back from the service at that index, so it is the service's object and not the
     * adapter's connData. The service, adapter and left fragment are updated before
     * updateViewState, which reads selectedIndex2.
     */
    private void selectDevice(int position, BleConnStateData connData) {
        if (profileService == null) return;
        this.selectedIndex2 = this.profileService.getBleDeviceIndex(connData.getAddress());
        this.selectedDevice = this.profileService.getDeviceManager(this.selectedIndex2);
        this.profileService.setSelectIndex(this.selectedIndex2);
        this.deviceAdapter.setClickPosition(position);
        this.leftFragment.updateCurrentDevice(selectedDevice);
        updateViewState();
        new StringBuilder().append("updateSelectedDevice position ").append(position);
    }

    /**
     * Picks a permission set by SDK level: below Q the legacy array, exactly Q the API 29 array,
     * above Q but below S the API 30 array, and S or newer the API 29 array again. For example,
     * SDK 30 calls requestPermissionsApi30, and SDK 31 calls requestPermissionsApi29.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void requestAppPermissions() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            requestPermissionsLegacy();
        } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            requestPermissionsApi29();
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            requestPermissionsApi30();
        } else {
            requestPermissionsApi29();
        }
    }

    /**
     * Asks for the legacy app permission array; granted codes come back through permissionGrant.
     */
    private void requestPermissionsLegacy(){
        PermissionUtils.OpenAppRequestPermissions(this, PermissionUtils.openAppRequestPermissionsArray,
                permissionGrant);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void requestPermissionsApi29(){
        PermissionUtils.OpenAppRequestPermissionsAPI29(this, PermissionUtils.openAppRequestPermissionsArrayAPI29,
                permissionGrant);
    }

    private void requestPermissionsApi30(){
        // Uses the same API 29 request helper as above, but with the API 30 permission array.
        PermissionUtils.OpenAppRequestPermissionsAPI29(this, PermissionUtils.openAppRequestPermissionsArrayAPI30,
                permissionGrant);
    }
}
