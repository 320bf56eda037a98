package com.google.android.gms.e;

/**
 * Stand-in written for this project (Google Play services is not served here): the unchecked
 * exception j throws when the result of a failed task is read; its cause is the task's exception.
 */
public final class c_2 extends RuntimeException {

    public c_2(Throwable cause) {
        super(cause);
    }
}
