package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;

/**
 * Stand-in for Play services' task listener queue: holds listeners until their task is complete,
 * then hands each one the task exactly once.
 */
public class TaskListenerQueue<T> {
    private final Object lock = new Object();
    private final ArrayDeque<QueuedListener<T>> queue = new ArrayDeque<>();

    /** Queues a listener. */
    public void add(QueuedListener<T> listener) {
        Preconditions.checkNotNull(listener, "Listener must not be null");
        synchronized (lock) {
            queue.add(listener);
        }
    }

    /** Hands the completed task to every queued listener and empties the queue. */
    public void flush(Task<T> task) {
        while (true) {
            QueuedListener<T> next;
            synchronized (lock) {
                next = queue.poll();
            }
            if (next == null) {
                return;
            }
            next.onComplete(task);
        }
    }
}
