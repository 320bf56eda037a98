package com.google.android.gms.e;

/**
 * Stand-in written for this project (Google Play services is not served here): the failure
 * listener f_2 calls.
 */
public interface a_2 {

    void a(Exception e);
}
