package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' OnFailureListener.
 */
public interface OnFailureListener {

    /** Called with the exception the task failed with. */
    void onFailure(Exception e);
}
