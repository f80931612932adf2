package com.google.android.gms.tasks;

import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.api.internal.StopCallback;
import com.google.android.gms.common.internal.Preconditions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' task implementation: completes once, through setResult or
 * setException, and delivers its queued listeners (listenerQueue) once complete. Listeners added
 * to a completed task are delivered at once through their executor.
 */
public class TaskImpl<T> extends Task<T> {
    /** The listener queue. */
    public final TaskListenerQueue<T> listenerQueue = new TaskListenerQueue<>();

    private final Object lock = new Object();
    private boolean complete;
    private T result;
    private Exception exception;

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public T getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            // Throws IllegalStateException for a failed task, whereas Play services throws
            // RuntimeExecutionException that wraps the failure.
            if (exception != null) {
                throw new IllegalStateException("Task failed", exception);
            }
            return result;
        }
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener listener) {
        listenerQueue.add(new QueuedSuccessListener<T>(executor, listener));
        flushIfComplete();
        return this;
    }

    @Override
    public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        listenerQueue.add(new QueuedFailureListener<T>(executor, listener));
        flushIfComplete();
        return this;
    }

    /** Completes the task with a result; throws IllegalStateException if already complete. */
    public void setResult(T value) {
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
        }
        flushIfComplete();
    }

    /** Completes the task with an exception; throws IllegalStateException if already complete. */
    public void setException(Exception e) {
        Preconditions.checkNotNull(e, "Exception must not be null");
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            exception = e;
        }
        flushIfComplete();
    }

    /** Delivers the queued listeners if the task is complete. */
    public void flushIfComplete() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listenerQueue.flush(this);
    }

    /**
     * On-stop callback registered with a lifecycle fragment under "TaskOnStopCallback": holds
     * weak references to queued listeners and cancels them when the fragment stops.
     */
    public static class TaskOnStopCallback implements StopCallback {
        public final List<WeakReference<?>> listeners = new ArrayList<>();

        public TaskOnStopCallback(LifecycleFragment fragment) {
            fragment.addCallback("TaskOnStopCallback", this);
        }

        @Override
        public void onStop() {
            synchronized (listeners) {
                for (WeakReference<?> reference : listeners) {
                    Object listener = reference.get();
                    if (listener instanceof QueuedListener) {
                        ((QueuedListener<?>) listener).cancel();
                    }
                }
                listeners.clear();
            }
        }
    }
}
