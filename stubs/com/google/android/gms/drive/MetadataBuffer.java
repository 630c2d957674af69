package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Drive Android API: the matches of a query.
 */
public class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int a() {
        return items.size();
    }

    public Metadata b(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }
}
