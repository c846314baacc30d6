/*
 * Part of the stand-in for play-services-location: one LocationRequest served by Android's
 * LocationManager. It listens on every provider except the passive one (a disabled provider
 * reports once it is enabled), passes on at most one fix per fastest interval, and stops after
 * the request's number of updates.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

abstract class LocationUpdates implements android.location.LocationListener {
    private final LocationManager locationManager;
    private final LocationRequest request;
    private int delivered;
    private long lastDeliveryTime;

    LocationUpdates(LocationManager locationManager, LocationRequest request) {
        this.locationManager = locationManager;
        this.request = request;
    }

    static List<String> providers(LocationManager locationManager, boolean enabledOnly) {
        List<String> providers = new ArrayList<>(locationManager.getProviders(enabledOnly));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    void start(Looper looper) {
        for (String provider : providers(locationManager, false)) {
            locationManager.requestLocationUpdates(provider, request.interval, 0, this, looper);
        }
    }

    void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        long now = SystemClock.elapsedRealtime();
        if (delivered > 0 && now - lastDeliveryTime < request.fastestInterval) {
            return;
        }
        delivered++;
        lastDeliveryTime = now;
        if (delivered >= request.numUpdates) {
            stop();
        }
        deliver(location);
    }

    abstract void deliver(Location location);
}
