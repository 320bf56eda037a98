package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for Google Drive's DriveApi (Google Play services), written for this project: queries,
 * new contents and the root folder of the local Drive folder (see Drive). Each call does its work
 * at once; the callback gets the result later on the main thread.
 */
public class DriveApi {

    public static final class MetadataBufferResult implements Result {

        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    public static final class DriveContentsResult implements Result {

        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    DriveApi() {
    }

    /** The metadata of the stored files the query selects, in its sort order. */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        List<Metadata> all = new ArrayList<Metadata>();
        File[] dirs = Drive.folder(client).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File[] files = dir.listFiles();
                if (files != null && files.length == 1) {
                    all.add(new Metadata(new DriveId(dir), files[0].getName(), new Date(files[0].lastModified())));
                }
            }
        }
        return new PendingResult<MetadataBufferResult>(
                new MetadataBufferResult(Status.RESULT_SUCCESS, new MetadataBuffer(query.select(all))));
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<DriveContentsResult>(new DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents()));
    }

    /** The local folder is always current, so there is nothing to sync. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(Drive.folder(client));
    }
}
