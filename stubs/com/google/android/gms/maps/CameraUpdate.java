package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps: where to move the camera, either a target and zoom or bounds to fit
 * with a padding.
 */
public final class CameraUpdate {

    /**
     * Public here so they can be read back; the real CameraUpdate hides its parts.
     */
    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    @Override
    public String toString() {
        return bounds != null ? "bounds " + bounds + " padding " + padding : "target " + target + " zoom " + zoom;
    }
}
