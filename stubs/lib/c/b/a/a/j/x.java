package c.b.a.a.j;

/**
 * Stand-in for Play services' queued task listener (shrunk name c.b.a.a.j.x): an entry of the
 * listener queue w, handed the task once it is complete.
 */
public interface x<T> {

    /** Called with the completed task; the entry decides whether it has something to deliver. */
    void a(f<T> task);

    /** Drops the wrapped listener so that it is never called. */
    void cancel();
}
