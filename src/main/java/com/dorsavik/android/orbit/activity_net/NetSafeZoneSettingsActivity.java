/*
 * Settings screen for one BLE device, identified by the MAC address in the launching intent, that
 * toggles a separation alarm and a safe-zone feature, adjusts an alarm delay and lists stored geo
 * safe-zone locations. Both switch states live in a private SharedPreferences file under keys made
 * by prefixing the MAC address. Each switch change is saved first, then shown in the views, then
 * announced on the default EventBus. Locations are read through SafeZoneLocationDao and edited in
 * SafeZoneMapActivity, whose result triggers a reload and an add-geo event. The activity binds to
 * BleProfileService in onResume and unbinds in onPause, so deviceManager is only set after the
 * connection callback.
 */
package com.dorsavik.android.orbit.activity_net;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.smart_reminder.SafeZoneMapActivity;
import com.dorsavik.android.orbit.adapter.SafeZoneNewListAdapter;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.model.SafeZoneLocationBean;
import com.dorsavik.android.orbit.model.SafeZoneLocationDao;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.ListViewForScrollView;
import com.dorsavik.android.orbit.utility.MessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the list adapter's RemoveListener; onEnterItem and onRemoveItem are its callbacks.
 */
public class NetSafeZoneSettingsActivity extends BaseActivity implements SafeZoneNewListAdapter.RemoveListener {

    protected static final String TAG = "ZoneSettingsActivity";
    /**
     * The delay slider is enabled only while the separation alarm is on, and each progress value
     * is posted unchanged.
     */
    private SeekBar alarmDelaySeekBar;
    private BleProfileService mService;
    /**
     * Holds the result of bindService, so unbindBleService only unbinds a binding that actually
     * succeeded.
     */
    private boolean mBound;

    private Context context;
    private int deviceIndex;
    /**
     * Looked up from the service by MAC in onServiceConnected and null until then; the add and
     * edit actions read its address.
     */
    private BleConnStateData deviceManager;
    private ImageView addGeoButton;
    private ToggleButton separationAlarmSwitch;
    private ToggleButton safeZoneSwitch;
    private TextView addGeoText;
    /**
     * Set from the launching intent in onCreate; every preference key and every event on this
     * screen is built from it.
     */
    private String macAddress = "";

    private ListViewForScrollView wifiListView;
    private SafeZoneNewListAdapter listAdapter;
    private SafeZoneLocationDao locationDao;
    private SafeZoneLocationBean location;
    /**
     * Mirrors the DAO rows for this MAC: replaced wholesale on each reload and trimmed together
     * with the adapter on removal.
     */
    private List<SafeZoneLocationBean> locations = new ArrayList<>();

    /**
     * Resolves the device manager and device index for macAddress once the service binds.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast only works because the service runs in-process and returns its LocalBinder.
            mService = ((BleProfileService.LocalBinder) service).getService();
            deviceManager = mService.getDeviceManager(macAddress);
            deviceIndex = mService.getBleDeviceIndex(macAddress);
            StringBuilder sb=new StringBuilder().append("onServiceConnected: ").append(deviceIndex);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only mService is cleared here; mBound stays true, so unbindBleService still unbinds
            // later.
            mService=null;
        }
    };

    /**
     * Stores under MAC + "SeparationAlarm"; apply() updates the in-memory map at once, so later
     * reads see the new value before it reaches disk.
     */
    private void saveSeparationAlarm(boolean status) {
        String separationKey = getMacAddress() + "SeparationAlarm";
        SharedPreferences sharedPreferences = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(separationKey, status);
        editor.apply();
    }

    private void startBleService() {
        // Dropping any earlier binding first means repeated resumes never leave two bindings on
        // the same connection.
        unbindBleService();
        Intent intent = new Intent();
        int buttonType = -1;
        intent.putExtra("buttonType", buttonType);
        // One intent both starts and binds the service, so the buttonType extra reaches both
        // calls.
        intent.setClass(context, BleProfileService.class);
        startLocalService(context, intent);
        // Keeping bindService's result means a failed bind is never unbound later.
        mBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The bound flag makes this safe to call repeatedly; it is cleared so a second call does
     * nothing. The service is told this screen is no longer current before the binding is dropped.
     */
    private void unbindBleService() {
        if (mBound) {
            if (mService != null) {
                mService.setCurrActivity(false);
            }
            unbindService(serviceConnection);
            mBound = false;
            mService = null;
        }
    }


    /**
     * true sets adapter type 2 and enables the add button with the settings_add drawable; false
     * sets type 0 and disables it with settings_add_no.
     */
    private void updateSafeZoneViews(boolean status) {
        if (status) {
            listAdapter.setEnabledType(2);
            TextView new_wifi_title = findViewById(R.id.settings_SafeZooTitle);
            new_wifi_title.setTextColor(getResources().getColor(R.color.prox_white));
            TextView new_safezone_txt = findViewById(R.id.settingsSafeZoneTxt);
            new_safezone_txt.setTextColor(getResources().getColor(R.color.prox_white));
            addGeoButton.setEnabled(true);
            addGeoButton.setBackgroundResource(R.mipmap.settings_add);
        } else {
            TextView new_wifi_title = findViewById(R.id.settings_SafeZooTitle);
            new_wifi_title.setTextColor(getResources().getColor(R.color.prox_white));
            TextView new_safezone_txt = findViewById(R.id.settingsSafeZoneTxt);
            new_safezone_txt.setTextColor(getResources().getColor(R.color.prox_white));
            listAdapter.setEnabledType(0);
            addGeoButton.setEnabled(false);
            addGeoButton.setBackgroundResource(R.mipmap.settings_add_no);
        }
    }


    /**
     * Gives three view states: alarm off leaves the switch disabled with type 0; alarm on with the
     * saved safe zone off gives type 1; both on gives type 2. The safe-zone part comes from
     * preferences, not from the switch.
     */
    private void updateSafeZoneState(boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isEnable) {
                    safeZoneSwitch.setEnabled(true);
                    safeZoneSwitch.setVisibility(View.VISIBLE);
                    if (isSafeZoneEnabled()) {
                        updateSafeZoneViews(true);
                    } else {
                        disableSafeZoneViews();
                    }
                } else {
                    safeZoneSwitch.setEnabled(false);
                    // The switch stays visible even when disabled; only its enabled flag changes.
                    safeZoneSwitch.setVisibility(View.VISIBLE);
                    updateSafeZoneViews(false);
                }
            }
        });
    }

    /**
     * Reads MAC + "SafeZoneState" and returns false when nothing was ever saved.
     */
    private boolean isSafeZoneEnabled() {
        String safeZoneKey = getMacAddress() + "SafeZoneState";
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "szeureka_bleinstall", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(safeZoneKey, false);
    }

    private boolean isSeparationAlarmEnabled() {
        String separationKey = getMacAddress() + "SeparationAlarm";
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "szeureka_bleinstall", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(separationKey, false);
    }

    /**
     * Returns 10 when no delay is stored; this screen never writes this key itself and only posts
     * the slider value.
     */
    private int getAlarmDelay() {
        String separationKey = getMacAddress() + "SeparationAlarmDelay";
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "szeureka_bleinstall", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(separationKey, 10);
    }

    private String getMacAddress() {
        return macAddress;
    }

    /**
     * Used when the alarm is on but the safe zone is off: adapter type 1, with the add button
     * disabled.
     */
    private void disableSafeZoneViews() {

        listAdapter.setEnabledType(1);
        addGeoButton.setEnabled(false);
        addGeoButton.setBackgroundResource(R.mipmap.settings_add_no);
        TextView new_wifi_title = findViewById(R.id.settings_SafeZooTitle);
        new_wifi_title.setTextColor(getResources().getColor(R.color.prox_white));
        TextView new_safezone_txt = findViewById(R.id.settingsSafeZoneTxt);
        new_safezone_txt.setTextColor(getResources().getColor(R.color.prox_white));
    }

    //SharedPreferences
    private void saveSafeZoneState(boolean status) {
        // Uses the same key as isSafeZoneEnabled, so a state saved here is read back on the next
        // onCreate.
        String safeZoneKey = getMacAddress() + "SafeZoneState";
        SharedPreferences sharedPreferences = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(safeZoneKey, status);
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10000 && resultCode == Activity.RESULT_OK) {
            // The map screen returns the row id as "id"; when the extra is absent the value is 0,
            // and queryById is asked for 0.
            long locationId = data.getLongExtra("id", 0);
            locations.clear();
            // Reloading instead of patching the list shows new rows and edited rows alike.
            locations = locationDao.queryForAll(macAddress);
            listAdapter.setList(locations);
            StringBuilder sb=new StringBuilder().append("onActivityResult locationDaoA: ").append(locationId);
            StringBuilder sb1=new StringBuilder().append("onActivityResult locationDaoA: ").append(locations.toString());
            SafeZoneLocationBean locationBean=locationDao.queryById(locationId);
            MessageEvent event = new MessageEvent();
            event.setRequest("request add geo safe zone");
            event.setData(locationBean);
            EventBus.getDefault().post(event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingseparation);
        setActionBarColor();
        context = this;
        // If the extra is missing this is null, and string concatenation then makes every key
        // start with "null".
        macAddress = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS");
        // When false, the delay label and slider rows are hidden further down, but the slider
        // keeps its listener.
        boolean separationAlarmDelay = getIntent().getBooleanExtra("com.dorsavik.android.orbit.proximity.EXTRA_ALARM_DELAYFLAG", false);
        // Device type "Lighter" swaps in other wording for the separation and delay texts.
        if("Lighter".equals(getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_TYPE"))){
            TextView separationTxt = findViewById(R.id.settingsSeparationTxt);
            separationTxt.setText(R.string.gs_new_separation_txt_lighter);
            TextView separationAlarmDelayTxt = findViewById(R.id.settingsSeparationAlarmDelayTxt);
            separationAlarmDelayTxt.setText(R.string.gs_new_separation_alarm_delay_lighter);
        }
        SwitchCheckedListener listener = new SwitchCheckedListener();
        separationAlarmSwitch = findViewById(R.id.settings_separationAlarm_switcher);
        separationAlarmSwitch.setChecked(isSeparationAlarmEnabled());
        separationAlarmSwitch.setOnCheckedChangeListener(listener);

        safeZoneSwitch = findViewById(R.id.settings_SafeZoo_switcher);
        safeZoneSwitch.setChecked(isSafeZoneEnabled());
        safeZoneSwitch.setOnCheckedChangeListener(listener);

        addGeoText = findViewById(R.id.settings_add_geo);
        addGeoButton = findViewById(R.id.gs_addgeo_button);
        // The text and the icon both open the map screen, but only while both switches are on;
        // otherwise the tap does nothing.
        addGeoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean switcher1 = separationAlarmSwitch.isChecked();
                boolean switcher2 = safeZoneSwitch.isChecked();
                if (switcher1 && switcher2) {
                    Intent intent = new Intent(context, SafeZoneMapActivity.class);
                    intent.putExtra("mac", deviceManager.getAddress());
                    startActivityForResult(intent, 10000);
                }
            }
        });
        addGeoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean switcher1 = separationAlarmSwitch.isChecked();
                boolean switcher2 = safeZoneSwitch.isChecked();
                if (switcher1 && switcher2) {
                    Intent intent = new Intent(context, SafeZoneMapActivity.class);
                    intent.putExtra("mac", deviceManager.getAddress());
                    startActivityForResult(intent, 10000);
                }
            }
        });

        alarmDelaySeekBar = findViewById(R.id.seekbar);
        // The stored delay is loaded before the listener is attached, so startup doesn't post it
        // again.
        alarmDelaySeekBar.setProgress(getAlarmDelay());
        alarmDelaySeekBar.setEnabled(isSeparationAlarmEnabled());
        alarmDelaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so a change made in code posts the same update event as
                // a drag.
                MessageEvent event = new MessageEvent();
                event.setRequest("request update seperation alarm delay");
                event.setMac(macAddress);
                event.setArg1(progress);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView textView = findViewById(R.id.settingsSeparation_back);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listAdapter = new SafeZoneNewListAdapter(context);
        wifiListView = findViewById(R.id.net_wifilistview);
        wifiListView.setAdapter(listAdapter);
        //是否对Layout的进行状态显示
        updateSafeZoneState(isSeparationAlarmEnabled());
        // Hides both the label row and the slider row when the launcher did not set the delay
        // flag.
        if (!separationAlarmDelay) {
            LinearLayout delayL = findViewById(R.id.settings_SeparationAlarmDelay_Layout);
            delayL.setVisibility(View.GONE);
            LinearLayout delaySeekbarL = findViewById(R.id.settings_AlarmDelay_Layout);
            delaySeekbarL.setVisibility(View.GONE);
        }
        locationDao = new SafeZoneLocationDao(this);
        location = new SafeZoneLocationBean();
        // Loads the stored zones for this MAC straight away, without waiting for the service to
        // bind.
        locations = locationDao.queryForAll(macAddress);
        listAdapter.setList(locations);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One listener serves both switches and tells them apart by view id. Each branch saves to
     * preferences, updates the views, then posts the same "request update wifi safe zone" event
     * with the MAC.
     */
    private class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            switch (buttonView.getId()) {
                case R.id.settings_separationAlarm_switcher:
                    saveSeparationAlarm(isChecked);
                    //是否对Layout的进行状态显示
                    updateSafeZoneState(isChecked);
                    //设置分离报警的状态
                    alarmDelaySeekBar.setEnabled(isChecked);
                    // The event carries only the MAC and not the new state, so the preference is
                    // saved before posting.
                    MessageEvent event = new MessageEvent();
                    event.setRequest("request update wifi safe zone");
                    event.setMac(macAddress);
                    EventBus.getDefault().post(event);

                    break;
                case R.id.settings_SafeZoo_switcher:
                    saveSafeZoneState(isChecked);
                    if (isChecked) {
                        updateSafeZoneViews(isChecked);
                    } else {
                        disableSafeZoneViews();
                    }
                    MessageEvent safeEvent = new MessageEvent();
                    safeEvent.setRequest("request update wifi safe zone");
                    safeEvent.setMac(macAddress);
                    EventBus.getDefault().post(safeEvent);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBleService();
    }


    @Override
    protected void onPause() {
        super.onPause();
        unbindBleService();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onEnterItem(SafeZoneLocationBean item) {
        Intent intent = new Intent(context, SafeZoneMapActivity.class);
        intent.putExtra("mac", deviceManager.getAddress());
        intent.putExtra("lastBean", item.id);
        intent.putExtra("minRadius", item.radius);
        startActivityForResult(intent, 10000);
    }

    @Override
    public void onRemoveItem(SafeZoneLocationBean item) {
        boolean switcher1 = separationAlarmSwitch.isChecked();
        boolean switcher2 = safeZoneSwitch.isChecked();
        if (switcher1 && switcher2) {
            locationDao.delete(item);
            locations.remove(item);
            listAdapter.removeItem(item);
            MessageEvent event = new MessageEvent();
            event.setRequest("request delete geo safe zone");
            event.setArg2(item.id);
            event.setMac(macAddress);
            EventBus.getDefault().post(event);
        }
    }
}
