package com.google.android.gms.e;

/**
 * Stand-in written for this project (Google Play services is not served here): the success
 * listener g_2 calls.
 */
public interface b_2<TResult> {

    void a(TResult result);
}
