/*
 * Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps): keeps the map's UI
 * settings that the app sets.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
