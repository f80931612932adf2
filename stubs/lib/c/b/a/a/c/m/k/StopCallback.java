package c.b.a.a.c.m.k;

/**
 * Stand-in for Play services' lifecycle callback base: a callback registered with a lifecycle
 * fragment (h) that is told when the host activity stops.
 */
public interface StopCallback {

    /** Called when the host activity stops. */
    void onStop();
}
