/*
 * createFile() writes the contents to disk before returning, into a new folder with a random UUID
 * name, which becomes the file's DriveId, so files with equal titles do not clash.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Drive's DriveFolder (Google Play services), written for this project: the
 * local Drive folder (see Drive), where createFile() stores new files.
 */
public class DriveFolder {

    public static final class DriveFileResult implements Result {

        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }

    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    /** Stores the written contents as a new file named by the change set's title. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
            DriveContents contents) {
        File dir = new File(folder, UUID.randomUUID().toString());
        try {
            if (!dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            FileOutputStream out = new FileOutputStream(new File(dir, changeSet.getTitle()));
            try {
                out.write(contents.written.toByteArray());
            } finally {
                out.close();
            }
            return new PendingResult<DriveFileResult>(
                    new DriveFileResult(Status.RESULT_SUCCESS, new DriveFile(new DriveId(dir))));
        } catch (IOException e) {
            return new PendingResult<DriveFileResult>(new DriveFileResult(new Status(Drive.ERROR, e.toString()), null));
        }
    }
}
