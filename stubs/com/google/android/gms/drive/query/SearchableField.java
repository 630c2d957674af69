package com.google.android.gms.drive.query;

import java.io.File;
import java.util.function.Function;

/**
 * Stand-in for the Drive Android API: the fields a query can test.
 */
public final class SearchableField {

    /**
     * The title: the file's name.
     */
    public static final SearchableField TITLE = new SearchableField(File::getName);

    /**
     * Whether the file is in the trash: the local Drive has none.
     */
    public static final SearchableField TRASHED = new SearchableField(file -> false);

    private final Function<File, Object> value;

    private SearchableField(Function<File, Object> value) {
        this.value = value;
    }

    Object valueOf(File file) {
        return value.apply(file);
    }
}
