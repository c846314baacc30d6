package com.dorsavik.android.orbit.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.LocationHelper;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.google.android.gms.location.LocationResult;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Finds where the phone is whenever it is started (by NetMainActivity, and by BootBroadcastReceiver
 * when the phone's network changes) and hands the fix to BleProfileService as the EventBus request
 * "request set location", as the main screen does with its own fixes. Binding it keeps it running.
 */
public class LocationService extends Service {
    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationHelper.getInstance(this).addLocationUpdates(this, new LocationHelper.LocationResultListener() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locations = locationResult.getLocations();
                MessageEvent event = new MessageEvent();
                event.setRequest(Constant.EVENTBUS_REQUEST_SET_LOCATION);
                event.setData(locations.get(locations.size() - 1));
                EventBus.getDefault().post(event);
            }
        }, 0, true);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
