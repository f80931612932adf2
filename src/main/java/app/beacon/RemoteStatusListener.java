/*
 * Network listener for remote-status uploads. It posts the response code, or the failure code, to
 * BeaconManager's handler and logs it there.
 */
package app.beacon;

import android.util.Log;

import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

public class RemoteStatusListener implements NetworkManager.NetworkResultListener {
    public final BeaconManager manager;

    public RemoteStatusListener(BeaconManager manager) {
        this.manager = manager;
    }

    @Override
    public void onNetworkComplete(final ResponseDto responseDto) {
        // Assumes a non-null response with a header, read on the handler's looper.
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("RemoteStatus Response", "Code :" + responseDto.getHeader().getCode());
            }
        });
    }

    @Override
    public void onNetworkFail(final int iCode, final String sMessage) {
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("RemoteStatus Response", "Code :" + iCode);
            }
        });
    }
}
