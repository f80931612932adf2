/*
 * Moves the intro flow straight to step 9; it carries no token itself, so the token is stored
 * before this is posted.
 */
package app.ui;

import com.obtalor.tcms.tcms.activity.IntroActivity;

/**
 * Posted once a push token is stored: goes on with the version check, step 9.
 */
public class TokenSuccessRunnable implements Runnable {
    public final IntroActivity activity;

    public TokenSuccessRunnable(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runStep(9);
    }
}
