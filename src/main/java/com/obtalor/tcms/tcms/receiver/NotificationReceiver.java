/*
 * Routes three broadcast actions. The app's notification action starts IntroActivity.
 * Airplane-mode and connectivity changes start InterruptActivity with the original action copied
 * onto its intent. Any other action is ignored.
 */
package com.obtalor.tcms.tcms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtalor.tcms.tcms.activity.IntroActivity;
import com.obtalor.tcms.tcms.activity.interrupt.InterruptActivity;

/**
 * A tapped notification opens the app; airplane-mode and connectivity changes open
 * InterruptActivity with the same action.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The literal sits first in the comparison, so a broadcast without an action falls through
        // both branches.
        if ("tcms3.intent.action.NOTI".equals(action)) {
            Intent intro = new Intent(context, IntroActivity.class);
            // NEW_TASK is required because a receiver's context is not an activity; SINGLE_TOP
            // reuses IntroActivity when it is already on top.
            intro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intro);
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action) || "android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            Intent interrupt = new Intent(context, InterruptActivity.class);
            // Copying the action lets InterruptActivity tell which of the two changes fired.
            interrupt.setAction(action);
            interrupt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(interrupt);
        }
    }
}
