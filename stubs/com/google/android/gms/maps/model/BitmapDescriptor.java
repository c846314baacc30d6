/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps): the image
 * of a marker, here the drawable resource it comes from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
