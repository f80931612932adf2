/*
 * Network listener for firmware requests. It logs the response header message and ignores
 * failures. The BeaconManager passed to the constructor is not kept.
 */
package app.beacon;

import android.util.Log;

import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

public class FirmwareResponseListener implements NetworkManager.NetworkResultListener {
    public FirmwareResponseListener(BeaconManager beaconManager){

    }

    @Override
    public void onNetworkComplete(ResponseDto responseDto) {
        // Assumes a non-null response with a header.
        Log.d("TCMSManager", "Fw Response : " + responseDto.getHeader().getMessage());
    }

    @Override
    public void onNetworkFail(int iCode, String sMessage) {
    }
}
