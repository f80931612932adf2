/*
 * Loads the stored settings, turns the first-run flag off and writes them back before asking the
 * intro activity to run step 6, so the flag is persisted before that step starts.
 */
package app;

import app.util.SettingDataStore;

import com.obtalor.tcms.tcms.activity.IntroActivity;
import com.obtalor.tcms.tcms.datas.SettingData;

/**
 * Posted when the first-run permission notice is confirmed: the notice is not shown again and the
 * permission check, step 6, runs.
 */
public class PermissionConfirmRunnable implements Runnable {
    public final IntroActivity activity;

    public PermissionConfirmRunnable(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SettingData data = SettingDataStore.load(activity);
        // load returns null only for unreadable stored text; the flag then stays as it was, but
        // step 6 still runs.
        if (data != null) {
            data.setIsFirstRun(false);
            SettingDataStore.save(activity, data);
        }
        activity.runStep(6);
    }
}
