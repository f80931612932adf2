package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' OnSuccessListener.
 */
public interface OnSuccessListener {

    /** Called with the task's result. */
    void onSuccess(Object result);
}
