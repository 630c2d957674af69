/*
 * Wraps its options directly, with no setters, unlike Google Maps markers.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps: a marker on the map.
 */
public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    @Override
    public String toString() {
        return options.title + " (" + options.snippet + ") at " + options.position + " hue " + options.icon.hue;
    }
}
