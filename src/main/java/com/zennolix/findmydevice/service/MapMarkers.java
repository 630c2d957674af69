/*
 * Draws devices as red markers on a GoogleMap and moves the camera to them. Both public methods
 * clear the map first, so only the latest call's markers remain, and both skip a device whose
 * latitude or longitude is NaN. The multi-device path grows a bounds box over the drawn positions,
 * pads it to span at least 354 m each way from its center and fits the camera to it; the
 * single-device path centers on the position at zoom 15. A null map makes both calls do nothing.
 */
package com.zennolix.findmydevice.service;

import com.zennolix.findmydevice.model.DeviceInfo;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapMarkers {

    private GoogleMap map;

    public MapMarkers(GoogleMap map) {
        this.map = map;
    }

    public void showDevices(List<DeviceInfo> devices, GoogleMap.OnInfoWindowClickListener listener) {
        drawDevices(devices, listener);
    }

    public void showDevice(DeviceInfo device, GoogleMap.OnInfoWindowClickListener listener) {
        drawDevice(device, listener);
    }

    /**
     * A null listener leaves whatever listener the map already had in place. With no drawable
     * device the bounds stay null and the camera is not moved; an empty list just clears the map.
     */
    private void drawDevices(List<DeviceInfo> devices, GoogleMap.OnInfoWindowClickListener listener) {
        if (map != null) {
            map.clear();
            if (listener != null) {
                map.setOnInfoWindowClickListener(listener);
            }

            LatLngBounds bounds = null;
            for (DeviceInfo device : devices) {
                double latitude = device.getLatitude();
                double longitude = device.getLongitude();
                if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                    LatLng position = new LatLng(latitude, longitude);
                    bounds = extendBounds(bounds, position);
                    addMarker(map, position, device);
                }
            }

            if (bounds != null) {
                moveCameraToBounds(map, bounds);
            }
        }
    }

    private void drawDevice(DeviceInfo device, GoogleMap.OnInfoWindowClickListener listener) {
        if (map != null) {
            map.clear();
            if (listener != null) {
                map.setOnInfoWindowClickListener(listener);
            }

            double latitude = device.getLatitude();
            double longitude = device.getLongitude();
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                LatLng position = new LatLng(latitude, longitude);
                addMarker(map, position, device);
                moveCamera(map, position);
            }
        }
    }

    private Marker addMarker(GoogleMap map, LatLng position, DeviceInfo device) {
        MarkerOptions options = createMarkerOptions(position, device.getTitle(), device.getModel());
        return map.addMarker(options);
    }

    private MarkerOptions createMarkerOptions(LatLng position, String title, String snippet) {
        return new MarkerOptions()
                .position(position)
                .title(title)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
    }

    /**
     * The first position gives a bounds of a single point; later ones widen it with including.
     */
    private LatLngBounds extendBounds(LatLngBounds current, LatLng position) {
        LatLngBounds result;
        if (current == null) {
            result = new LatLngBounds.Builder()
                    .include(position)
                    .build();
        } else {
            result = current.including(position);
        }
        return result;
    }

    /**
     * The 70-pixel padding is kept from the map edges; newLatLngBounds with padding throws
     * IllegalStateException if used before the map has been laid out.
     */
    private void moveCameraToBounds(GoogleMap map, LatLngBounds bounds) {
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(padBounds(bounds), 70);
        map.moveCamera(update);
    }

    private void moveCamera(GoogleMap map, LatLng position) {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, 15);
        map.moveCamera(update);
    }

    // 中心から南北・東西にそれぞれ354メートル離れた点を含めてズーム範囲を広げる
    private LatLngBounds padBounds(LatLngBounds bounds) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Without this, a single device or a tight cluster would give a near-zero box and the
        // camera would zoom in as far as it can; the padding makes the box at least about 708 m
        // across.
        LatLng center = bounds.getCenter();
        builder.include(bounds.northeast);
        builder.include(bounds.southwest);
        LatLng northeast = offsetLatLng(center, 354, 354);
        LatLng southwest = offsetLatLng(center, -354, -354);
        builder.include(southwest);
        builder.include(northeast);

        return builder.build();
    }

    private static LatLng offsetLatLng(LatLng orig, double northMeters, double eastMeters) {
        double deltaLongitude = metersToLngDegrees(eastMeters, orig.latitude);
        double deltaLatitude = metersToLatDegrees(northMeters);
        return new LatLng(
                orig.latitude + deltaLatitude, orig.longitude + deltaLongitude);
    }

    /**
     * At 354 m and latitude 60°, 354 / (6366198 × 0.5) ≈ 1.11e-4 rad, about 0.00637°; the result
     * grows as latitude nears ±90° since the cosine tends to zero.
     */
    private static double metersToLngDegrees(double meters, double atLatitude) {
        double r = 6366198;
        return Math.toDegrees(meters / (r * Math.cos(Math.toRadians(atLatitude))));
    }

    /**
     * 354 m gives 354 / 6366198 ≈ 5.56e-5 rad, about 0.00319°, independent of latitude.
     */
    private static double metersToLatDegrees(double meters) {
        double r = 6366198;
        return Math.toDegrees(meters / r);
    }
}
