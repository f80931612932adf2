package c.b.a.a.j;

import c.b.a.a.c.m.k.StopCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' task implementation (shrunk name c.b.a.a.j.y): completes once,
 * through setResult or setException, and delivers its queued listeners (field b) once complete.
 * Listeners added to a completed task are delivered at once through their executor.
 */
public class y<T> extends f<T> {
    /** The listener queue. */
    public final w<T> b = new w<>();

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
    public f<T> c(Executor executor, d listener) {
        b.b(new r<T>(executor, listener));
        p();
        return this;
    }

    @Override
    public f<T> b(Executor executor, c_2 listener) {
        b.b(new t<T>(executor, listener));
        p();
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
        p();
    }

    /** Completes the task with an exception; throws IllegalStateException if already complete. */
    public void setException(Exception e) {
        c.b.a.a.c.k.m(e, "Exception must not be null");
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            exception = e;
        }
        p();
    }

    /** Delivers the queued listeners if the task is complete. */
    public void p() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        b.a(this);
    }

    /**
     * On-stop callback registered with a lifecycle fragment under "TaskOnStopCallback": holds
     * weak references to queued listeners and cancels them when the fragment stops.
     */
    public static class a_2 implements StopCallback {
        public final List<WeakReference<?>> b = new ArrayList<>();

        public a_2(c.b.a.a.c.m.k.h fragment) {
            fragment.a("TaskOnStopCallback", this);
        }

        @Override
        public void onStop() {
            synchronized (b) {
                for (WeakReference<?> reference : b) {
                    Object listener = reference.get();
                    if (listener instanceof x) {
                        ((x<?>) listener).cancel();
                    }
                }
                b.clear();
            }
        }
    }
}
