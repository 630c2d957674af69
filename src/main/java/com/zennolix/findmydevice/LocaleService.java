/*
 * Before a subclass can look up any resource, its base context is swapped for one localized to the
 * locale read from AppPreferences, as the system attaches the service.
 */
package com.zennolix.findmydevice;

import android.app.Service;
import android.content.Context;

import com.zennolix.findmydevice.service.AppPreferences;

/**
 * A service whose resources resolve in the language stored in preferences.
 */
public abstract class LocaleService extends Service {

    @Override
    protected void attachBaseContext(Context base) {
        AppPreferences prefs = new AppPreferences(base);
        // Must run inside attachBaseContext; changing the locale later would not affect the
        // resources the service already holds.
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, prefs.getLocale()));
    }
}
