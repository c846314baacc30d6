/*
 * Requests device location from the Google fused location provider, but only after checking that
 * the device's location settings can serve the request and that a location permission is held. A
 * single lazily created instance owns a static FusedLocationProviderClient. Every request path and
 * the two companion listener classes share that client. Each addLocationUpdates overload builds a
 * LocationRequest and runs a settings check. On success it either asks for permission through
 * PermissionsManager or starts updates at once. A resolvable settings failure opens the system
 * dialog under the caller's request code. getInstance must run before anything touches
 * locationClient, because it is the only place that field is assigned.
 */
package com.dorsavik.android.orbit.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationHelper {

    /**
     * Created once by getInstance and then reused for the life of the process.
     */
    private static LocationHelper instance;
    /**
     * The two LocationResultListener overloads use this as an in-progress marker. It is non-null from
     * the moment a request is built until its first result arrives, and during that time further
     * calls to those overloads return at once.
     */
    private LocationRequest locationRequest;
    /**
     * The LocationCallback most recently registered by the LocationResultListener overloads. It is
     * removed before another one is registered, so repeated calls keep a single subscription.
     */
    private LocationCallback internalCallback;

    private void requestInternalUpdates(final LocationResultListener listener) {
        if (internalCallback != null) {
            locationClient.removeLocationUpdates(internalCallback);
        }
        internalCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                listener.onLocationResult(locationResult);
                // Clearing the marker lets the next LocationResultListener call through. In continuous
                // mode updates keep arriving, and each one clears it again.
                locationRequest = null;
            }
        };
        locationClient.requestLocationUpdates(locationRequest, internalCallback, null);
    }

    /**
     * Assigned only inside getInstance, using the context passed on that first call; later
     * contexts are ignored. It is package-visible so PermissionCheckSuccessListener and
     * PermissionResultListener can start updates on it.
     */
    static FusedLocationProviderClient locationClient;
    /**
     * Fine and coarse location, checked together by PermissionsManager;
     * PermissionCheckSuccessListener reads this array through the helper instance.
     */
    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private LocationHelper() {
    }

    /**
     * Result hook for the overloads that manage their own LocationCallback; the helper wraps it
     * and forwards each LocationResult.
     */
    public interface LocationResultListener{
        void onLocationResult(LocationResult locationResult);
    }
    /**
     * Double-checked lock. The outer test skips synchronization once the instance exists, and the
     * inner test stops two threads that both saw null from each building a client.
     */
    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                    locationClient = new FusedLocationProviderClient(context);
                }
            }
        }
        return instance;
    }
    /**
     * Uses a fresh local request with no in-progress guard, so overlapping calls each start their
     * own updates. The caller keeps the LocationCallback and must hand it to removeLocationUpdates
     * to stop continuous updates.
     */
    public void addLocationUpdates(final Activity activity, LocationCallback callback,
                                   final int requestCode, boolean once) {
        LocationRequest locationRequest = new LocationRequest();
        // With once set, it asks for a single high-accuracy fix: interval 300 ms, no faster than
        // 200 ms, one update. Otherwise it asks for balanced-power updates every 60 s, no faster
        // than every 40 s, with results allowed to be batched and delivered up to 90 s late.
        if (once) {
            locationRequest.setInterval(300);
            locationRequest.setFastestInterval(200);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setNumUpdates(1);
        } else {
            locationRequest.setInterval(60000);
            locationRequest.setFastestInterval(40000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setMaxWaitTime(90000);
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // The settings client checks whether the current device settings can serve the request
        // before any update is asked for.
        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> settingsResponseTask = settingsClient.checkLocationSettings(builder.build());
        // Listeners registered with an Activity are removed when that activity stops, so a check
        // that completes after that point delivers nothing.
        settingsResponseTask.addOnSuccessListener(activity, new PermissionCheckSuccessListener(this, activity, locationRequest, callback));
        settingsResponseTask.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A resolvable failure shows the system settings dialog, and its outcome arrives
                // in the activity's onActivityResult under requestCode. The caller must call again
                // after the user agrees. Other exceptions end the flow without any callback.
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(activity, requestCode);
                    } catch (IntentSender.SendIntentException sendEx) {

                    }
                }
            }
        });
    }

    /**
     * Null is ignored. Only callbacks from the LocationCallback overload can be stopped here,
     * because the LocationResultListener overloads build their LocationCallback internally and never
     * expose it.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        if (callback != null) {
            locationClient.removeLocationUpdates(callback);
        }
    }

    /**
     * Single-flight variant: the shared locationRequest field is set here and cleared only in a
     * result callback. If no location ever arrives, for example after a settings failure or a
     * refused permission, every later LocationResultListener call returns without doing anything.
     */
    public void addLocationUpdates(final Activity activity, final LocationResultListener listener,
                                   final int requestCode, boolean once) {
        if (locationRequest != null)
            return;
        locationRequest = new LocationRequest();
        if (once) {
            locationRequest.setInterval(300);
            locationRequest.setFastestInterval(200);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setNumUpdates(1);
        } else {
            locationRequest.setInterval(60000);
            locationRequest.setFastestInterval(40000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setMaxWaitTime(90000);
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> settingsResponseTask = settingsClient.checkLocationSettings(builder.build());
        settingsResponseTask.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // When permission is missing, updates start only from onGranted, after the user
                // answers PermissionsManager's request.
                if (!PermissionsManager.hasSelfPermissions(activity,permissions)) {
                    PermissionsManager.requestPermissions(activity,permissions,new ActivityPermissionsListener() {
                        @Override
                        public void onGranted(Activity context) {
                            // Proceeds if either fine or coarse location is granted; returns only
                            // when both are refused.
                            if (ContextCompat.checkSelfPermission(activity,
                                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    && ContextCompat.checkSelfPermission(activity,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            requestInternalUpdates(listener);
                        }

                        @Override
                        public void onDenied(Activity activity) {
                            // A refusal finishes the activity that PermissionsManager passes back.
                            activity.finish();
                        }
                    });
                } else {
                    requestInternalUpdates(listener);
                }
            }
        });
        settingsResponseTask.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(activity, requestCode);
                    } catch (IntentSender.SendIntentException sendEx) {

                    }
                }
            }
        });
    }

    /**
     * Variant for callers without an Activity. It makes no permission request, attaches no failure
     * listener and ties the success listener to no lifecycle. A failed settings check or a missing
     * permission therefore ends quietly with locationRequest still set.
     */
    public void addLocationUpdates(final Context context, final LocationResultListener listener,
                                   final int requestCode, boolean once) {
        if (locationRequest != null)
            return;
        locationRequest = new LocationRequest();
        if (once) {
            locationRequest.setInterval(300);
            locationRequest.setFastestInterval(200);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setNumUpdates(1);
        } else {
            locationRequest.setInterval(60000);
            locationRequest.setFastestInterval(40000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setMaxWaitTime(90000);
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> settingsResponseTask = settingsClient.checkLocationSettings(builder.build());
        settingsResponseTask.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                requestInternalUpdates(listener);
            }
        });
    }

}
