/*
 * Completes the settings check started by the LocationCallback overload of
 * LocationHelper.addLocationUpdates, carrying that call's activity, request and caller-owned
 * callback. If PermissionsManager reports the helper's permissions missing, it requests them and
 * hands itself to a PermissionResultListener so updates can start after a grant. Otherwise it
 * starts updates right away on the shared static client.
 */
package com.dorsavik.android.orbit.utility;

import android.app.Activity;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

class PermissionCheckSuccessListener implements OnSuccessListener<LocationSettingsResponse> {
    final LocationHelper locationHelper;
    final Activity activity;
    final LocationRequest request;
    final LocationCallback callback;

    PermissionCheckSuccessListener(LocationHelper locationHelper, Activity activity,
                                          LocationRequest request, LocationCallback callback) {
        this.locationHelper = locationHelper;
        this.activity = activity;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
        if (!PermissionsManager.hasSelfPermissions(activity, locationHelper.permissions)) {
            PermissionsManager.requestPermissions(activity, locationHelper.permissions, new PermissionResultListener(this));
        } else {
            LocationHelper.locationClient.requestLocationUpdates(request, callback, null);
        }
    }
}
