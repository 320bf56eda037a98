package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Stand-in for Google Drive's query Filter (Google Play services), written for this project: a
 * condition on a file's metadata, checked by the local Drive stand-in.
 */
public interface Filter {

    boolean matches(Metadata metadata);
}
