/*
 * Both calls do their file work before returning their PendingResult: delete() removes the
 * DriveId's folder with its file, and open() reads the one file into memory, calling the listener
 * as it reads rather than during a later download.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Google Drive's DriveFile (Google Play services), written for this project: a file
 * of the local Drive folder (see Drive), which can be read or deleted.
 */
public class DriveFile {

    public interface DownloadProgressListener {

        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        File[] files = driveId.dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        return new PendingResult<Status>(driveId.dir.delete() || !driveId.dir.exists()
                ? Status.RESULT_SUCCESS : new Status(Drive.ERROR, "cannot delete " + driveId));
    }

    /** Reads the file's contents; they are always opened for reading here, whatever the mode. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener) {
        File[] files = driveId.dir.listFiles();
        if (files == null || files.length != 1) {
            return new PendingResult<DriveApi.DriveContentsResult>(
                    new DriveApi.DriveContentsResult(new Status(Drive.ERROR, "no file " + driveId), null));
        }
        try {
            byte[] bytes = new byte[(int) files[0].length()];
            InputStream in = new FileInputStream(files[0]);
            try {
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        throw new IOException("file shrank while reading " + driveId);
                    }
                    read += n;
                    if (listener != null) {
                        listener.onProgress(read, bytes.length);
                    }
                }
            } finally {
                in.close();
            }
            return new PendingResult<DriveApi.DriveContentsResult>(
                    new DriveApi.DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents(bytes)));
        } catch (IOException e) {
            return new PendingResult<DriveApi.DriveContentsResult>(
                    new DriveApi.DriveContentsResult(new Status(Drive.ERROR, e.toString()), null));
        }
    }
}
