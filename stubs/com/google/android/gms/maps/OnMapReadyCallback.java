/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps): receives the
 * GoogleMap that SupportMapFragment.getMapAsync hands out.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
