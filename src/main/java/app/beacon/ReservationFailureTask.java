/*
 * Runnable that delivers a reservation request failure to the caller's callback on BeaconManager's
 * handler.
 */
package app.beacon;

public class ReservationFailureTask implements Runnable {
    public final ReservationListener listener;
    public final int code;
    public final String message;

    public ReservationFailureTask(ReservationListener listener, int code, String message) {
        this.listener = listener;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        // A null callback makes the task a no-op.
        if (listener.callback != null)
            listener.callback.onFailure(code, message);
    }
}
