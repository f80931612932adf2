/*
 * Runs a background loop that, about once a minute, checks stored settings. Only while auto-login
 * and the Nn option are both on, it scans Bluetooth LE advertisements for five seconds and reports
 * the beacon identity it saw. parseBeacon, called from leScanCallback, updates beaconCount and
 * beaconId, which the scan thread resets before each scan and reads afterwards. When a window ends
 * with a count of exactly one, that identity is sent as the uuid of a ReservUpdateRequestDto
 * through NetworkManager, with NnResultListener receiving the result. onDestroy ends the loop by
 * clearing running and interrupting the thread.
 */
package com.obtalor.tcms.tcms.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.util.LogUtil;
import app.beacon.ble.NnResultListener;
import app.beacon.ble.NnScanCallback;
import app.shared.lib.modules.data.HexUtils;
import app.util.SettingDataStore;

import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.request.ReservUpdateRequestDto;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NnService extends Service {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Checked at the top of each loop pass. After onDestroy clears it, the loop leaves at its next
     * check, and the interrupt brings that check forward while the thread sits in the 60-second
     * sleep.
     */
    public boolean running = true;
    /**
     * Created at most once per service instance; later start commands leave the running thread as
     * it is.
     */
    public Thread scanThread;

    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothLeScanner leScanner = null;
    public Object scanCallback = null;

    public int beaconCount = 0;
    public String beaconId = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("NnService", "OnStartCommand");

        if (this.scanThread == null) {
            this.scanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (NnService.this.running) {
                        Thread.yield();

                        // Settings are reloaded on each pass, so switching the options on or off
                        // takes effect at the next pass.
                        SettingData setting = SettingDataStore.load(NnService.this);
                        if (setting.isLoginAuto()) {
                            if (setting.isNnOn()) {
                                // Adapter and scanner are re-fetched before both start and stop,
                                // since getBluetoothLeScanner can return null while Bluetooth is
                                // off; with no scanner that start or stop is skipped.
                                NnService.this.initBluetooth();
                                // Reset before every scan so that the count and the id describe
                                // only this window.
                                NnService.this.beaconCount = 0;
                                NnService.this.beaconId = "";

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    NnService.this.scanCallback = new NnScanCallback(NnService.this);

                                    // An empty filter list reports every advertisement, and
                                    // low-power mode scans at a reduced duty cycle.
                                    ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
                                    ScanSettings scanSettings = new ScanSettings.Builder()
                                            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                            .build();
                                    try {
                                        if (NnService.this.leScanner != null)
                                            NnService.this.leScanner.startScan(filters, scanSettings, (ScanCallback)NnService.this.scanCallback);
                                    } catch (IllegalArgumentException exc) {
                                        // An IllegalArgumentException from startScan is only
                                        // logged; the window still runs and still ends with a stop
                                        // call.
                                        Log.e("NnService", "=Beacon= Scan Exception : "+exc);
                                    }
                                } else {
                                    NnService.this.bluetoothAdapter.startLeScan(NnService.this.leScanCallback);
                                }
                                try {
                                    // Length of the scan window: five seconds.
                                    Thread.sleep(5000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                NnService.this.initBluetooth();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (NnService.this.leScanner != null)
                                        NnService.this.leScanner.stopScan((ScanCallback)NnService.this.scanCallback);
                                } else {
                                    NnService.this.bluetoothAdapter.stopLeScan(NnService.this.leScanCallback);
                                }

                                // beaconCount rises each time the identity changes, so exactly one
                                // means every matching advertisement in the window carried the
                                // same id. Seeing A, then B, then A gives 3, and nothing is sent.
                                if (NnService.this.beaconCount == 1) {
                                    ReservUpdateRequestDto reqDto = new ReservUpdateRequestDto();
                                    reqDto.setUuid(NnService.this.beaconId);

                                    // The body is {"uuid": id}. A JSONException is only logged,
                                    // and the request is still sent.
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("uuid", reqDto.getUuid());
                                    } catch (JSONException exc) {
                                        LogUtil.logError(exc, LogUtil.newBuilder("checkScanResult :"), "NnService");
                                    }

                                    NetworkManager.getInstance().request(NnService.this, reqDto, jsonObject, new NnResultListener(NnService.this));
                                }
                            }
                        }

                        try {
                            // The 60-second wait also runs when scanning is off, so a pass that
                            // scans takes about 65 seconds.
                            Thread.sleep(60000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            this.scanThread.start();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // running is cleared before the interrupt, so the thread sees false when the interrupt
        // wakes it from sleep.
        this.running = false;
        if (this.scanThread != null) {
            this.scanThread.interrupt();
        }

        Log.d("NnService", "OnDestroy");
    }

    /**
     * Legacy callback for API levels below 21. Devices without a name are skipped before parsing.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            if ((device != null) && (device.getName() != null)) {
                String name = device.getName();

                NnService.this.parseBeacon(scanRecord, name);
            }
        }
    };

    public final void parseBeacon(byte[] scanRecord, String name) {
        // These one-element arrays start as empty strings. When parsing fails, the UUID comparison
        // below fails and the identity is empty.
        String[] serviceUuid = new String[]{""};
        String[] major = new String[]{""};
        String[] minor = new String[]{""};

        if (scanRecord == null) {
            return;
        }

        // UUID Parsing .....
        boolean foundFlag = false;
        int i;
        // Searches start offsets 2 to 5 for the bytes 0x02 and 0x15 at i+2 and i+3. On a match i
        // stays at that offset; otherwise the flag stays false.
        for (i = 0 + 2; i <= 5; i++) {
            if (i + 3 < scanRecord.length
                    && (scanRecord[i + 2] & 0xFF) == 2 && (scanRecord[i + 3] & 0xFF) == 0x15) {
                foundFlag = true;
                break;
            }
        }

        // The 16 UUID bytes follow the prefix at i+4, and each byte becomes two hex digits, high
        // nibble first, giving 32 chars. For example, with i = 5 the prefix sits at indices 7 and
        // 8 and the UUID spans 9 to 24.
        if (foundFlag && i + 4 + 16 <= scanRecord.length) {
            byte[] serviceUuidBytes = new byte[16];
            System.arraycopy(scanRecord, i + 4, serviceUuidBytes, 0, 16);
            char[] serviceUuidChars = new char[32];
            for (int j = 0; j < 16; j++) {
                int value = serviceUuidBytes[j] & 0xFF;
                serviceUuidChars[j * 2] = HexUtils.HEX_DIGITS[value >>> 4];
                serviceUuidChars[j * 2 + 1] = HexUtils.HEX_DIGITS[value & 0x0F];
            }

            serviceUuid[0] = new String(serviceUuidChars);
        }
        // .....end

        // Contruct Major & Minor .....
        foundFlag = false;
        int startByte = 0 + 2;
        // Repeats the same search, so startByte ends at the same offset as i.
        while (startByte <= 5) {
            if (startByte + 3 < scanRecord.length &&
                    (scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    (scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                foundFlag = true;
                break;
            }
            startByte++;
        }

        // Major and minor are big-endian 16-bit values at startByte+20..21 and startByte+22..23.
        // With startByte 5 that is bytes 25 to 28, so the record needs at least 29 bytes.
        if (foundFlag && startByte + 23 < scanRecord.length) {
            int majorInt = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);
            int minorInt = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);

            String majorString = Integer.toHexString(majorInt);
            String minorString = Integer.toHexString(minorInt);

            // Pads with leading zeros to four lowercase hex digits. Major 0x1a becomes 001a, and
            // together with minor 0x0203 the identity is 001a0203.
            if (majorString.length() == 1) majorString = "000" + majorString;
            else if (majorString.length() == 2) majorString = "00" + majorString;
            else if (majorString.length() == 3) majorString = "0" + majorString;
            if (minorString.length() == 1) minorString = "000" + minorString;
            else if (minorString.length() == 2) minorString = "00" + minorString;
            else if (minorString.length() == 3) minorString = "0" + minorString;

            major[0] = majorString;
            minor[0] = minorString;
        }
        // end

        boolean isSBeacon = false;
        // Both the name substring and the fixed service UUID, compared ignoring case, must match.
        if (name != null && name.contains("S-BEACON")
                && serviceUuid[0].equalsIgnoreCase("92428ea0a0e111e6bdf40800200c9a66")) {
            isSBeacon = true;
        }

        if (isSBeacon) {
            String beaconIdentity = major[0] + minor[0];
            // beaconId is empty after each reset, so an empty identity from an unparsed major and
            // minor is not counted until some other id has been seen.
            if (!beaconId.equals(beaconIdentity)) {
                beaconCount++;
                beaconId = beaconIdentity;
            }
            Log.d("NnService", LogUtil.newBuilder("Beacon Info - id : ").append(beaconId).append("  Cnt : ").append(beaconCount).toString());
        }
    }

    /**
     * Unlike BeaconService, this runs on every scan pass; on API levels below 21 leScanner stays
     * null and the adapter's legacy scan calls are used.
     */
    public final void initBluetooth() {
        BluetoothManager btManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);

        this.bluetoothAdapter = btManager.getAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
        }
    }
}
