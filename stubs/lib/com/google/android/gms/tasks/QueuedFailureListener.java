package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' queued failure listener: when its task has failed, runs
 * listener.onFailure(exception) through its executor.
 */
public class QueuedFailureListener<T> implements QueuedListener<T> {
    private final Executor executor;
    private final Object lock = new Object();
    private OnFailureListener listener;

    public QueuedFailureListener(Executor executor, OnFailureListener listener) {
        this.executor = Preconditions.checkNotNull(executor, "Executor must not be null");
        this.listener = Preconditions.checkNotNull(listener, "Listener must not be null");
    }

    @Override
    public void onComplete(Task<T> task) {
        final Exception exception = task.isComplete() ? task.getException() : null;
        if (exception == null) {
            return;
        }
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                OnFailureListener current;
                synchronized (lock) {
                    current = listener;
                }
                if (current != null) {
                    current.onFailure(exception);
                }
            }
        });
    }

    @Override
    public void cancel() {
        synchronized (lock) {
            listener = null;
        }
    }
}
