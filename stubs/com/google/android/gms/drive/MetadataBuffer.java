package com.google.android.gms.drive;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Drive Android API: the matches of a query.
 */
public class MetadataBuffer implements Iterable<Metadata> {

    private List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    /**
     * Frees the matches; the buffer is empty afterwards.
     */
    public void release() {
        items = Collections.emptyList();
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }
}
