/*
 * Stand-in for com.google.android.gms.maps.model.Circle (play-services-maps): a circle on the map,
 * keeping the values of its CircleOptions and later changes.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }
}
