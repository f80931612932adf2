/*
 * Robolectric tests of NnService covering three things. A seen beacon reaches the backend's
 * /reservUpdate path. The scan thread survives Bluetooth going off but ends when the service is
 * destroyed. parseBeacon keeps its rules on offsets, UUID, name and counting. record builds raw
 * advertisement bytes, scanningMember stores settings that turn scanning on, and beaconSeen feeds
 * a result into the service's own scan callback. tearDown stops any scan thread so none outlives
 * its test.
 */
package com.obtalor.tcms.tcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.obtalor.tcms.tcms.beacon.NnService;
import com.obtalor.tcms.tcms.datas.SettingData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The beacon report and the iBeacon parsing it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BeaconReportTest {
    /**
     * The expected UUID as 32 lower-case hex digits without dashes; record turns each pair of
     * digits into one byte.
     */
    static final String UUID = "92428ea0a0e111e6bdf40800200c9a66";

    NnService nn;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Clears running and keeps interrupting until the thread has ended, so a thread sleeping
        // or scanning can't leak into the next test.
        if (nn == null || nn.scanThread == null) return;
        nn.running = false;
        while (nn.scanThread.isAlive()) {
            nn.scanThread.interrupt();
            nn.scanThread.join(50);
        }
    }

    /** An advertisement: prefix bytes, then 02 15, the UUID, major, minor and tx power. */
    static byte[] record(int prefix, String uuid, int major, int minor) {
        // prefix bytes come first, then 23 for the beacon part: 02, 15, 16 UUID bytes, two major,
        // two minor and one power byte; prefix 4 gives a 27-byte array.
        byte[] r = new byte[prefix + 23];
        // Every record starts with the flags structure; bytes between it and the prefix stay zero
        // unless the caller fills them.
        r[0] = 2;
        r[1] = 1;
        r[2] = 6;
        r[prefix] = 2;
        r[prefix + 1] = 0x15;
        // Each byte is parsed from two hex digits; the cast keeps the low eight bits, so a pair
        // above 7f becomes a negative byte.
        for (int i = 0; i < 16; i++) r[prefix + 2 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        // Big-endian: major 0x0A0B gives byte 0A, then byte 0B.
        r[prefix + 18] = (byte) (major >> 8);
        r[prefix + 19] = (byte) major;
        r[prefix + 20] = (byte) (minor >> 8);
        r[prefix + 21] = (byte) minor;
        r[prefix + 22] = (byte) 0xC5;
        return r;
    }

    /** A member with auto-login and the Nn setting on, and Bluetooth (with BLE scanning) on or off. */
    static void scanningMember(boolean bluetoothOn) {
        SettingData data = TestApp.settings();
        data.setLoginAuto(true);
        data.setNnOn(true);
        data.setUserAuthKey("AK-MEMBER-0001");
        TestApp.save(data);
        BluetoothManager bt = (BluetoothManager) TestApp.context().getSystemService(Context.BLUETOOTH_SERVICE);
        // Adapter state and BLE always-available are set together, so the service sees Bluetooth
        // either fully on or fully off.
        shadowOf(bt.getAdapter()).setEnabled(bluetoothOn);
        shadowOf(bt.getAdapter()).setBleScanAlwaysAvailable(bluetoothOn);
    }

    /** An S-BEACON seen by the scan running now. */
    void beaconSeen() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:10");
        shadowOf(device).setName("S-BEACON-01");
        // Standard layout: 02 01 06, then 1A FF 4C 00 before the 02 15 pair.
        byte[] adv = record(7, UUID, 0x0001, 0x002A);
        adv[3] = 0x1A;
        adv[4] = (byte) 0xFF;
        adv[5] = 0x4C;
        // -70 is the RSSI and 0 the timestamp; the same result is delivered twice, so repeated
        // sightings must still yield a single report.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -70, 0);
        ((ScanCallback) nn.scanCallback).onScanResult(1, result);
        ((ScanCallback) nn.scanCallback).onScanResult(1, result);
    }

    // One S-BEACON id seen during the scan window is sent to /reservUpdate.
    @Test
    public void oneBeaconSeenIsReported() {
        scanningMember(true);
        // The callback exists only once the service has begun scanning, so the test waits for it
        // before beaconSeen.
        nn = Robolectric.buildService(NnService.class).create().startCommand(0, 0).get();
        TestApp.waitFor(() -> nn.scanCallback != null);
        beaconSeen();
        TestApp.waitFor(() -> TestApp.backend.received("/reservUpdate").size() == 1);
        // The reported id is major 0001 followed by minor 002a, in lower-case hex.
        assertEquals("0001002a", TestApp.backend.received("/reservUpdate").get(0).get("uuid"));
    }

    // Bluetooth switched off during the scan window: the window is still reported; destroying the
    // service ends the scan thread. Bluetooth off when a cycle starts: the thread goes on.
    @Test
    public void scanThreadOutlivesBluetoothOffAndEndsWithTheService() throws InterruptedException {
        scanningMember(true);
        ServiceController<NnService> service = Robolectric.buildService(NnService.class).create().startCommand(0, 0);
        nn = service.get();
        // Waits until the scan thread sits in a timed wait, so the beacon arrives while a scan
        // window is open.
        TestApp.waitFor(() -> nn.scanCallback != null && nn.scanThread.getState() == Thread.State.TIMED_WAITING);
        beaconSeen();
        // Bluetooth goes off after the sighting; the report for that window must still arrive.
        scanningMember(false);
        TestApp.waitFor(() -> TestApp.backend.received("/reservUpdate").size() == 1);
        // Destroying the service must end the thread; join allows up to five seconds before the
        // assertion.
        service.destroy();
        nn.scanThread.join(5000);
        assertFalse(nn.scanThread.isAlive());

        // A fresh service started while Bluetooth is still off: its thread must reach the timed
        // wait rather than exit.
        nn = Robolectric.buildService(NnService.class).create().startCommand(0, 0).get();
        TestApp.waitFor(() -> nn.scanThread.getState() == Thread.State.TIMED_WAITING);
    }

    // parseBeacon: 02 15 found at offsets 4..7 only; UUID and an S-BEACON name both required; id is
    // major+minor in four-digit hex; beaconCount counts id changes, not beacons.
    @Test
    public void parseBeaconRules() {
        nn = Robolectric.buildService(NnService.class).create().get();
        // Prefix 4 puts 02 15 at offset 4; major 0A0B and minor 00FF give id 0a0b00ff and a count
        // of 1.
        nn.parseBeacon(record(4, UUID, 0x0A0B, 0x00FF), "S-BEACON");
        assertEquals("0a0b00ff", nn.beaconId);
        assertEquals(1, nn.beaconCount);
        // The same id again leaves the count at 1.
        nn.parseBeacon(record(4, UUID, 0x0A0B, 0x00FF), "S-BEACON");
        assertEquals(1, nn.beaconCount);

        // Offset 7 is accepted and the name need only contain S-BEACON; the new id raises the
        // count to 2.
        nn.parseBeacon(record(7, UUID, 0x1234, 0x0005), "x S-BEACON x");
        assertEquals("12340005", nn.beaconId);
        // An upper-case UUID still matches, and returning to the first id counts as a change,
        // giving 3.
        nn.parseBeacon(record(7, UUID.toUpperCase(), 0x0A0B, 0x00FF), "S-BEACON");
        assertEquals("0a0b00ff", nn.beaconId);
        assertEquals(3, nn.beaconCount);

        // Offsets 8 and 3, a changed UUID, another name and a null name are all rejected, so the
        // id and count stay as they were.
        nn.parseBeacon(record(8, UUID, 1, 1), "S-BEACON");
        nn.parseBeacon(record(3, UUID, 1, 1), "S-BEACON");
        nn.parseBeacon(record(4, UUID.replace('9', '8'), 1, 1), "S-BEACON");
        nn.parseBeacon(record(4, UUID, 1, 1), "KEYBOX-0001");
        nn.parseBeacon(record(4, UUID, 1, 1), null);
        assertEquals("0a0b00ff", nn.beaconId);
        assertEquals(3, nn.beaconCount);
    }
}
