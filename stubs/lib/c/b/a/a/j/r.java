package c.b.a.a.j;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' queued success listener (shrunk name c.b.a.a.j.r): when its task
 * has completed with a result, runs d.d(result) through its executor.
 */
public class r<T> implements x<T> {
    private final Executor executor;
    private final Object lock = new Object();
    private d listener;

    public r(Executor executor, d listener) {
        this.executor = c.b.a.a.c.k.m(executor, "Executor must not be null");
        this.listener = c.b.a.a.c.k.m(listener, "Listener must not be null");
    }

    @Override
    public void a(final f<T> task) {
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
                d current;
                synchronized (lock) {
                    current = listener;
                }
                if (current != null) {
                    current.d(task.getResult());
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
