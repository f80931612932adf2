/*
 * Loops on its own thread, sending empty message 0 to the activity's debug handler every second
 * until beaconDebugOn turns false or the thread is interrupted.
 */
package app.client.core.common.ui;

import com.obtalor.tcms.tcms.activity.MainActivity;

/**
 * Debug overlay refresher: while beacon debug is on, asks the activity's debug handler to redraw
 * the beacon state about once a second.
 */
public class DebugStatusTask implements Runnable {
    public final MainActivity activity;

    public DebugStatusTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The flag is read again on each pass, so switching it off ends the loop within about one
        // sleep.
        while (activity.beaconDebugOn) {
            activity.debugHandler.sendEmptyMessage(0);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
