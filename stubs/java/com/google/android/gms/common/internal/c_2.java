package com.google.android.gms.common.internal;

/**
 * Stand-in written for this project (Google Play services is not served here): the argument and
 * state checks the project's com.google.android.gms.e.j calls.
 */
public final class c_2 {

    private c_2() {
    }

    /** Throws IllegalStateException with the message when the condition is false. */
    public static void a(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    /** Throws NullPointerException with the message when the reference is null; returns it. */
    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
