/*
 * Adapts NetworkManager's result listener to a BeaconResultCallback by moving each success or
 * failure onto the thread of BeaconManager's handler before calling the callback. The callback is
 * checked when the posted runnable runs, not when the network result arrives, so every result is
 * queued on the handler either way.
 */
package app.beacon;

import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

/**
 * Relays network results to callback through the BeaconManager handler; a null callback drops
 * them.
 */
public class NetworkResultForwarder implements NetworkManager.NetworkResultListener {
    public final BeaconManager manager;
    public final BeaconManager.BeaconResultCallback callback;

    public NetworkResultForwarder(BeaconManager manager, BeaconManager.BeaconResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onNetworkComplete(final ResponseDto responseDto) {
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                // With a null callback the posted runnable does nothing; the post itself still
                // happens.
                if (callback != null) {
                    callback.onSuccess(responseDto);
                }
            }
        });
    }

    /**
     * Success and failure use the same handler, so callbacks run in the order they were posted.
     */
    @Override
    public void onNetworkFail(int iCode, String sMessage) {
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(iCode, sMessage);
                }
            }
        });
    }
}
