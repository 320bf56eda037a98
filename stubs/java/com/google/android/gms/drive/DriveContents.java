package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Google Drive's DriveContents (Google Play services), written for this project: new
 * contents are written to memory until DriveFolder.createFile() stores them; opened contents hold
 * the bytes read from the file in the local Drive folder (see Drive).
 */
public class DriveContents {

    private final byte[] stored;
    final ByteArrayOutputStream written;

    /** New, empty contents to write. */
    DriveContents() {
        this.stored = null;
        this.written = new ByteArrayOutputStream();
    }

    /** The contents of a stored file, to read. */
    DriveContents(byte[] stored) {
        this.stored = stored;
        this.written = null;
    }

    public OutputStream getOutputStream() {
        return written;
    }

    public InputStream getInputStream() {
        return stored == null ? null : new ByteArrayInputStream(stored);
    }

    /** Closes the contents unchanged: the stored file stays as it was. */
    public void discard(com.google.android.gms.common.api.GoogleApiClient client) {
    }
}
