package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services: tells whether Play services can be used. The stand-in's
 * Drive is a local directory, so they always can.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always SUCCESS, whatever the device; the real check can report other codes.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
