package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in for Google Drive's DriveId (Google Play services), written for this project: names one
 * file of the local Drive folder (see Drive).
 */
public class DriveId {

    final File dir;

    DriveId(File dir) {
        this.dir = dir;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public String toString() {
        return "DriveId:" + dir.getName();
    }
}
