/*
 * Receives LE scan results for BeaconService: a result with a scan record and a named device
 * passes its RSSI and MAC address to checkDeviceFound, while batch results go only to the
 * superclass. A scan failure is logged and stored in errorCode. When the service has a host, a
 * short toast is shown and the app process is killed.
 */
package app.beacon.ble;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.obtalor.tcms.tcms.beacon.BeaconService;

import java.util.List;

public class BeaconScanCallback extends ScanCallback {
    public final BeaconService beaconService;

    public BeaconScanCallback(BeaconService bus){
        super();

        this.beaconService = bus;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
        super.onScanResult(callbackType, result);
        // Every result resets errorCode to 0, even one ignored below. onScanFailed stores the error
        // code there instead.
        this.beaconService.errorCode = 0;

        if(result == null)
            return;

        ScanRecord record = result.getScanRecord();
        if(record == null) return;
        // Devices that report no name are skipped, so unnamed advertisers never reach
        // checkDeviceFound.
        if(result.getDevice().getName() == null) return;
        this.beaconService.checkDeviceFound(result.getRssi(), result.getDevice().getAddress());
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Log.e("BeaconService", "=Beacon= Scan Failed : " + errorCode);
        this.beaconService.errorCode = errorCode;

        // With no host set, the failure is only recorded and the process keeps running.
        if(this.beaconService.host != null)
        {
            Toast.makeText(this.beaconService.getApplicationContext(), "블루투스를 초기화 합니다. 앱을 재실행 해주세요.", Toast.LENGTH_SHORT).show();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
