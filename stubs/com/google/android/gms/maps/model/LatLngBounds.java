package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps: the box from southwest corner a to northeast corner b.
 */
public final class LatLngBounds {

    public final LatLng a;
    public final LatLng b;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.a = southwest;
        this.b = northeast;
    }

    /**
     * These bounds grown to include the point.
     */
    public LatLngBounds a(LatLng point) {
        return new Builder().include(a).include(b).include(point).build();
    }

    /**
     * The centre.
     */
    public LatLng b() {
        return new LatLng((a.a + b.a) / 2, (a.b + b.b) / 2);
    }

    @Override
    public String toString() {
        return "[" + a + " " + b + "]";
    }

    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.a);
            west = Math.min(west, point.b);
            north = Math.max(north, point.a);
            east = Math.max(east, point.b);
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
