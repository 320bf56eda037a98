package com.google.android.gms.e;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stand-in written for this project (Google Play services is not served here): the queue of h
 * listeners that j fills and flushes. Each listener is called once, on the first flush after it
 * was added, and then leaves the queue.
 */
final class i<TResult> {

    private final Queue<h<TResult>> listeners = new ArrayDeque<h<TResult>>();

    public void a(h<TResult> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void a(d_2<TResult> task) {
        while (true) {
            h<TResult> listener;
            synchronized (listeners) {
                listener = listeners.poll();
            }
            if (listener == null) {
                return;
            }
            listener.a(task);
        }
    }
}
