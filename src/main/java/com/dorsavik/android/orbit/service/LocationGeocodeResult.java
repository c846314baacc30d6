/*
 * Bridges the geocoder back into the alert flow. Once the address for the captured location is
 * resolved, it passes the alert type and device position kept by LocationAlertCallback, along with
 * the location, tag and address, to service.sendProtectAlert.
 */
package com.dorsavik.android.orbit.service;

import android.location.Location;

import com.dorsavik.android.orbit.model.MapTagBean;
import com.dorsavik.android.orbit.utility.GeocoderHelper;

class LocationGeocodeResult extends GeocoderHelper.OnResult {

    final LocationAlertCallback callback;
    final Location location;
    final MapTagBean bean;

    LocationGeocodeResult(LocationAlertCallback callback, Location location, MapTagBean bean) {
        super();
        this.callback = callback;
        this.location = location;
        this.bean = bean;
    }

    @Override
    public void onSucess(String address) {
        callback.service.sendProtectAlert(callback.alertType, location, bean, callback.position, address);
    }
}
