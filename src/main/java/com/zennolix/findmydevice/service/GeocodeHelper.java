package com.zennolix.findmydevice.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodeHelper {

    /**
     * Returns the first match's lines joined with ", ". With no match, no backend (null), no
     * address lines or an IOException it returns "%f,%f" in the given locale, for example
     * "35.000000,139.000000", or "35,000000,139,000000" where the locale uses a decimal comma.
     */
    public static String reverseGeocode(Context context, Location location, Locale locale) {
        Geocoder geocoder = new Geocoder(context, locale);
        String address = null;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        try {
            List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
            if (list != null && !list.isEmpty()) {
                address = formatAddress(list.get(0));
            }
        } catch (IOException ignored) {
        }
        if (address == null || address.isEmpty()) {
            address = String.format(locale, "%f,%f", latitude, longitude);
        }
        return address;
    }

    private static String formatAddress(Address addr) {
        StringBuilder sb = new StringBuilder();
        // The loop bound is inclusive. An index of -1 yields "", which reverseGeocode replaces
        // with the coordinates.
        int count = addr.getMaxAddressLineIndex();
        for (int i = 0; i <= count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addr.getAddressLine(i));
        }
        return sb.toString();
    }
}
