/*
 * Creates ConfirmDialog 8 on the intro activity when run, passing the activity as both context and
 * last argument; it is posted because it builds a dialog.
 */
package app.ui;

import app.dialog.ConfirmDialog;

import com.obtalor.tcms.tcms.activity.IntroActivity;

/**
 * Posted when no push token came back: dialog 8 offers retry and exit.
 */
public class TokenFailRunnable implements Runnable {
    public final IntroActivity activity;

    public TokenFailRunnable(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new ConfirmDialog(activity, 8, 4, activity);
    }
}
