package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Stand-in for Google Drive's SearchableField (Google Play services), written for this project:
 * the metadata field a filter compares, here only the title.
 */
public class SearchableField {

    public static final SearchableField TITLE = new SearchableField();

    private SearchableField() {
    }

    Object valueOf(Metadata metadata) {
        return metadata.getTitle();
    }
}
