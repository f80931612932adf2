/*
 * Network listener for reservation requests. It carries the caller's callback, context and cache
 * flag, and hands each result to ReservationSuccessTask or ReservationFailureTask posted on
 * BeaconManager's handler.
 */
package app.beacon;

import android.content.Context;

import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

public class ReservationListener implements NetworkManager.NetworkResultListener {
    public final BeaconManager manager;
    public final BeaconManager.BeaconResultCallback callback;
    public final Context context;
    public final boolean cache;

    public ReservationListener(BeaconManager manager, BeaconManager.BeaconResultCallback callback, Context context, boolean cache) {
        this.manager = manager;
        this.callback = callback;
        this.context = context;
        this.cache = cache;
    }

    @Override
    public void onNetworkComplete(final ResponseDto responseDto) {
        // Posting moves both the callback and the settings writes off the network thread onto the
        // handler's looper.
        manager.handler.post(new ReservationSuccessTask(this, responseDto));
    }

    @Override
    public void onNetworkFail(int code, String message) {
        manager.handler.post(new ReservationFailureTask(this, code, message));
    }
}
