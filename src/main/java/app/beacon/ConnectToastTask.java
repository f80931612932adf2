/*
 * Runs on the beacon-connected event. It shows a toast, sends command 21 to the beacon service,
 * and reloads the main activity's web view when it shows the configured server's smart-key page.
 */
package app.beacon;

import android.content.Context;
import android.widget.Toast;

import app.util.CommonUtils;
import app.util.SettingDataStore;
import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.datas.SettingData;

public class ConnectToastTask implements Runnable {
    public final BeaconManager manager;
    public final Context context;

    public ConnectToastTask(BeaconManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        Toast.makeText(context, context.getString(R.string.toast_beacon_connect), Toast.LENGTH_SHORT).show();
        // Reads manager.beaconService with no null check, so the task must run only while the
        // service is set.
        manager.beaconService.sendCommand(21 );
        if (manager.listener != null) {
            // Requires the listener to be a MainActivity; any other implementation throws here.
            MainActivity activity = (MainActivity) manager.listener;

            SettingData data = SettingDataStore.load(activity);
            if (data != null && activity.webView != null && activity.webView.getUrl() != null) {
                // Needs an exact string match with the server URL for the stored server type
                // followed by url_smartkey. Any extra query or fragment skips the reload.
                if (activity.webView.getUrl().equals(CommonUtils.getServerUrl(data.getServerType()) + activity.getString(R.string.url_smartkey))) {
                    activity.webView.reload();
                }
            }
        }
    }
}
