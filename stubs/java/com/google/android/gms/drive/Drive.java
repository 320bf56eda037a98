package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Stand-in for Google Drive (Google Play services), written for this project: a small working
 * replacement that keeps the files in a local folder instead of a Drive account: "drive" in the
 * app's files directory.
 * Each file is a folder named by its DriveId holding one file named by its title.
 */
public final class Drive {

    public static final Api API = new Api("drive");
    public static final Scope SCOPE_FILE = new Scope("drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("drive.appdata");
    public static final com.google.android.gms.drive.DriveApi DriveApi = new com.google.android.gms.drive.DriveApi();

    /** The status code of a failed call (the plain "error" code). */
    static final int ERROR = 13;

    private Drive() {
    }

    static File folder(GoogleApiClient client) {
        return new File(client.getContext().getFilesDir(), "drive");
    }
}
