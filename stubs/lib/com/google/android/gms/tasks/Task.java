package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' Task: the result of an asynchronous call, which completes once,
 * either with a result or with an exception.
 */
public abstract class Task<T> {

    /** Whether the task has completed, with a result or with an exception. */
    public abstract boolean isComplete();

    /** The result; throws IllegalStateException if the task is not complete or failed. */
    public abstract T getResult();

    /** The exception the task failed with, or null if it is incomplete or succeeded. */
    public abstract Exception getException();

    /** Adds a success listener, run through executor once the task has a result. */
    public abstract Task<T> addOnSuccessListener(Executor executor, OnSuccessListener listener);

    /** Adds a failure listener, run through executor once the task has failed. */
    public abstract Task<T> addOnFailureListener(Executor executor, OnFailureListener listener);
}
