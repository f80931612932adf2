package c.b.a.a.j;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' task base class (shrunk name c.b.a.a.j.f): the result of an
 * asynchronous call, which completes once, either with a result or with an exception.
 */
public abstract class f<T> {

    /** Whether the task has completed, with a result or with an exception. */
    public abstract boolean isComplete();

    /** The result; throws IllegalStateException if the task is not complete or failed. */
    public abstract T getResult();

    /** The exception the task failed with, or null if it is incomplete or succeeded. */
    public abstract Exception getException();

    /** Adds a success listener, run through executor once the task has a result. */
    public abstract f<T> c(Executor executor, d listener);

    /** Adds a failure listener, run through executor once the task has failed. */
    public abstract f<T> b(Executor executor, c_2 listener);
}
