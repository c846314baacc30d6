/*
 * Drives the main screen for the user's Bluetooth devices. It turns a protect alert into a
 * countdown banner, an icon-coded map marker, and optional dialogs or notifications. It keeps map
 * markers and the find button in step with the selected device, and starts and binds the BLE and
 * location services. The bound service fields are null until connected and are reset by
 * unbindServices, so each use here checks profileService before calling it. Device selection and
 * periodic refresh are handed to the DfuHandler as messages, and dialogs are kept in fields so one
 * already showing can be dismissed or not stacked.
 */
package com.dorsavik.android.orbit.activity_net;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.fragment.NoonlightStateFragment;
import com.dorsavik.android.orbit.fragment.SettingsDialogFragment;
import com.dorsavik.android.orbit.model.MapTagBean;
import com.dorsavik.android.orbit.model.ProtectAlertBean;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.service.LocationService;
import com.dorsavik.android.orbit.ui.BoldTextView;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfSingleButtonDialog;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.NotificationUtils;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

// Covers the protect-alert display, map marker handling, the service bind and unbind logic,
// the dialogs and the find button state.
// Members declared elsewhere in this class and used here:
//   private final ServiceConnection bleServiceConnection
//   private boolean isLocationEnabled()
//   private void requestAppPermissions()
//   private void moveCameraTo(LatLng lng)
//   private void showNewDialogOnce()
//   private void showAddContactDialog()
//   private void showMessageDialog(String titleText, String messageText)
//   public Resources getResources()
//   private class DfuHandler extends Handler
public class NetMainActivity extends BaseSlidingFragmentActivity implements LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
        , GoogleMap.OnMyLocationButtonClickListener
        , NetLeftFragment.OnEmailListener , DeviceListNetAdapter.DeviceListener {


    /**
     * Visible only while a protect-alert countdown runs; showProtectAlert returns at once while it
     * is visible, so a second alert is dropped until the countdown ends or cancelAlert hides it.
     */
    private BoldTextView alertTextView;
    private Animation blinkAnimation;
    /**
     * The single marker for the current protect alert; showProtectAlert replaces it and
     * cancelAlert removes it.
     */
    private Marker alertMarker = null;
    /**
     * Removed and cleared each time a device is selected in selectDevice.
     */
    private Marker alarmMarker = null;

    private Context context;
    /**
     * Null until the BLE service connection fills it and set back to null in unbindServices, so
     * every use below checks it first.
     */
    private BleProfileService profileService;

    /**
     * Static reference handed out by getInstance.
     */
    private static NetMainActivity instance;

    private RelativeLayout contentLayout;
    private ScrollView scrollView;
    private RelativeLayout noDeviceLayout;

    /**
     * Keyed by device address; showDeviceDialog stores a new dialog on every call, replacing any
     * earlier entry for that address.
     */
    private Map<String,SelfNoTitleSingleButtonDialog> singleButtonDialogs;


    private Button findButton;

    private ImageButton backButton;
    private ImageButton arrowButton;

    /**
     * Timer of the alert now on screen; cancelAlert cancels it and sets it to null so a finished
     * alert cannot restore the marker text.
     */
    private CountDownTimer alertCountDownTimer;


    /**
     * Holds the noonlight alarm id, which is passed to the state dialog under the "userid" key.
     */
    private String addressText;

    private LocationService locationService;


    /**
     * Static flag read to choose between an in-app dialog and a system notification or a deferred
     * dialog.
     */
    public static boolean isMainActivityForeground;

    private  DfuHandler handler;


    /**
     * Its name is substituted into the find button label by updateFindButton.
     */
    private  BleConnStateData selectedDevice;


    private SelfNoTitleDoubleButtonDialog confirmDialog;
    private SelfNoTitleSingleButtonDialog singleButtonDialog;


    private DeviceListNetAdapter deviceAdapter;
    /**
     * isInstalledOverTwoWeeks only looks at the install time once this count reaches 5.
     */
    private int foundOrbitCount;
    /**
     * Index of the device manager whose connection state decides the find button background.
     */
    private int selectedIndex2;



    private SettingsDialogFragment settingsDialog;

    private ImageButton callButton;

    private boolean isDfuFinished = false;
    /**
     * When true on API 24 and above, scheduleRefresh uses the 2 second message instead of the 5
     * second one.
     */
    private boolean isFastRefresh = false;


    /**
     * Markers keyed by string; showMarkerInfoWindow hides every info window here, then shows at
     * most one.
     */
    private Map<String, Marker> markerMap;


    private GoogleMap googleMap;


    /**
     * Set when a noonlight alarm arrives while the activity is not in the foreground, so the state
     * dialog was not shown.
     */
    private boolean hasPendingNoonlightDialog = false;
    /**
     * Mirrors the "result" flag of the noonlight authorization check in initViews and is passed to
     * the settings dialog as "isNoonlightActivate".
     */
    private boolean isLocationRequested = false;



    /**
     * Shows one protect alert. A null bean means the no-contact case. Otherwise it handles the
     * noonlight state, selects the alerting device, starts the countdown banner, and places an
     * icon-coded marker that carries the alert text as its tag.
     */
    private void showProtectAlert(ProtectAlertBean info){
        if(alertTextView.getVisibility() == View.VISIBLE){
            return;
        }
        // Null info is the no-contact case: it shows a dialog in the foreground or a notification
        // in the background, and no banner or marker.
        if(info == null){
            //99 no contact alert
            if(isMainActivityForeground){
                showMessageDialog(getString(R.string.gs_removeorbit_title), getString(R.string.protect_99));
            }else {
                NotificationUtils notificationUtils = new NotificationUtils(context,R.string.notification_no_contact_alert+"",getResources().getString(R.string.notification_no_contact_alert));
                notificationUtils.sendNotification(R.string.notification_no_contact_alert_notify,getString(R.string.gs_removeorbit_title), getString(R.string.protect_99));
            }

            return;
        }

        String eventName = info.type;
        int tempIndex = info.position;
        double latTemp = info.latitude;
        double lngTemp = info.longitude;

        MapTagBean mapTagBean = info.mapTagBean;
        // The old message is kept so onFinish can put it back after the alert text replaces it;
        // concatenating with "" turns a null message into the text "null".
        String oldMsg = "" + mapTagBean.messge;
        mapTagBean.messge = getString(R.string.protect_76);


        //noonlight alarm state
        if(!TextUtils.isEmpty(info.noonlightAlarmId)){
            // The literal id "error" shows a blocking single-button dialog instead of the
            // noonlight state fragment.
            if("error".equals(info.noonlightAlarmId)) {
                final SelfSingleButtonDialog dialog = new SelfSingleButtonDialog(context);
                dialog.setTitle("");
                dialog.setMessage(getResources().getString(R.string.protect_123));
                dialog.setCancelable(false);
                dialog.setYesOnclickListener(R.string.update_ok, new SelfSingleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }else {
                // Any other non-empty id is treated as the alarm id and handed to the state
                // fragment as its "userid" argument.
                addressText = info.noonlightAlarmId;
                if (isMainActivityForeground) {
                    FragmentManager fm = getSupportFragmentManager();
                    NoonlightStateFragment fragment = new NoonlightStateFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("userid", addressText);
                    fragment.setArguments(bundle);
                    fragment.show(fm, "fragment_noonlight_dialog");

                } else {
                    // In the background no fragment is shown; only the pending flag is recorded.
                    hasPendingNoonlightDialog = true;
                }
            }
        }


        // Selecting with false sends the handler message 1113 rather than 13, and also removes any
        // alarmMarker.
        selectDevice(tempIndex,false);

        //show the alert countdown
        alertTextView.setVisibility(View.VISIBLE);
        // Remaining time is 10 seconds minus the alert's age. For example, an alert stamped 3000
        // ms ago gives 7000 ms, and the banner counts down from about 7 in one-second ticks. An
        // alert 10 seconds or older gives zero or less, so the timer finishes at once.
        long countDown = 10000 - (System.currentTimeMillis() - info.timeStamp);
        alertCountDownTimer = new CountDownTimer(countDown , 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                alertTextView.setText(getString(R.string.protect_60)+"("+(millisUntilFinished/1000)+")");
            }

            @Override
            public void onFinish() {
                // Restores the text only if the banner is still up, then marks the tag closed and
                // reshows the info window with the old message.
                if(alertTextView.getVisibility() == View.VISIBLE) {
                    alertTextView.setVisibility(View.GONE);
                    mapTagBean.messge = oldMsg;
                    mapTagBean.isClose = true;
                    if(alertMarker != null) {
                        alertMarker.setTag(mapTagBean);
                        alertMarker.showInfoWindow();
                    }
                }
            }
        }.start();
        //init alert marker
        if(alertMarker != null){
            alertMarker.remove();
            alertMarker = null;
        }

        if(alertMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.infoWindowAnchor(0.5f, 0.5f);
            // set the marker icon by alert type
            if (eventName.equals("EVENT_PROTECT_YELLOW_ALERT")) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.yellow_alert));
            } else if (eventName.equals("EVENT_PROTECT_RED_ALERT")) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.red_alert));
            } else if (eventName.equals("EVENT_PROTECT_CHECK_IN_ALERT")) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.green_alert));
            }

            // A marker is added only when both coordinates are non-zero and the map is ready.
            // Otherwise alertMarker stays null and no info window appears. The camera zooms to
            // level 18 on the alert spot.
            if (latTemp != 0 && lngTemp != 0 && googleMap != null) {
                LatLng position = new LatLng(latTemp, lngTemp);
                markerOptions.position(position);
                alertMarker = googleMap.addMarker(markerOptions);
                alertMarker.setTag(mapTagBean);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18));
            }
        }else{
            alertMarker.setAnchor(0.5f, 0.5f);
            alertMarker.setInfoWindowAnchor(0.5f, 0.5f);

            // set the marker icon by alert type
            if (eventName.equals("EVENT_PROTECT_YELLOW_ALERT")) {
                alertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.yellow_alert));
            } else if (eventName.equals("EVENT_PROTECT_RED_ALERT")) {
                alertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.red_alert));
            } else if (eventName.equals("EVENT_PROTECT_CHECK_IN_ALERT")) {
                alertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.green_alert));
            }

            if (latTemp != 0 && lngTemp != 0) {
                LatLng position = new LatLng(latTemp, lngTemp);
                alertMarker.setPosition(position);
                alertMarker.setTag(mapTagBean);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18));
            }

        }
        // The info window shows the tag's message, which is the alert text until the countdown
        // ends.
        if(alertMarker != null){
            alertMarker.showInfoWindow();
        }
    }

    /* start the BleProfileService and the LocationService and bind them to communicate with them.*/
    private void bindServices() {

        // Unbinding first makes repeated calls safe, because a fresh binding replaces any earlier
        // one rather than adding a second.
        unbindServices();

        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(context, BleProfileService.class);
        // The BLE service is started as well as bound, with "buttonType" set to -1 in the intent.
        startLocalService(context,service);
        bindService(service, bleServiceConnection, BIND_AUTO_CREATE);


        Intent intent = new Intent();
        intent.setClass(context,LocationService.class);
        // Started with startService, so the location service keeps running after unbindServices
        // drops the binding.
        startService(intent);
        bindService(intent, locationServiceConnection,BIND_AUTO_CREATE);
    }




    /**
     * Hides every visible marker info window, then shows the window of the marker stored under the
     * given key and moves the camera to it. A null key or unknown key only hides the windows. The
     * work is posted to the UI thread because map markers must be touched on the main thread.
     */
    private void showMarkerInfoWindow(final String smallLanguage) {
        if (googleMap == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<String, Marker>> iter = markerMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Marker> entry = iter.next();
                    Marker marker = entry.getValue();
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                    }
                }
                if (smallLanguage == null)
                    return;
                Marker m = markerMap.get(smallLanguage);
                if (m == null)
                    return;
                if(m.getPosition() != null) {
                    new StringBuilder().append("MarkerShowInfoWindow is not null ")
                            .append(m.getPosition().latitude).append(" ")
                            .append(m.getPosition().longitude);
                    m.showInfoWindow();
                    LatLng position = new LatLng(m.getPosition().latitude,m.getPosition().longitude);
                    moveCameraTo(position);
                }
            }
        });

    }


    /**
     * Check-in and yellow alerts cancel the alarm on the server directly. Every other type, such
     * as red, first queries the noonlight authorization. On a parsable reply it marks the alert
     * cancelled in the service, hides the banner, removes the marker, stops the timer and then
     * cancels the alarm.
     */
    private void cancelAlert(String eventName){
        if(eventName.equals("EVENT_PROTECT_CHECK_IN_ALERT") ||
                eventName.equals("EVENT_PROTECT_YELLOW_ALERT") ) {
            Api.cancelAlarm(context,new MyCallBack<String>(){});
        }else{
            Api.isNoonlightAuthorized(context, new MyCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jbc = new JSONObject(result);
                        // Only a missing or non-boolean "result" matters here: it throws and skips
                        // all the cleanup below, while either boolean value lets it run.
                        jbc.getBoolean("result");
                        // Cancel Alarm
                        if(profileService != null) {
                            profileService.setProtectAlertCancled(true);
                        }
                        alertTextView.setVisibility(View.GONE);
                        if(alertMarker != null){
                            alertMarker.remove();
                            alertMarker = null;
                        }
                        if(alertCountDownTimer != null){
                            alertCountDownTimer.cancel();
                            alertCountDownTimer = null;
                        }
                        Api.cancelAlarm(context, new MyCallBack<String>() {});

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                }
            });
        }
    }

    /**
     * Requests the user to enable BT
     */
    private void requestBluetoothEnable() {
        // Request code 2 lets the activity result for the Bluetooth prompt be told apart from the
        // settings request, which uses code 0.
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 2);
    }


    /**
     * Clears service-side state before unbinding: the activity flag is cleared and the timed
     * device-list updates stop. Nulling each field afterwards makes a second call do nothing,
     * which bindServices relies on.
     */
    private void unbindServices() {
        if (profileService != null) {
            profileService.setCurrActivity(false);
            profileService.stopTimedUpdatesDevicesList();
            unbindService(bleServiceConnection);
            profileService = null;
        }

        if(locationService != null){
            unbindService(locationServiceConnection);
            locationService = null;
        }
    }



    /**
     * Opens the settings bottom sheet for one device, passing every device detail as bundle
     * arguments under fixed keys. The stored "userid" preference is added, defaulting to an empty
     * string when absent, along with the current noonlight authorization flag.
     */
    private void showBottomDialog(final String address, final String name, int ringtoneLevel, final String type
            , String firmwareVersion,String category,boolean delayAlarm
            ,boolean isSupportNoonlight, int ringtoneMax, int ringtoneVol) {
        new StringBuilder().append("showBottomDialog name: ").append(name).append( " ringtoneMax：")
                .append(ringtoneMax).append(" ringtoneVol: ").append(ringtoneVol);
        FragmentManager fm = getSupportFragmentManager();
        settingsDialog = new SettingsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS", address);
        bundle.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_NAME", name);
        bundle.putInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE", ringtoneLevel);
        bundle.putInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE_MAX", ringtoneMax);
        bundle.putInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE_VOL", ringtoneVol);
        bundle.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_TYPE",type);
        bundle.putString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_FIRMWARE",firmwareVersion);
        bundle.putString("category",category);
        bundle.putBoolean("com.dorsavik.android.orbit.proximity.EXTRA_ALARM_DELAYFLAG",delayAlarm);
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",MODE_PRIVATE);
        String userid = preferences.getString("userid","");
        bundle.putString("userid",userid);
        bundle.putBoolean("isNoonlightActivate",isLocationRequested);
        settingsDialog.setArguments(bundle);
        settingsDialog.show(fm, "fragment_bottom_dialog");
    }

    /**
     * Returns true only when at least 5 devices were found and the stored first-install time is 14
     * or more days old. The span is treated as minutes: 20160 minutes divided by 60 and then by 24
     * gives 14 days, which passes.
     */
    private boolean isInstalledOverTwoWeeks() {
        boolean isPoped = false;
        if (foundOrbitCount >= 5) {
            SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",MODE_PRIVATE);
            String installed = preferences.getString("firstInstalledTimeStamp",null);
            new StringBuilder().append("installed ").append(installed);
            long currentTimestamp = DateUtil.UTC2DataMin(DateUtil.getUTCTime());
            long installedTimestamp = DateUtil.UTC2DataMin(installed);
            long timeSpan = currentTimestamp - installedTimestamp;
            long hours = timeSpan / 60 % 24;
            long days = timeSpan / 60 / 24;
            long minutes = timeSpan % 60;

            if (days >= 14) {
                isPoped = true;
            }
        }

        return isPoped;
    }

    /**
     * Shows a one-button dialog for a device address, using the category argument as its message.
     * Both branches build a new dialog and store it under the address. Pressing the button cancels
     * that address's FCM notification through the service when it is bound, then closes the
     * dialog.
     */
    private void showDeviceDialog(final String address, final String category, final int stringRes ) {
        SelfNoTitleSingleButtonDialog temp = singleButtonDialogs.get(address);
        if (temp == null) {
            final SelfNoTitleSingleButtonDialog dialog = new SelfNoTitleSingleButtonDialog(context);
            dialog.setMessage(category);
            singleButtonDialogs.put(address,dialog);
            temp = dialog;
        } else {
            temp = new SelfNoTitleSingleButtonDialog(context);
            temp.setMessage(category);
            singleButtonDialogs.put(address,temp);
        }
        // A final copy is needed so the anonymous listener can dismiss the exact dialog it was
        // attached to.
        final SelfNoTitleSingleButtonDialog dialogRef = temp;
        temp.setYesOnclickListener(stringRes, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                if (profileService != null)  {
                    profileService.cancelFCMNotification(address);
                }
                dialogRef.dismiss();
            }
        });
        temp.show();

    }

    /**
     * Returns whatever is in the static field, which may be null.
     */
    public static NetMainActivity getInstance() {
        return instance;
    }

    /**
     * Only fetches the noonlight authorization and stores it in isLocationRequested. On a parse
     * error the flag keeps its previous value, which starts as false.
     */
    private void initViews(){

        Api.isNoonlightAuthorized(context, new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jbc = new JSONObject(result);
                    boolean isAuth = jbc.getBoolean("result");
                    if(isAuth) {
                        isLocationRequested = true;
                    }else{
                        isLocationRequested = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }
        });

    }



    /**
     * Label text is built on the calling thread by replacing "ORBIT" in the resource string with
     * the selected device's name. An empty result leaves the old label. The background reflects
     * whether the device at selectedIndex2 is connected, and a positive flashesMax starts the
     * blink animation.
     */
    private void updateFindButton(int flashesMax) {
        String findMes = "";
        if (selectedDevice != null &&  selectedDevice.getName() != null) {
            findMes = getResources().getString(R.string.prox_ring_button_txt).replace("ORBIT",selectedDevice.getName());
        }
        final String text = findMes;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (profileService != null && profileService.getDeviceManager(selectedIndex2) != null && profileService.getDeviceManager(selectedIndex2).isConnected()) {
                    findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg));
                } else {
                    findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg_nodevcie));
                }
                if (!"".equals(text)) {
                    findButton.setText(text);
                }
                if (flashesMax > 0) {
                    findButton.startAnimation(blinkAnimation);
                } else {
                    findButton.clearAnimation();
                }
            }
        });
    }


    /**
     * Removing the pending message before posting keeps at most one refresh of each kind queued.
     * API 24 and above uses message 27 after 2 seconds when fast refresh is on, else message 28
     * after 5 seconds. Older versions always use message 28.
     */
    private void scheduleRefresh() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isFastRefresh) {
                handler.removeMessages(27);
                handler.sendEmptyMessageDelayed(27, 2000L);
            } else {
                handler.removeMessages(28);
                handler.sendEmptyMessageDelayed(28, 5000L);
            }
        } else {
            handler.removeMessages(28);
            handler.sendEmptyMessageDelayed(28, 5000L);
        }
    }




    /**
     * Replaces any showing confirm dialog with one whose text depends on whether the device runs
     * below Android Q. OK opens the system location settings when location is off; otherwise, if
     * the app permissions are missing, it asks for them.
     */
    private void showLocationDisabledDialog() {
        int title_text;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            title_text = R.string.please_open_location_permission_new_o;
        } else {
            title_text = R.string.please_open_location_permission_new;
        }
        if(confirmDialog != null && confirmDialog.isShowing()){
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        confirmDialog = new SelfNoTitleDoubleButtonDialog(context);
        confirmDialog.setMessage(title_text);
        confirmDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @RequiresApi(api = Build.VERSION_CODES.Q)
            @Override
            public void onYesClick() {
                confirmDialog.dismiss();
                if (!isLocationEnabled()) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent,0);
                }else if (!PermissionUtils.checkOpenAppPermissionNew(context)) {
                    requestAppPermissions();
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Looks up the adapter item at the index and does nothing when it or its address is null.
     * Protect products hide the call button and prompt for a contact when the bound service
     * reports a null or empty contact list. The handler then gets message 13 for the details page
     * or 1113 otherwise, with the index in arg1 and the item in obj.
     */
    private void selectDevice(int selectedIndex, boolean isShowDetailsPage) {


        final BleConnStateData bleConnStateData = (BleConnStateData) deviceAdapter.getItem(selectedIndex);
        if (bleConnStateData == null || bleConnStateData.getAddress() == null) {
            return;
        }
        if("Protect".equals(bleConnStateData.getProductType())){
            callButton.setVisibility(View.INVISIBLE);
            if(profileService != null && profileService.getMyEmailIDInfo() != null && profileService.getMyEmailIDInfo().getiDInfo() != null){
                if(profileService.getMyEmailIDInfo().getiDInfo().getContacts() == null
                        || profileService.getMyEmailIDInfo().getiDInfo().getContacts().size() <=0){
                    //pop contact add dialog
                    showAddContactDialog();
                }
            }


        }else{
            callButton.setVisibility(View.VISIBLE);
        }


        // Message.obtain reuses a pooled message; the handler owns it once sent.
        final Message message = Message.obtain();
        if (isShowDetailsPage) {
            message.what = 13;
        } else {
            message.what = 1113;
        }
        message.arg1 = selectedIndex;
        message.obj = bleConnStateData;
        handler.sendMessage(message);

        if(alarmMarker != null) {
            alarmMarker.remove();
            alarmMarker = null;
        }
    }


    /**
     * Switches the screen to its has-devices look: the no-device layout is hidden and the arrow is
     * shown. The find button background is set from the selected device's connection state and
     * both containers turn black.
     */
    private void resetMapView() {

        this.noDeviceLayout.setVisibility(View.INVISIBLE);
        this.arrowButton.setVisibility(View.VISIBLE);
        if (profileService != null && profileService.getDeviceManager(selectedIndex2) != null && profileService.getDeviceManager(selectedIndex2).isConnected()) {
            findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg));
        } else {
            findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg_nodevcie));
        }
        scrollView.setBackgroundColor(getResources().getColor(android.R.color.black));
        contentLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
    }

    /**
     * Acts only when the service is bound and no low-battery dialog is already showing. A negative
     * index from the service leads to showNewDialogOnce instead. An index whose battery is no
     * longer low only cancels the low-battery notification.
     */
    private void showLessBatteryDialog() {

        if (profileService != null && (singleButtonDialog == null || !singleButtonDialog.isShowing())) {
            int dfuIndex = profileService.getLessBatteryIndex();

            if (dfuIndex >= 0) {
                if (profileService.isLessBattery(dfuIndex)) {
                    String name = profileService.getDeviceName(dfuIndex);
                    // A device without a name gets no dialog and its notification state is left
                    // unchanged.
                    if (name == null)
                        return;

                    // The notification is recorded before the dialog shows, and OK broadcasts a
                    // request to cancel it.
                    profileService.setLessBatteryNotification(dfuIndex);
                    int batteryType = profileService.getBatteryType(dfuIndex);


                    String msg = null;
                    // battery type 0 is a replaceable battery, anything else is rechargeable
                    if (batteryType == 0) {
                        msg = getResources().getString(R.string.less_battery_please_replace_battery).replace("orbit", name);
                    } else {
                        msg = getResources().getString(R.string.less_battery_notice_rechargebattery).replace("orbit", name);
                    }

                    singleButtonDialog = new SelfNoTitleSingleButtonDialog(context);
                    singleButtonDialog.setMessage(msg);
                    singleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            singleButtonDialog.dismiss();

                            Intent intent = new Intent("com.dorsavik.android.orbit.BROADCAST_CANCEL_LESSBATTERY_NOTIFICATION");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    });
                    singleButtonDialog.show();

                } else {
                    profileService.cancelLessBatteryNotification();
                }
            } else {
                showNewDialogOnce();
            }

        }

    }


    /**
     * Only the disconnect callback does work here; it clears the reference so unbindServices will
     * not try to unbind a lost service.
     */
    private final ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {

        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            locationService = null;
        }
    };
}
