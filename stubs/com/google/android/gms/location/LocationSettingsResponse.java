/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResponse (play-services-location):
 * the success of a SettingsClient check.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
