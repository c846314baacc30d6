/*
 * Drives the main screen for a Bluetooth LE device: it checks and queues the connected device's
 * GATT characteristics for reading, resizes a pull-up device list panel on touch, and steps
 * firmware-update (DFU) dialogs through their states. Timing is handled by posting numbered
 * messages to a shared handler, so each method's delays and cancellations interact with the
 * others. The shared GATT connection lives in BluetoothGattSingleton, and characteristics are
 * handed to bluetoothManager's queue for sequential reads. Dialog fields are reused across calls,
 * so each flow dismisses and clears the old dialog before creating a new one.
 */
package com.dorsavik.android.orbit.activity_net;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.SelfDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfEditePasswordDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleDeleteButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.ui.Self_ProgressDialog;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.LogUtils;
import com.dorsavik.android.orbit.utility.ToastUtils;
import com.dorsavik.android.suta.bluetooth.BluetoothGattSingleton;
import com.dorsavik.android.suta.bluetooth.BluetoothManager;
import com.dorsavik.android.suta.data.Statics;
import java.util.Iterator;
import java.util.List;

public class NetMainActivity extends BaseSlidingFragmentActivity implements LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener, NetLeftFragment.OnEmailListener,DeviceListNetAdapter.DeviceListener {
    /**
     * Holds the y coordinate recorded at ACTION_DOWN in onPullUpTouch, which later MOVE events
     * compare against.
     */
    private int dfuTotalParts;
    /**
     * Set to 0 at touch-down and to 1 once a gesture has toggled the panel, so one gesture toggles
     * it at most once.
     */
    private int actionTriggered;
    /**
     * Base for the collapsed panel height (a quarter of this value); isPanelExpanded compares
     * against the same quarter.
     */
    private int screenHeight;
    /**
     * Used by expandPanel as the base for the expanded height (half of this value).
     */
    private int loginState;
    private ListView deviceListView;
    private ScrollView scrollView;
    private DfuHandler handler;
    private ImageButton imageButton;
    public BluetoothManager bluetoothManager;
    private String deviceAddress2;
    private String password;
    private SelfEditePasswordDialog editPasswordDialog;
    private Context context;
    private BleProfileService profileService;
    private SelfNoTitleDoubleDeleteButtonDialog deleteAccountDialog;
    private DeviceListNetAdapter deviceAdapter;
    /**
     * Starts false; nothing in this class changes it.
     */
    private boolean connecting = false;
    /**
     * Index passed to profileService.getConnState; -1 means no device is chosen for the update,
     * and the yes button then sends nothing.
     */
    private int dfuDeviceIndex = -1;
    /**
     * Replacement text for the word removed from DFU dialog strings in ShowDFUDialog.
     */
    private String blankString = "";
    private Self_ProgressDialog progressDialog = null;
    private SelfDoubleButtonDialog doubleButtonDialog = null;
    private SelfNoTitleSingleButtonDialog alertDialog = null;

    /**
     * Runs only after a GATT connection exists: with no connection or no service list, it cancels
     * pending message 8 and schedules message 10 two seconds later. In the no-services case it
     * also releases the shared GATT first, so the retry starts clean.
     */
    public void initMainScreen() {
        if (BluetoothGattSingleton.getGatt() == null) {
            handler.removeMessages(8);
            handler.sendEmptyMessageDelayed(10, 2000);
            return;
        }
        if (BluetoothGattSingleton.getGatt().getServices() == null) {
            BluetoothGattSingleton.releaseGatt();
            handler.removeMessages(8);
            handler.sendEmptyMessageDelayed(10, 2000);
            return;
        }
        // Adds each wanted characteristic to the manager's queue in discovery order, so reads
        // later happen in that order.
        List<BluetoothGattService> services = BluetoothGattSingleton.getGatt().getServices();
        Iterator<BluetoothGattService> servicesIter = services.iterator();
        // Last product type or orbit characteristic found; the device is unusable without one
        BluetoothGattCharacteristic characteristic = null;
        while (servicesIter.hasNext()) {
            BluetoothGattService service = servicesIter.next();
            for (BluetoothGattCharacteristic serviceCharacteristic : service.getCharacteristics()) {
                LogUtils.i("NetMainActivity", "services" + serviceCharacteristic.getUuid());
                if (serviceCharacteristic.getUuid().equals(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                    characteristic = serviceCharacteristic;
                } else if (serviceCharacteristic.getUuid().equals(Constant.ORBIT_CHARACTERISTIC_UUID)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                    characteristic = serviceCharacteristic;
                } else if (serviceCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                } else if (serviceCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                } else if (serviceCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                } else if (serviceCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
                    bluetoothManager.characteristicsQueue.add(serviceCharacteristic);
                } else if (serviceCharacteristic.getUuid().equals(Statics.SPOTA_MEM_INFO_UUID)) {
                    BluetoothGattSingleton.setSpotaMemInfoCharacteristic(serviceCharacteristic);
                }
            }
        }
        // Only the product-type or orbit characteristic marks the device as usable; the four
        // standard info strings alone are not enough, and the GATT is released just as when
        // services are missing.
        if (characteristic == null) {
            handler.removeMessages(8);
            BluetoothGattSingleton.releaseGatt();
            handler.sendEmptyMessageDelayed(10, 2000);
            return;
        }

        // Starts the chain of queued reads, then reschedules message 8 one second later; any
        // earlier pending 8 is removed first so only one is queued.
        bluetoothManager.readNextCharacteristic();
        handler.removeMessages(8);
        handler.sendEmptyMessageDelayed(8, 1000);
    }

    public void log(String msg) {
    }

    /**
     * Listens only for adapter on/off state changes.
     */
    private IntentFilter createBluetoothFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * Unpacks a packed memory value: bits 16–23 give the patch count and the low 8 bits give free
     * bytes, which are rounded up to 4-byte words. Example: 0x00020007 gives 2 patches and 7
     * bytes, and ceil(7 / 4) = 2 words. The byte mask caps the result at 255 bytes, which is 64
     * words.
     */
    public void logMemInfoValue(int value) {

        int number_of_patches = (value >> 16) & 0xFF;
        int memoryAvailable = (value & 0xFF);
        int available_patch_size = (int) Math.ceil((double) memoryAvailable / 4);

        log("Patch Memory Info:" + "\n\tNumber of patches = " + number_of_patches + "\n\tSize of patches = " + available_patch_size + " words (" + memoryAvailable + " bytes)");
    }

    /**
     * Reports GPS as on when no LocationManager is available, so callers never block on a missing
     * service.
     */
    private boolean isGpsEnabled() {
        boolean gpsEnabled;
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return true;
        } else {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return gpsEnabled;
    }

    /**
     * Any height other than exactly the collapsed quarter counts as expanded. For example, with
     * screenHeight 1080 only a height of 270 reads as collapsed.
     */
    final boolean isPanelExpanded() {
        return scrollView.getLayoutParams().height != screenHeight / 4;
    }

    /**
     * After shrinking, the list is scrolled back to the clicked row. The adapter null check
     * matters because this can run before the adapter is built.
     */
    final void collapsePanel() {
        final ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        params.height = screenHeight / 4;

        scrollView.setLayoutParams(params);
        if (null != deviceAdapter) {
            scrollToClickedPosition();
        }
    }

    /**
     * Records the row for the address as the clicked position even when it is negative (address
     * not in the list). It scrolls only for a real row, 100 ms later via the list's message queue.
     */
    final void updateSelectedItem(String address) {
        int position = deviceAdapter.getPosition(address);
        deviceAdapter.setClickPosition(position);
        new StringBuilder().append("updateSelectedListViewItem position ").append(position);
        if (position >= 0) {
            deviceListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceListView.setSelectionFromTop(position, 0);
                }
            }, 100);
        }
    }

    /**
     * Brings the adapter's clicked row to the top of the list after 100 ms; a negative clicked
     * position does nothing.
     */
    final void scrollToClickedPosition() {
        final int position = deviceAdapter.getClickPosition();
        if (position >= 0) {
            deviceListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceListView.setSelectionFromTop(position, 0);
                }
            }, 100);
        }
    }

    /**
     * Measures the map first and then sets the panel to half of loginState. Any result other than
     * screenHeight / 4 makes isPanelExpanded return true afterwards.
     */
    final void expandPanel() {
        measureMapHeight();

        final ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        params.height =  loginState / 2 ;
        scrollView.setLayoutParams(params);
    }

    /**
     * Delays handler message 0 in proportion to how far the list moves: 200 ms per row between the
     * current and previous click. Example: clicked row 7, previous row 2, so the offset is 5 and
     * message 0 arrives 1000 ms after the scroll starts.
     */
    final void smoothScrollToClicked() {
        final int position = deviceAdapter.getClickPosition();
        final int offset = Math.abs(position - deviceAdapter.getBackClickPosition());
        if (position >= 0) {
            deviceListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceListView.smoothScrollToPosition(position);
                    handler.sendEmptyMessageDelayed(0, offset * 200);
                }
            }, 100);
        }
    }

    /**
     * Must run before the panel methods, since both the collapsed height and the expanded check
     * derive from screenHeight.
     */
    final void updateScreenHeight() {
        screenHeight = getScreenWidth(context);
    }

    /**
     * Handles touches on the three pull-up views only; any other view returns false, so the event
     * is not consumed.
     */
    final boolean onPullUpTouch(final View view, final MotionEvent event) {
        boolean result = false;

        switch (view.getId()) {

            case R.id.net_pullupicon_background:
            case R.id.net_pullupicon_imageview:
            case R.id.net_pulluplayout: {
                final int y = (int) event.getY();

                switch (event.getAction()) {

                    // Stores the starting y and rearms the gesture so the next UP or MOVE can
                    // toggle the panel once.
                    case MotionEvent.ACTION_DOWN: {
                        dfuTotalParts = y;
                        actionTriggered = 0;
                        break;
                    }

                    // A plain tap that did not already toggle during MOVE flips the panel state.
                    case MotionEvent.ACTION_UP: {
                        if (0 == actionTriggered) {
                            actionTriggered = 1;
                            if (!isPanelExpanded()) {
                                expandPanel();
                            } else {
                                collapsePanel();
                            }
                        }
                        break;
                    }

                    // Either drag direction flips the panel on the first MOVE. The branches differ
                    // only in the order they test the state, so the outcome is always a toggle.
                    case MotionEvent.ACTION_MOVE: {
                        if (dfuTotalParts > y) {
                            if (0 == actionTriggered) {
                                actionTriggered = 1;
                                if (!isPanelExpanded()) {
                                    expandPanel();
                                } else {
                                    collapsePanel();
                                }
                            }
                        } else {
                            if (0 == actionTriggered) {
                                actionTriggered = 1;
                                if (isPanelExpanded()) {
                                    collapsePanel();
                                } else {
                                    expandPanel();
                                }
                            }
                        }
                        break;
                    }

                    // Cancel and other actions are not consumed; only DOWN, UP and MOVE reach
                    // result = true.
                    default:
                        return false;
                }

                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * On every call, replaces the resource configuration with defaults (for example, font scale
     * 1), so user display settings do not change how the layout is sized.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        android.content.res.Configuration configuration = new android.content.res.Configuration();
        configuration.setToDefaults();
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return res;
    }

    /**
     * Dispatches on a DFU state. 0 asks the user to update, 1 shows progress, 2 reports success, 3
     * reports failure, and 4 and 5 close the dialogs without a message. States 2 to 5 broadcast
     * the exit-DFU intent locally and end by scheduling message 11 three seconds later.
     */
    protected void ShowDFUDialog(final int state) {
        switch (state) {
            case 0: {
                doubleButtonDialog = new SelfDoubleButtonDialog(context);
                doubleButtonDialog.setTitle(R.string.dfu_service_title);
                String starString = getResources().getString(R.string.update_newversion_msg).replace("Orbit", blankString);
                doubleButtonDialog.setMessage(starString);
                doubleButtonDialog.setCancelable(false);
                doubleButtonDialog.setYesOnclickListener(R.string.update_ok, new SelfDoubleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        doubleButtonDialog.dismiss();
                        // Sends message 2 only when the service exists, a device index is set and
                        // that device's connection state is 4; otherwise dismissing the dialog
                        // does nothing more.
                        if (profileService != null && dfuDeviceIndex >= 0
                                && profileService.getConnState(dfuDeviceIndex) == 4) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                });
                doubleButtonDialog.setNoOnclickListener(R.string.update_later, new SelfDoubleButtonDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick() {
                        // Choosing later records the update as failed for deviceAddress2, so the
                        // service treats it the same as an error.
                        doubleButtonDialog.dismiss();
                        if (profileService != null) {
                            profileService.setDeviceDfuFail(deviceAddress2);
                        }
                    }
                });
                doubleButtonDialog.show();
                break;
            }
            case 1: {
                // Any earlier progress dialog is dismissed and dropped so that only one is on
                // screen.
                if (progressDialog != null ) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
                progressDialog = new Self_ProgressDialog(context);
                String starString = (getResources().getString(R.string.update_tips_title) + getResources().getString(R.string.title_activity_dfu))
                        .replace("orbit", blankString);
                progressDialog.setTitle(starString);
                progressDialog.show();

                break;
            }
            case 2: {
                Intent exitDfuIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(context).sendBroadcast(exitDfuIntent);
                // Removes pending message 5 so it cannot fire after the update has ended.
                handler.removeMessages(5);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                progressDialog = null;
                alertDialog = null;
                if (profileService != null) {
                    profileService.setDeviceDfuSuccess(deviceAddress2);
                }
                // Message 11 is scheduled only when the user confirms, and after releaseResources,
                // so the follow-up runs on freed resources.
                alertDialog = new SelfNoTitleSingleButtonDialog(context);
                alertDialog.setMessage(R.string.dfu_status_completed);
                alertDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        alertDialog.dismiss();
                        releaseResources();
                        handler.sendEmptyMessageDelayed(11, 3000);
                    }
                });
                alertDialog.show();
                break;
            }
            case 3: {
                Intent exitDfuIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(context).sendBroadcast(exitDfuIntent);
                // As in the success path, but the device is marked failed and resources are not
                // released before message 11.
                handler.removeMessages(5);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                progressDialog = null;
                alertDialog = null;
                if (profileService != null) {
                    profileService.setDeviceDfuFail(deviceAddress2);
                }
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
            }
            case 4: {
                Intent resetDfuIntent;
                resetDfuIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resetDfuIntent);
                // Unlike states 2 and 3, message 11 is scheduled at once because no dialog waits
                // for the user, and message 5 is left pending.
                handler.sendEmptyMessageDelayed(11, 3000);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                progressDialog = null;
                alertDialog = null;
            }
            break;
            case 5: {
                Intent resetDfuIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resetDfuIntent);
                handler.sendEmptyMessageDelayed(11, 3000);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                progressDialog = null;
                alertDialog = null;
                break;
            }
        }
    }

    @Override
    public void DeleteAccount() {
        deleteAccountDialog = new SelfNoTitleDoubleDeleteButtonDialog(context);
        deleteAccountDialog.setMessage(getString(R.string.delete_accoute_tips));
        deleteAccountDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleDeleteButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                deleteAccountDialog.dismiss();
            }
        });
        deleteAccountDialog.setYesOnclickListener(R.string.button_continue, new SelfNoTitleDoubleDeleteButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                showDeleteDialog();
                deleteAccountDialog.dismiss();
            }
        });
        deleteAccountDialog.show();
    }

    @Override
    public void onChangePassword() {
        // Replaces any visible password dialog so callbacks always refer to the current instance.
        if (editPasswordDialog != null && editPasswordDialog.isShowing()) {
            editPasswordDialog.dismiss();
        }
        editPasswordDialog = new SelfEditePasswordDialog(context);
        editPasswordDialog.setYesOnclickListener(new SelfEditePasswordDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                String currenrPassword = editPasswordDialog.getCurrPassword();
                String newPassword = editPasswordDialog.getNewPassword();
                String verifyPassword = editPasswordDialog.getVerifyPassword();
                // Checks the entered current password against the cached password field before
                // calling the service. If the field is null, the check fails and the
                // wrong-password toast is shown.
                if (!currenrPassword.equals(password)) {
                    ToastUtils.showLong(context,R.string.pleaseinput_rightpassword);
                } else {
                    // Codes -1 to -5 each map to a toast; any other return shows nothing. The
                    // dialog closes in every case, so the user must reopen it to retry.
                    int resetPasswordResult = profileService.updateEmailPassword(currenrPassword, newPassword, verifyPassword);
                    switch (resetPasswordResult) {
                        case -1:
                            ToastUtils.showLong(context,R.string.newpasword_verifypassword_notsame);
                            break;
                        case -2:
                            ToastUtils.showLong(context,R.string.verifypasword_error);
                            break;
                        case -3:
                            ToastUtils.showLong(context,R.string.newpasword_error);
                            break;
                        case -4:
                            ToastUtils.showLong(context,R.string.currentpasword_error);
                            break;
                        case -5:
                            ToastUtils.showLong(context,R.string.password_less_length);
                            break;
                    }

                }
                editPasswordDialog.dismiss();
            }
        });
        editPasswordDialog.setNoOnclickListener(new SelfEditePasswordDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                editPasswordDialog.dismiss();
            }
        });
        editPasswordDialog.show();
    }

    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }
}
