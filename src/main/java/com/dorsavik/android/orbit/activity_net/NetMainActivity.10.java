package com.dorsavik.android.orbit.activity_net;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.fragment.NoonlightDialogFragment;
import com.dorsavik.android.orbit.fragment.NoonlightStateFragment;
import com.dorsavik.android.orbit.fragment.SettingsDialogFragment;
import com.dorsavik.android.orbit.model.ProtectAlertBean;
import com.dorsavik.android.orbit.nordicdfuactivity.DfuService;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.BoldTextView;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.dorsavik.android.orbit.utility.SystemUtils;
import java.util.Map;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetMainActivity extends BaseSlidingFragmentActivity
        implements LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener,
        NetLeftFragment.OnEmailListener , DeviceListNetAdapter.DeviceListener{

    public static boolean isMainActivityForeground = false;
    private NoonlightDialogFragment noonlightDialog;
    private SettingsDialogFragment settingsDialog;
    private boolean hasPendingNoonlightDialog = false;
    private boolean isNoonlightActivate = false;

    private Map<String, MarkerOptions> markerOptionsByAddress;

    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    private Context context;
    private NetLeftFragment leftFragment;
    private BleProfileService profileService;
    private SelfNoTitleDoubleButtonDialog deleteDialog;
    private String email;
    private String password;
    private int selectedIndex;
    private int selectedIndex2;

    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            alertReceived = true;
            String title = intent.getStringExtra("title");
            String msg = intent.getStringExtra("msg");
            String device = intent.getStringExtra("device");
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        String request = event.getRequest();
        if(request==null){
            return;
        }
        if ("result delete device".equals(request)) {
            String request_id = event.getMac();
            int pos = deviceAdapter.getPosition(request_id);
            deviceAdapter.removeDevice(pos);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (deviceAdapter != null  && deviceAdapter.getCount()>0 ) {
                        selectedIndex2 = 0;
                        selectDevice(selectedIndex2,true);
                    }
                }
            },500);
            handler.removeMessages(12);
            handler.sendEmptyMessageDelayed(12, 500);

        }else if ("request update zendesk ticket".equals(request)) {
            selectedIndex = event.getArg1();
            if(leftFragment!=null){
                leftFragment.updateUnReadTicket(selectedIndex);
            }

        }  else if ("EVENT_OPEN_NOONLIGHT_DIALOG".equals(request)) {
            if(DateUtil.isUSTimeZone()){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String userid = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).getString("userid", "");
                        FragmentManager fm = getSupportFragmentManager();
                        noonlightDialog = new NoonlightDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("userid", userid);
                        args.putBoolean("isNoonlightActivate", isNoonlightActivate);
                        noonlightDialog.setArguments(args);
                        noonlightDialog.show(fm, "fragment_noonlight_dialog");
                    }
                },600);

            }
        } else if ("EVENT_PROTECT_ALERT".equals(request)) {
            ProtectAlertBean alertBean = null;
            if (event.getData() != null) {
                alertBean = (ProtectAlertBean) event.getData();
            }
            showProtectAlert(alertBean);
        } else if ("EVENT_NOONLIGHT_RED_ALERT_CANCEL_SUCCESS".equals(request)) {
            if (profileService != null) {
                profileService.setProtectAlertCancled(true);
            }
            alertTextView.setVisibility(View.GONE);
            if (alertMarker != null) {
                alertMarker.remove();
                alertMarker = null;
            }
        } else if ("EVENT_PROTECT_ALARM".equals(request)) {
            loadProtectContacts(event.getMessage());
        } else if ("EVENT_ADD_PROTECT_CONTACT_SUCCESS".equals(request)) {
        } else if ("EVENT_CONFIRM_PROTECT_CONTACT_SUCCESS".equals(request)){
            showMessageDialog(String.format(getString(R.string.protect_69), event.getMessage()),
                    String.format(getString(R.string.protect_70), event.getMessage()));
            loadProtectContacts(null);
        }else if("EVENT_PROTECT_CONTACT_UPDATE".equals(request)){
            if(isMainActivityForeground)showMessageDialog(getString(R.string.gs_removeorbit_title), event.getMessage());
        }else if("EVENT_NOONLIGHT_STATUS".equals(request)){
            if(event.getMessage().equals("1")){
                FragmentManager fragmentManager = getSupportFragmentManager();
                NoonlightStateFragment noonlightStateFragment = new NoonlightStateFragment();
                Bundle args = new Bundle();
                args.putString("userid", (String) event.getData());
                noonlightStateFragment.setArguments(args);
                noonlightStateFragment.show(fragmentManager, "fragment_noonlight_dialog");
            }
        }
    }


    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:

                    break;
            }
        }
    }

    private class DfuHandler extends Handler {
        public DfuHandler(@NonNull Looper looper) {
            super(looper);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Intent paypalIntent = getIntent();
        String action = paypalIntent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri resultUri = paypalIntent.getData();
            if (resultUri != null) {
                String result = resultUri.getQueryParameter("result");
                if ("ok".equals(result)) {
                    if (noonlightDialog != null) {
                        noonlightDialog.showPayResult(true);

                    }else {
                        if(settingsDialog!=null){
                            settingsDialog.showPayResult(true);
                        }
                    }

                } else {
                    if (noonlightDialog != null) {
                        noonlightDialog.showPayResult(false);

                    }else {
                        if(settingsDialog!=null){
                            settingsDialog.showPayResult(false);
                        }
                    }
                }
                if (!TextUtils.isEmpty(result)) {
                    initViews();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        isMainActivityForeground = false;
        super.onPause();
        handler.removeMessages(28);
        handler.removeMessages(29);
        if (googleMap != null) {
            for (Map.Entry<String, Marker> entry : markerMap.entrySet()) {
                entry.getValue().remove();
            }
        }
        if (markerMap != null) {
            markerMap.clear();
        }
        if (markerOptionsByAddress != null) {
            markerOptionsByAddress.clear();
        }
        disconnectGoogleApi();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        unbindServices();
    }

    @Override
    public void onPrivacyPolicy() {
        Uri uri = Uri.parse("https://www.iubenda.com/privacy-policy/8076355");
        if (MyApplication.isESLanguage()) {
            uri = Uri.parse("https://www.iubenda.com/privacy-policy/36981083");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 100) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant);
        }else if(requestCode == 98){
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant);

        }else if (requestCode == 99) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant);
        } else {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isMainActivityForeground = true;
        bindServices();
        finishAuthActivities();
        buildGoogleApiClient();
        googleApiClient.connect();
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, createActionFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("ProgressError"));

        leftFragment.updateEmail(email);
        leftFragment.updatePassword(password);
        selectedIndex = DateUtil.readUnReadTicket(context);
        leftFragment.updateUnReadTicket(selectedIndex);
        Intent intent0 = new Intent("com.dorsavik.android.cube.startscan_onopen");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent0);

        updateLayoutMargins();
        scheduleRefresh();
        // One-time setup on the first resume only
        if(!alarmActive){
            alarmActive = true;
            initMapSettings();
            stopDFUService();
            releaseResources2();
            initState();
        }
        if (hasPendingNoonlightDialog) {
            FragmentManager fm = getSupportFragmentManager();
            NoonlightStateFragment noonlightDialog = new NoonlightStateFragment();
            Bundle args = new Bundle();
            args.putString("userid", addressText);
            noonlightDialog.setArguments(args);
            noonlightDialog.show(fm, "fragment_noonlight_dialog");
        }
        updateBleWarning();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "mContent", leftFragment);
        if (noonlightDialog != null && noonlightDialog.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "NOONLIGHT_DIALOG_FRAGMENT", noonlightDialog);
        }
        if (settingsDialog != null && settingsDialog.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "SETTING_DIALOG_FRAGMENT", settingsDialog);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (SystemUtils.isGooglePlayServiceAvailable(this)) {
            mapFragment.getMapAsync(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (googleMap != null) {
            googleMap.clear();
        }
        googleMap = null;
        mapFragment.onDestroyView();
    }

    @Override
    public void onTermsOfService() {
        Uri uri = Uri.parse("https://vendor.example/tos/");
        if (MyApplication.isESLanguage()) {
            uri = Uri.parse("https://vendor.example/toses");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    final void updateLayoutMargins() {
        if (!isPanelExpanded()) {
            int pullUpheight = scrollView.getLayoutParams().height + pullUpLayout.getLayoutParams().height;
            ViewGroup.MarginLayoutParams groupParams = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
            groupParams.setMargins(groupParams.leftMargin, groupParams.topMargin, groupParams.rightMargin, pullUpheight);
            bottomContainer.setLayoutParams(groupParams);
        }
    }

    private Map<String, Marker> markerMap;
    private String addressText;
    private DeviceListNetAdapter deviceAdapter;

    private SupportMapFragment mapFragment;
    private boolean alarmActive = false;

    private RelativeLayout pullUpLayout;
    private LinearLayout bottomContainer;
    private ScrollView scrollView;

    private ImageButton menuButton;
    private BoldTextView alertTextView;

    public void showDeleteDialog() {
        deleteDialog = new SelfNoTitleDoubleButtonDialog(context);
        deleteDialog.setMessage(getString(R.string.protect_delet));
        deleteDialog.setNoOnclickListener(R.string.answer_no, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.setYesOnclickListener(R.string.answer_yes, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                Intent intent5 = new Intent("com.dorsavik.android.orbit.BROADCAST_DELETEACOUNT");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent5);
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    private Marker alertMarker = null;
    private DfuHandler handler;

    protected void stopDFUService() {
        Intent stopIntent = new Intent(context, DfuService.class);
        stopService(stopIntent);
    }

}
