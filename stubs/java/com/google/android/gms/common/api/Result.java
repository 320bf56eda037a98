package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result, written for this project: what a PendingResult
 * delivers.
 */
public interface Result {

    Status getStatus();
}
