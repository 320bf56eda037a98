package com.google.android.gms.e;

import java.util.concurrent.Executor;

/**
 * Stand-in written for this project (Google Play services is not served here): the task type the
 * project's own j, f_2 and g_2 use, with only the members they call.
 */
public abstract class d_2<TResult> {

    /** True once the task finished without an exception. */
    public abstract boolean a();

    /** The result; throws c_2 when the task failed. */
    public abstract TResult b();

    /** The exception the task failed with, or null. */
    public abstract Exception c();

    /** Adds a listener called on the executor when the task fails. */
    public abstract d_2<TResult> a(Executor executor, a_2 listener);

    /** Adds a listener called on the executor when the task succeeds. */
    public abstract d_2<TResult> a(Executor executor, b_2<? super TResult> listener);
}
