package com.google.android.gms.e;

/**
 * Stand-in written for this project (Google Play services is not served here): a listener on a
 * finished task, as f_2 and g_2 implement it.
 */
interface h<TResult> {

    void a(d_2<TResult> task);
}
