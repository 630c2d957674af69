package com.google.android.gms.drive.query;

import java.io.File;

/**
 * Stand-in for the Drive Android API: one condition of a query, on a file of the local Drive.
 */
public interface Filter {

    boolean matches(File file);
}
