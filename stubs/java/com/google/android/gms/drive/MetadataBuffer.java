package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Drive's MetadataBuffer (Google Play services), written for this project: the
 * metadata of the files a query found, in the query's order.
 */
public class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    /** Nothing is held beside the list, so there is nothing to free. */
    public void release() {
    }
}
