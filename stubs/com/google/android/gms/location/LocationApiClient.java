/*
 * Part of the stand-in for play-services-location: the client that a GoogleApiClient built with
 * LocationServices.API holds. It connects at once on the GoogleApiClient's looper, as it needs no
 * Play services app, serves FusedLocationApi requests through Android's LocationManager on the
 * calling thread's looper, and drops them all when the GoogleApiClient disconnects.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one LocationUpdates per listener, so asking again with the same listener stops and
 * replaces its request; connected turns true only when the task posted by connect runs, and turns
 * false again on disconnect.
 */
class LocationApiClient implements Api.Client {
    private final LocationManager locationManager;
    private final Handler handler;
    private final ConnectionCallbacks connectionCallbacks;
    private final Map<LocationListener, LocationUpdates> updates = new HashMap<>();
    private boolean connected;

    LocationApiClient(Context context, Looper looper, ConnectionCallbacks connectionCallbacks) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler(looper);
        this.connectionCallbacks = connectionCallbacks;
    }

    void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        LocationUpdates previous = updates.remove(listener);
        if (previous != null) {
            previous.stop();
        }
        LocationUpdates update = new LocationUpdates(locationManager, request) {
            @Override
            void deliver(Location location) {
                listener.onLocationChanged(location);
            }
        };
        updates.put(listener, update);
        update.start(Looper.myLooper());
    }

    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                connectionCallbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect() {
        for (LocationUpdates update : updates.values()) {
            update.stop();
        }
        updates.clear();
        connected = false;
    }

    @Override
    public void disconnect(String reason) {
        disconnect();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        // Always false in this stub, even while the task posted by connect is still waiting,
        // unlike a real client, which reports connecting until it connects.
        return false;
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Intent getSignInIntent() {
        return null;
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public String getEndpointPackageName() {
        return null;
    }

    @Override
    public String getLastDisconnectMessage() {
        return null;
    }

    @Override
    public Set<Scope> getScopesForConnectionlessNonSignIn() {
        return Collections.emptySet();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }
}
