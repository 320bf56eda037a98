package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

/**
 * Stand-in for Google Play services' GoogleApiAvailability, written for this project: the same
 * error dialog as GooglePlayServicesUtil.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
    }
}
