/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location
 * 20, which needs the Play services app): hands each request on to Android's LocationManager, so
 * that fixes the device reports reach the LocationCallback on the given looper (the calling
 * thread's looper when null). Asking again with the same callback replaces its request.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationUpdates> updates = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationUpdates update = new LocationUpdates(locationManager, request) {
            @Override
            void deliver(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        updates.put(callback, update);
        update.start(looper != null ? looper : Looper.myLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationUpdates update = updates.remove(callback);
        if (update != null) {
            update.stop();
        }
        return Tasks.forResult(null);
    }
}
