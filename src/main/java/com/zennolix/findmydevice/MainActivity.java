/*
 * Shows every device the app holds as a marker on a map that the activity creates itself. Markers
 * are drawn only after the map is ready. From then on, each change in MyApplication's devices
 * redraws them while the activity is between resume and pause.
 */
package com.zennolix.findmydevice;

import android.app.Activity;
import android.os.Bundle;

import com.zennolix.findmydevice.service.MapMarkers;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Shows every known device on a map. While shown it listens to MyApplication, which makes polling
 * FREQUENT and lets MyDriveService write the request file.
 */
public class MainActivity extends Activity
        implements MyApplication.DataChangeListener, OnMapReadyCallback {

    private MapMarkers mapMarkers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapView mapView = new MapView(this);
        setContentView(mapView);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Being a listener is what makes the app poll FREQUENT, so registration is limited to the
        // visible span and undone in onPause.
        MyApplication.getInstance().addListener(this);
    }

    @Override
    protected void onPause() {
        MyApplication.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mapMarkers = new MapMarkers(map);
        // Draws whatever devices arrived before the map was ready, since those changes were
        // skipped.
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        // Null until onMapReady runs; any data change before then is dropped rather than queued.
        if (mapMarkers != null) {
            mapMarkers.showDevices(MyApplication.getInstance().devices, null);
        }
    }
}
