/*
 * Network callback that only logs: the response header code on success, or the error code on
 * failure. The constructor ignores its NnService argument, so no state is kept.
 */
package app.beacon.ble;

import android.util.Log;

import com.obtalor.tcms.tcms.beacon.NnService;
import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

public class NnResultListener implements NetworkManager.NetworkResultListener {
    public NnResultListener(NnService bus){
    }

    @Override
    public void onNetworkComplete(ResponseDto responseDto) {
        Log.d("NnService", "Response Code : " + responseDto.getHeader().getCode());
    }

    @Override
    public void onNetworkFail(final int code, String message) {
        Log.e("NnService", "onNetworkFail ErrorCode : " + code);
    }
}
