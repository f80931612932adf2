package c.b.a.a.c.m;

import android.app.PendingIntent;

/**
 * Stand-in for Play services' status class: a status code (f) and, when the user can fix the
 * problem, the PendingIntent that opens the fix (h).
 */
public class Status {
    /** Status code; 6 means the user must change a setting. */
    public final int f;
    /** Opens the screen that resolves the status, or null. */
    public final PendingIntent h;

    public Status(int code, PendingIntent resolution) {
        this.f = code;
        this.h = resolution;
    }
}
