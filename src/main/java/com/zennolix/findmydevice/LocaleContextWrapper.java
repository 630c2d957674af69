/*
 * Builds a context whose resources resolve in a chosen locale. wrapContext copies the base
 * context's configuration, sets the locale on the copy and wraps the configuration context made
 * from it, so every other setting carries over.
 */
package com.zennolix.findmydevice;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Makes resources resolve in the given locale, whatever the system's is.
 */
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrapContext(Context context, Locale locale) {
        // Working on a copy leaves the configuration of the passed context itself unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return new LocaleContextWrapper(context.createConfigurationContext(config));
    }
}
