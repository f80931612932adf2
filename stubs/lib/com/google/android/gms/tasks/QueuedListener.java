package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' queued task listener: an entry of the listener queue, handed the
 * task once it is complete.
 */
public interface QueuedListener<T> {

    /** Called with the completed task; the entry decides whether it has something to deliver. */
    void onComplete(Task<T> task);

    /** Drops the wrapped listener so that it is never called. */
    void cancel();
}
