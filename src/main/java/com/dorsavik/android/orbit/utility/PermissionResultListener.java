/*
 * Finishes the permission step for PermissionCheckSuccessListener. After a grant it confirms that
 * fine or coarse location is actually held, then starts updates with the outer listener's request
 * and callback. After a refusal it finishes the activity it is given.
 */
package com.dorsavik.android.orbit.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

class PermissionResultListener implements ActivityPermissionsListener {
    final PermissionCheckSuccessListener outer;

    PermissionResultListener(PermissionCheckSuccessListener outer) {
        this.outer = outer;
    }

    @Override
    public void onGranted(Activity context) {
        if (ContextCompat.checkSelfPermission(outer.activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(outer.activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationHelper.locationClient.requestLocationUpdates(outer.request, outer.callback, null);
    }

    @Override
    public void onDenied(Activity activity) {
        activity.finish();
    }
}
