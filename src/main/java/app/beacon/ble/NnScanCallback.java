/*
 * Feeds LE scan results to NnService: a result with a scan record and a named device has its raw
 * advertisement bytes and name passed to parseBeacon.
 */
package app.beacon.ble;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import com.obtalor.tcms.tcms.beacon.NnService;

import java.util.List;

public class NnScanCallback extends ScanCallback {
    public final NnService nnService;

    public NnScanCallback(NnService bus){
        super();

        this.nnService = bus;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
        super.onScanResult(callbackType, result);

        if(result == null)
            return;

        ScanRecord record = result.getScanRecord();
        if(record == null) return;
        // Results from unnamed devices never reach parseBeacon.
        if(result.getDevice().getName() == null) return;

        this.nnService.parseBeacon(record.getBytes(), result.getDevice().getName());
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        // A failure is only logged; no state is set and the scan is not restarted here.
        super.onScanFailed(errorCode);
        Log.e("NnService", "=Beacon= Scan Failed : " + errorCode);

    }
}
