package c.b.a.a.j;

import java.util.ArrayDeque;

/**
 * Stand-in for Play services' task listener queue (shrunk name c.b.a.a.j.w): holds listeners
 * until their task is complete, then hands each one the task exactly once.
 */
public class w<T> {
    private final Object lock = new Object();
    private final ArrayDeque<x<T>> queue = new ArrayDeque<>();

    /** Queues a listener. */
    public void b(x<T> listener) {
        c.b.a.a.c.k.m(listener, "Listener must not be null");
        synchronized (lock) {
            queue.add(listener);
        }
    }

    /** Hands the completed task to every queued listener and empties the queue. */
    public void a(f<T> task) {
        while (true) {
            x<T> next;
            synchronized (lock) {
                next = queue.poll();
            }
            if (next == null) {
                return;
            }
            next.a(task);
        }
    }
}
