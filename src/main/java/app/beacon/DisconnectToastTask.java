/*
 * Runs on the beacon-disconnected event. It shows a toast and reloads the main activity's web view
 * when it shows the configured server's smart-key page, sending no command.
 */
package app.beacon;

import android.content.Context;
import android.widget.Toast;

import app.util.CommonUtils;
import app.util.SettingDataStore;
import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.datas.SettingData;

public class DisconnectToastTask implements Runnable {
    public final BeaconManager manager;
    public final Context context;

    public DisconnectToastTask(BeaconManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        Toast.makeText(context, context.getString(R.string.toast_beacon_disconnect), Toast.LENGTH_SHORT).show();
        if (manager.listener != null) {
            // The cast requires listener to be a MainActivity.
            MainActivity activity = (MainActivity) manager.listener;
            SettingData data = SettingDataStore.load(activity);
            if (data != null && activity.webView != null && activity.webView.getUrl() != null) {
                // Same exact-match rule as ConnectToastTask: server URL for the stored server type
                // plus url_smartkey.
                if (activity.webView.getUrl().equals(CommonUtils.getServerUrl(data.getServerType()) + activity.getString(R.string.url_smartkey))) {
                    activity.webView.reload();
                }
            }
        }
    }
}
