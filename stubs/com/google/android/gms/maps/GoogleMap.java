package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps: a map that draws nothing. It keeps the markers and the camera it is
 * given, and logs each change.
 */
public class GoogleMap {

    private static final String TAG = "GoogleMap";

    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;

    public void clear() {
        Log.d(TAG, "clear");
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        Log.d(TAG, "addMarker " + marker);
        markers.add(marker);
        return marker;
    }

    /**
     * A map that draws nothing shows no info windows to click.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void moveCamera(CameraUpdate update) {
        Log.d(TAG, "moveCamera " + update);
        // Any update is just stored; the real map throws on a bounds update before its view is
        // laid out.
        camera = update;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public CameraUpdate getCamera() {
        return camera;
    }

    public interface OnInfoWindowClickListener {
    }
}
