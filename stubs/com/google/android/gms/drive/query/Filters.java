package com.google.android.gms.drive.query;

/**
 * Stand-in for the Drive Android API: makes query conditions.
 */
public class Filters {

    /**
     * The field equals the value.
     */
    public static Filter eq(SearchableField field, Object value) {
        return file -> value.equals(field.valueOf(file));
    }

    /**
     * The field contains the text.
     */
    public static Filter contains(SearchableField field, String text) {
        return file -> String.valueOf(field.valueOf(file)).contains(text);
    }
}
