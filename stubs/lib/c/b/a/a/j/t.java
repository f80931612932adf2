package c.b.a.a.j;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' queued failure listener (shrunk name c.b.a.a.j.t): when its task
 * has failed, runs c_2.c(exception) through its executor.
 */
public class t<T> implements x<T> {
    private final Executor executor;
    private final Object lock = new Object();
    private c_2 listener;

    public t(Executor executor, c_2 listener) {
        this.executor = c.b.a.a.c.k.m(executor, "Executor must not be null");
        this.listener = c.b.a.a.c.k.m(listener, "Listener must not be null");
    }

    @Override
    public void a(f<T> task) {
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
                c_2 current;
                synchronized (lock) {
                    current = listener;
                }
                if (current != null) {
                    current.c(exception);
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
