/*
 * Runs the main signed-in screen, which combines a Google map, a device list with a footer of
 * protect contacts, Bluetooth LE state handling and several confirmation dialogs. Most work goes
 * through the shared MainHandler: methods post integer message codes, and the handler reacts to
 * them later, so delays and de-duplication come from removing a code before sending it again. Each
 * dialog field holds the latest instance, and any copy still showing is dismissed before a new one
 * replaces it. loadProtectContacts rebuilds the list footer from a server response each time it
 * succeeds. releaseResources undoes the connection task, the GATT link and the local broadcast
 * receivers, and clears the static _instance.
 */
package com.dorsavik.android.orbit.activity_net;
import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.activity_net.protect.ContactListActivity;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.fragment.NewDialogFragment;
import com.dorsavik.android.orbit.model.ProtectContactBean;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.ui.AutofitRegularTextView;
import com.dorsavik.android.orbit.ui.RegularButton;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.ui.SelfDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfSingleButtonDialog;
import com.dorsavik.android.orbit.utility.LogUtils;
import com.dorsavik.android.orbit.utility.PermissionUtil;
import com.dorsavik.android.suta.async.DeviceConnectTask;
import com.dorsavik.android.suta.bluetooth.BluetoothGattSingleton;
import com.dorsavik.android.suta.bluetooth.BluetoothManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import qiu.niorgai.StatusBarCompat;

/**
 * Acts as the map's ready and location callback, the Play services connection callback, the left
 * menu's email listener and the device adapter's listener, so all of those events land on this one
 * activity.
 */
public class NetMainActivity extends BaseSlidingFragmentActivity implements
        LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener,
        NetLeftFragment.OnEmailListener, DeviceListNetAdapter.DeviceListener {
    /**
     * Static handle to the live activity; releaseResources sets it back to null so the finished
     * activity is not reached through it.
     */
    private static NetMainActivity _instance;
    /**
     * Last known position of the phone; while it is null, handleInfoWindowClick does not build
     * directions.
     */
    private Location lastLocation;
    /**
     * Screen height in pixels; a tapped contact row sizes the scroll view to a quarter of it.
     */
    private int screenHeight;
    /**
     * Replaced on every successful loadProtectContacts response, including with null or an empty
     * list.
     */
    private List<ProtectContactBean> protectContacts;
    /**
     * Filled only by measureMapHeight.
     */
    private int mapHeight;
    private ListView deviceListView;
    private ScrollView scrollView;
    private RelativeLayout contentLayout;
    /**
     * Receives integer message codes such as 5, 10 and 23 that the methods below send, delay or
     * cancel.
     */
    private MainHandler handler;
    private Button findButton;
    private ImageButton imageButton;
    /**
     * Holds the application object; handleBleState resets it to defaults when the state reported
     * is 0.
     */
    MyApplication application;
    private RadioButton firstRadioButton;
    private BluetoothDevice bluetoothDevice;
    private RadioButton satelliteRadio;
    private RadioButton hybridRadio;
    private ImageButton arrowButton;
    /**
     * Together with the three receivers below, unregistered from LocalBroadcastManager in
     * releaseResources.
     */
    private BroadcastReceiver connectionStateReceiver;
    private LinearLayout footerContainer;
    private BroadcastReceiver bluetoothGattReceiver;
    private View emptyView;
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver alarmReceiver;
    private View bleWarningView;
    /**
     * Cancelled in releaseResources unless it has already finished, then dropped.
     */
    private DeviceConnectTask connectTask;
    private TextView featuresPermissionText;
    private BleScanController bleScanController;
    /**
     * Posted 30 seconds after each startScan call.
     */
    private Runnable timeoutRunnable;
    private SelfNoTitleDoubleButtonDialog addContactDialog;
    private SelfNoTitleDoubleButtonDialog confirmDialog;
    private SelfDoubleButtonDialog doubleButtonDialog2;
    private Context context;
    private SelfSingleButtonDialog messageDialog;
    private SupportMapFragment mapFragment;
    private RelativeLayout noDeviceLayout;
    /**
     * Starts as an empty string, not null.
     */
    private String savedText = "";
    /**
     * While either this or alarmMarker is non-null, tapping a marker's info window does nothing.
     */
    private Marker alertMarker = null;
    private Marker alarmMarker = null;
    private boolean scanning = false;

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    break;
                }
            }
        }
    }

    /**
     * State 0 closes any open GATT link, resets the application to defaults and sends message 10
     * at once. State 2 restarts a two-minute (120000 ms) timer for message 5. Any other value is
     * ignored.
     */
    private void handleBleState(int state) {
        if (state == 0) {
            if (BluetoothGattSingleton.getGatt()!=null){
                // The link is refreshed through BluetoothManager before close, because the
                // singleton's GATT object is no longer usable after close.
                BluetoothManager.refresh(BluetoothGattSingleton.getGatt());
                BluetoothGattSingleton.getGatt().close();
            }
            application.resetToDefaults();
            handler.sendEmptyMessage(10);
        } else if (state == 2) {
            // Removing the pending copy first keeps at most one message 5 queued. Example: state 2
            // at 0 s and again at 60 s leaves one message, due at 180 s.
            handler.removeMessages(5);
            handler.sendEmptyMessageDelayed(5, 120000L);
        }
    }

    /**
     * The flag defaults to false, so the dialog shows on the first call only. It is written before
     * the dialog is shown, which means that even if showing fails it will not be tried again.
     */
    private void showNewDialogOnce() {
        SharedPreferences settings = this.getSharedPreferences(
                "szeureka_bleinstall", 0);
        boolean isFirst = settings.getBoolean("szeureka_new_dialog", false);
        if (!isFirst) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("szeureka_new_dialog", true);
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a second call in the same process already reads true.
            editor.apply();
            FragmentManager fm = this.getSupportFragmentManager();
            NewDialogFragment editNameDialog = new NewDialogFragment();
            Bundle bundle = new Bundle();
            editNameDialog.setArguments(bundle);
            editNameDialog.show(fm, "fragment_new_dialog");
        }
    }

    /**
     * Releases the connection task, the GATT singleton and the four local receivers.
     */
    private void releaseResources() {
        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }
        // Cleared whether or not it was cancelled, so a later call never touches a stale task.
        connectTask = null;
        BluetoothGattSingleton.releaseGatt();
        // If one unregister call throws IllegalArgumentException, the calls after it are skipped;
        // the catch lets _instance still be cleared.
        try {
            LocalBroadcastManager.getInstance(NetMainActivity.this).unregisterReceiver(
                    connectionStateReceiver);
            LocalBroadcastManager.getInstance(NetMainActivity.this).unregisterReceiver(
                    bluetoothGattReceiver);
            LocalBroadcastManager.getInstance(NetMainActivity.this).unregisterReceiver(
                    connectionReceiver);
            LocalBroadcastManager.getInstance(NetMainActivity.this).unregisterReceiver(
                    alarmReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        _instance = null;
    }

    private void emptyHook() {
    }

    /**
     * Finishes any sign-in, account-creation or Facebook login screen still alive through its
     * static _instance, so those screens drop out of the back stack. Each one is checked for null,
     * so screens that were never opened are skipped.
     */
    private final void finishAuthActivities() {
        Activity signInActivity = NetSignInActivity._instance;
        if (signInActivity != null) {
            signInActivity.finish();
        }
        Activity createAccountActivity = NetCreateAccountActivity._instance;
        if (createAccountActivity != null) {
            createAccountActivity.finish();
        }
        Activity readyCreateSignInActivity = NetReadyCreateSignInActivity._instance;
        if (readyCreateSignInActivity != null) {
            readyCreateSignInActivity.finish();
        }
        Activity faceBookLogInActivity = NetFaceBookLogInActivity._instance;
        if (faceBookLogInActivity != null) {
            faceBookLogInActivity.finish();
        }
    }

    /**
     * Switches to the zero-device look: it shows the empty layout, hides the arrow and applies the
     * no-device colours to the find button and both containers.
     */
    private void showNoDeviceState() {
        noDeviceLayout.setVisibility(View.VISIBLE);
        arrowButton.setVisibility(View.INVISIBLE);
        findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg_nodevcie));
        scrollView.setBackgroundColor(getResources().getColor(R.color.zerodevice_background_color));
        contentLayout.setBackgroundColor(getResources().getColor(R.color.zerodevice_background_color));
    }

    /**
     * Yes opens ContactListActivity and closes the dialog; Cancel only closes it.
     */
    private void showAddContactDialog() {
        if (addContactDialog != null && addContactDialog.isShowing()) {
            addContactDialog.dismiss();
        }
        addContactDialog = new SelfNoTitleDoubleButtonDialog(context);
        addContactDialog.setMessage(R.string.protect_121);
        addContactDialog.setYesOnclickListener(R.string.protect_122, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                Intent intent =new Intent(context, ContactListActivity.class);
                startActivity(intent);
                addContactDialog.dismiss();
            }
        });
        addContactDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                addContactDialog.dismiss();
            }
        });
        addContactDialog.show();
    }

    /**
     * Checks whether the lowercased default language code contains "es". Example: "es" gives true
     * and "en" gives false.
     */
    private boolean isSpanishLocale() {
        Locale locale = Locale.getDefault();
        String lan = locale.getLanguage();
        if (lan.toLowerCase().contains("es")) {
            return true;
        }
        return false;
    }

    /**
     * Shows the given title and message with a single OK button that only dismisses the dialog.
     */
    private void showMessageDialog(String title, String message) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = new SelfSingleButtonDialog(context);
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        messageDialog.setYesOnclickListener(R.string.ok, new SelfSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }

    /**
     * getMeasuredHeight returns 0 until the map view has been through a layout pass, so this only
     * gives a real height after layout. getView is null before the fragment has created its view.
     */
    private void measureMapHeight() {
        View content = mapFragment.getView();
        int measuredHeight = content.getMeasuredHeight();
        mapHeight = measuredHeight;
    }

    /**
     * Hides the warning only when Bluetooth is on, location services are on and the app's
     * permission check passes. Otherwise it shows the first failing reason, checked in that order.
     */
    private void updateBleWarning() {

        if (MyApplication.isBLEEnabled() && isLocationEnabled() && PermissionUtils.checkOpenAppPermission(context)) {
            bleWarningView.setVisibility(View.GONE);
        } else {
            bleWarningView.setVisibility(View.VISIBLE);
            if (!MyApplication.isBLEEnabled()) {
                featuresPermissionText.setText(R.string.bluetooth_off);
            } else if (!isLocationEnabled()) {
                featuresPermissionText.setText(R.string.location_service_off);
            } else if (!PermissionUtils.checkOpenAppPermission(context)) {

                // The permission message is styled by finding substrings in it. The type text
                // becomes bold, and the privacy text becomes bold and main blue. Example: type
                // text found at index 10 with length 8 gets a bold span over 10 to 18, end
                // exclusive.
                String permissionOff = getResources().getString(R.string.location_permission_off);
                String permissionType = getResources().getString(R.string.location_permission_type);
                SpannableString spannableString = new SpannableString(permissionOff);
                int indexStart = permissionOff.indexOf(permissionType);
                int indexEnd = indexStart + permissionType.length();
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                spannableString.setSpan(styleSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                String string = getResources().getString(R.string.location_permission_api_29_after_deny_privcay);
                int forIndexOf = permissionOff.indexOf(string);
                int forLength = string.length();
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_main_blue));
                spannableString.setSpan(foregroundColorSpan, forIndexOf, forIndexOf + forLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), forIndexOf, forIndexOf + forLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                featuresPermissionText.setText(spannableString);
            }
        }
    }

    /**
     * Restores the saved map type, which defaults to MAP_TYPE_NORMAL. All three radios are
     * unchecked, then the matching one is checked and turned white while the others turn gray. A
     * stored value other than the three types leaves every radio unchecked.
     */
    private void restoreMapType() {
        int type = this.getSharedPreferences(
                "szeureka_bleinstall", Context.MODE_PRIVATE).getInt("szeureka_map_select",
                GoogleMap.MAP_TYPE_NORMAL);

        firstRadioButton.setChecked(false);
        satelliteRadio.setChecked(false);
        hybridRadio.setChecked(false);
        if (type == GoogleMap.MAP_TYPE_NORMAL) {
            firstRadioButton.setChecked(true);
            firstRadioButton.setTextColor(getResources().getColor(R.color.prox_white));
            satelliteRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
            hybridRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
        }
        if (type == GoogleMap.MAP_TYPE_SATELLITE) {
            satelliteRadio.setChecked(true);
            firstRadioButton.setTextColor(getResources().getColor(R.color.prox_map_gray));
            satelliteRadio.setTextColor(getResources().getColor(R.color.prox_white));
            hybridRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
        }
        if (type == GoogleMap.MAP_TYPE_HYBRID) {
            hybridRadio.setChecked(true);

            firstRadioButton.setTextColor(getResources().getColor(R.color.prox_map_gray));
            satelliteRadio.setTextColor(getResources().getColor(R.color.prox_map_gray));
            hybridRadio.setTextColor(getResources().getColor(R.color.prox_white));
        }
    }

    /**
     * Clears any previously chosen device and marks a scan as running before scanning starts.
     * timeoutRunnable then runs after 30 * 1000 = 30000 ms unless it is removed first.
     */
    private void startScan() {
        bluetoothDevice = null;
        scanning = true;
        bleScanController.startScan();
        handler.postDelayed(timeoutRunnable, 30 * 1000);
    }

    /**
     * The help button sends message 23 after 100 ms, removing any pending copy first, so repeated
     * taps queue only one. Not now only dismisses the dialog.
     */
    private void showHelpDialog() {
        if (doubleButtonDialog2 != null && doubleButtonDialog2.isShowing()) {
            doubleButtonDialog2.dismiss();
        }
        doubleButtonDialog2 = new SelfDoubleButtonDialog(context);
        doubleButtonDialog2.setTitle(R.string.title_helpme);
        doubleButtonDialog2.setMessage(R.string.msg_helpme);
        doubleButtonDialog2.setYesOnclickListener(R.string.answer_helpme_ineedhelp, new SelfDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                doubleButtonDialog2.dismiss();
                handler.removeMessages(23);
                handler.sendEmptyMessageDelayed(23, 100);
            }
        });
        doubleButtonDialog2.setNoOnclickListener(R.string.answer_helpme_notnow, new SelfDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                doubleButtonDialog2.dismiss();
            }
        });
        doubleButtonDialog2.show();
    }

    private void setActionBarColor() {
        // Colours the status bar with the map gray.
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.prox_map_gray));
    }
    /**
     * Returns the default display's width in pixels, read from its DisplayMetrics.
     */
    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Opens driving directions from the phone to the tapped marker. It does nothing when there is
     * no own location, when the marker's snippet is "Connected", or when an alert or alarm marker
     * exists.
     */
    private void handleInfoWindowClick(Marker marker) {
        if (lastLocation == null || "Connected".equals(marker.getSnippet())) {
            return;
        }
        if (alertMarker != null) {
            return;
        }
        if (alarmMarker != null) {
            return;
        }
        LatLng currentLocation = new LatLng(lastLocation.getLatitude(),
                lastLocation.getLongitude());
        LatLng deviceLocation = new LatLng(marker.getPosition().latitude, marker
                .getPosition().longitude);
        // LatLng.toString gives "lat/lng: (lat,lng)", and stripping the prefix and the closing
        // bracket leaves "lat,lng". Example: LatLng(22.5,114.0) becomes "22.5,114.0" in both the
        // saddr and daddr parameters.
        Uri uri = Uri.parse("http://maps.google.com/maps?saddr="
                + currentLocation.toString().replace("lat/lng: (", "")
                .replace(")", "")
                + "&daddr="
                + deviceLocation.toString().replace("lat/lng: (",
                "").replace(")", ""));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Pins the intent to the Maps app's activity. When that app is missing, resolveActivity
        // returns null and nothing starts. A RuntimeException from starting it is caught and
        // ignored.
        intent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (RuntimeException e) {
        }

    }

    /**
     * Fetches the protect-contact list as JSON and parses it with Gson. A null or empty result
     * returns before the footer is touched, so the old footer stays. Otherwise the old footer is
     * removed and a new one is built, with add-device buttons and one row per contact, and then
     * appended to the list. A non-empty user also shows the alert for the first contact whose user
     * matches.
     */
    private void loadProtectContacts(final String user) {
        Api.getProtectDevices(context, new MyCallBack<String>() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors go to the MyCallBack base, and the list and footer stay as they were.
                super.onError(ex, isOnCallback);
            }
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                protectContacts = gson.fromJson(result, new TypeToken<ArrayList<ProtectContactBean>>() {
                }.getType());
                LogUtils.i("protectContactList", String.valueOf(protectContacts));
                if (protectContacts == null || protectContacts.size() <= 0) {
                    return;
                }
                // Removing the previous footer first keeps repeated loads from stacking several
                // footers on the list.
                if (emptyView != null) {
                    deviceListView.removeFooterView(emptyView);
                }
                if (!TextUtils.isEmpty(user)) {
                    for (ProtectContactBean protectContactBean:protectContacts) {
                    if (user.equals(protectContactBean.getUser())) {
                        showProtectAlert(protectContactBean);
                        break;
                    }
                }
                }


                // emptyView is reassigned here so that the next successful load can remove exactly
                // this footer.
                emptyView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.netlistviewfoot, null, false);
                footerContainer = (LinearLayout) emptyView.findViewById(R.id.ll_footer_container);

                RegularButton addNew = (RegularButton) emptyView.findViewById(R.id.map_addneworbit);
                RelativeLayout addNewLayout = (RelativeLayout) emptyView.findViewById(R.id.listview_foot_layout);
                ImageView addNewImage = (ImageView) emptyView.findViewById(R.id.map_addorbit);

                addNewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // From Android 12 (API 31) on, adding a device needs the BLUETOOTH_SCAN
                        // runtime permission, and PermissionUtil asks for it when it is missing.
                        // Older versions go straight to handleAddDevice. The layout, button and
                        // image listeners below behave the same way.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            int permissionLocation = ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.BLUETOOTH_SCAN);
                            if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                                handleAddDevice();
                            } else {
                                PermissionUtil permissionUtil = new PermissionUtil();
                                permissionUtil.checkPermissions(NetMainActivity.this);
                            }
                        } else {
                            handleAddDevice();
                        }
                    }
                });

                addNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            int permissionLocation = ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.BLUETOOTH_SCAN);
                            if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                                handleAddDevice();
                            } else {
                                PermissionUtil permissionUtil = new PermissionUtil();
                                permissionUtil.checkPermissions(NetMainActivity.this);
                            }
                        } else {
                            handleAddDevice();
                        }
                    }
                });

                addNewImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            int permissionLocation = ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.BLUETOOTH_SCAN);
                            if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                                handleAddDevice();
                            } else {
                                PermissionUtil permissionUtil = new PermissionUtil();
                                permissionUtil.checkPermissions(NetMainActivity.this);
                            }
                        } else {
                            handleAddDevice();
                        }
                    }
                });

                // Each row stores its bean as the view tag, so the click handlers read the contact
                // back from the row instead of from the loop variable.
                for (final ProtectContactBean protectContactBean : protectContacts) {
                    final View itemView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.list_item_protect_info, null, false);
                    TextView tv_contactName = (AutofitRegularTextView) itemView.findViewById(R.id.map_listproductname);
                    TextView tv_updateTime = (RegularTextView) itemView.findViewById(R.id.map_listlasttime);
                    Button btnDelete = (Button) itemView.findViewById(R.id.btnDelete);
                    LinearLayout llContainer = (LinearLayout) itemView.findViewById(R.id.ll_container);
                    // Falls back to the user field when the display name is empty. Example:
                    // display name "" and user "u1" gives "u1".
                    String userContactName = TextUtils.isEmpty(protectContactBean.getDisplayName()) ? protectContactBean.getUser()
                            : protectContactBean.getDisplayName();
                    tv_updateTime.setText(String.format(NetMainActivity.this.getString(R.string.protect_71),userContactName));
                    tv_contactName.setText(protectContactBean.getProtectDeviceName());
                    itemView.setTag(protectContactBean);
                    llContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProtectContactBean protectContactBean = (ProtectContactBean) itemView.getTag();
                            showProtectAlert(protectContactBean);
                            // With the panel expanded, tapping a contact shrinks the scroll view
                            // to a quarter of the screen. Example: screenHeight 1920 gives 480.
                            if (isPanelExpanded()) {
                                ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
                                layoutParams.height = screenHeight / 4;
                                scrollView.setLayoutParams(layoutParams);
                            }
                        }
                    });

                    // Asks for confirmation with the contact's display name, or its user as a
                    // fallback. Yes sends the delete request with an empty callback and removes
                    // the row at once, without waiting for the result. protectContacts itself is
                    // not changed.
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final ProtectContactBean protectContactBean = (ProtectContactBean) itemView.getTag();
                            confirmDialog = new SelfNoTitleDoubleButtonDialog(context);
                            confirmDialog.setMessage(String.format(NetMainActivity.this.getString(R.string.protect_103),
                                    TextUtils.isEmpty(protectContactBean.getDisplayName()) ? protectContactBean.getUser() : protectContactBean.getDisplayName()));
                            confirmDialog.setNoOnclickListener(R.string.answer_no, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                                @Override
                                public void onNoClick() {
                                    confirmDialog.dismiss();
                                }
                            });

                            confirmDialog.setYesOnclickListener(R.string.answer_yes, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                                @Override
                                public void onYesClick() {
                                    Api.deleteContactByUser(context, protectContactBean.getUser(), new MyCallBack<String>() {
                                    });
                                    footerContainer.removeView(itemView);
                                    confirmDialog.dismiss();
                                }
                            });

                            confirmDialog.show();
                        }
                    });

                    // Rows go into the footer's container in list order.
                    footerContainer.addView(itemView);
                }

                // The footer is attached only after all rows are in it.
                deviceListView.addFooterView(emptyView);
            }
        });
    }
}
