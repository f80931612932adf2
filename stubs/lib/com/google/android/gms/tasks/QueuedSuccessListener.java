package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' queued success listener: when its task has completed with a
 * result, runs listener.onSuccess(result) through its executor.
 */
public class QueuedSuccessListener<T> implements QueuedListener<T> {
    private final Executor executor;
    private final Object lock = new Object();
    private OnSuccessListener listener;

    public QueuedSuccessListener(Executor executor, OnSuccessListener listener) {
        this.executor = Preconditions.checkNotNull(executor, "Executor must not be null");
        this.listener = Preconditions.checkNotNull(listener, "Listener must not be null");
    }

    @Override
    public void onComplete(final Task<T> task) {
        if (!task.isComplete() || task.getException() != null) {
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
                OnSuccessListener current;
                synchronized (lock) {
                    current = listener;
                }
                if (current != null) {
                    current.onSuccess(task.getResult());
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
