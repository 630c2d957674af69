package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps: a marker's image, here only the hue of the default marker.
 */
public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
