package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps: a point, latitude a and longitude b, in degrees.
 */
public final class LatLng {

    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
    }

    @Override
    public String toString() {
        return "(" + a + "," + b + ")";
    }
}
