package com.google.android.gms.drive;

import java.util.Date;

/**
 * Stand-in for Google Drive's Metadata (Google Play services), written for this project: the
 * title, modification time and id of a file in the local Drive folder (see Drive).
 */
public class Metadata {

    private final DriveId driveId;
    private final String title;
    private final Date modifiedDate;

    Metadata(DriveId driveId, String title, Date modifiedDate) {
        this.driveId = driveId;
        this.title = title;
        this.modifiedDate = modifiedDate;
    }

    public String getTitle() {
        return title;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
