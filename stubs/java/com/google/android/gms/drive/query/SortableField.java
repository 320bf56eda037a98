package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Stand-in for Google Drive's SortableField (Google Play services), written for this project: the
 * metadata field a sort order compares, here only the modification time.
 */
public class SortableField {

    public static final SortableField MODIFIED_DATE = new SortableField();

    private SortableField() {
    }

    Comparable valueOf(Metadata metadata) {
        return metadata.getModifiedDate();
    }
}
