/*
 * Runs BeaconService against a scripted BLE box and feeds it the library's broadcasts by hand. The
 * box is the object from service.getBle(), and the tests read its calls and written lists. setUp
 * stores reservation R1001 for MAC, turns on auto-login and enables the adapter before starting
 * the service. The helpers build on each other: scan reports a device, and scanAndConnect waits
 * for the connect call and then sends the connected and services-discovered broadcasts. pair plays
 * pairing states on ff8b, and changed sends ffe3 frames built by frame. Tests that check the page
 * call openMain before pair.
 */
package com.obtalor.tcms.tcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.hoblack.ble.lib.nfactory.NXDeviceAndroid;
import com.hoblack.ble.lib.nservice.NXBleService;
import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.beacon.BeaconService;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.datas.ReservationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The smart-key link, car control, box messages and the BLE frame rules. */
@RunWith(RobolectricTestRunner.class)
public class SmartKeyTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * The characteristic that carries one-byte pairing states. As the tests show, 4 leads to one
     * pair-code write, 0 completes the link, and 1 closes it.
     */
    static final String FF8B = "0000ff8b-0000-1000-8000-00805f9b34fb";
    /**
     * The characteristic that carries the box's framed messages. They are checked for length,
     * marker, sending address and XOR checksum.
     */
    static final String FFE3 = "0000ffe3-0000-1000-8000-00805f9b34fb";

    MainActivity main;
    ServiceController<BeaconService> controller;
    BeaconService service;
    NXDeviceAndroid box;

    @Before
    public void setUp() {
        TestApp.reset();
        SettingData data = TestApp.settings();
        data.setLoginAuto(true);
        data.setUserAuthKey("AK-MEMBER-0001");
        // Only R1001 is stored; the page's own /reservations fetch later stores both reservations.
        data.addReservationData(new Gson().fromJson("{\"reservId\":\"R1001\",\"btAddress\":\"" + MAC
                + "\",\"resEndTime\":\"2099-12-31 23:00:00\"}", ReservationData.class));
        TestApp.save(data);
        BluetoothManager bt = (BluetoothManager) TestApp.context().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bt.getAdapter()).setEnabled(true);
        // Bluetooth is enabled before the service is created and started. scan then waits for
        // service.scanner21Callback to appear before it reports a device.
        controller = Robolectric.buildService(BeaconService.class).create().startCommand(0, 0);
        service = controller.get();
        box = service.getBle();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The worker is stopped before destroy. running is cleared, then the thread is interrupted
        // and joined in 50 ms steps until it has ended, so its loop does not carry on into the
        // next test's reset.
        Thread worker = service.workerThread;
        service.running = false;
        while (worker != null && worker.isAlive()) {
            worker.interrupt();
            worker.join(50);
        }
        controller.destroy();
    }

    /** Builds the main page and waits until its reservation fetch has answered. */
    void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setUp stored a single reservation, so a count of 2 is the sign that the page's fetch has
        // answered.
        TestApp.waitFor(() -> TestApp.settings().getReservationDatas().size() == 2);
    }

    /** Android reports the reserved box in a scan; the app connects to it. */
    void scanAndConnect() {
        scan(MAC, "KEYBOX-0001");
        // The connect call on the box shows that the scan result was accepted. The two broadcasts
        // then play the library's connected and services-discovered events.
        TestApp.waitFor(() -> box.calls.contains("connect " + MAC));
        fromBox(NXBleService.ACTION_GATT_CONNECTED, null);
        fromBox(NXBleService.ACTION_SERVICE_DISCOVERED, null);
    }

    void scan(String mac, String name) {
        // The scan callback is set by the service at its own pace, so the result is held back
        // until the callback exists.
        TestApp.waitFor(() -> service.scanner21Callback != null);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        // The name is set on the device, not in the record. scan(MAC, null) therefore reports a
        // nameless device.
        if (name != null) shadowOf(device).setName(name);
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {2, 1, 6});
        ((ScanCallback) service.scanner21Callback).onScanResult(1, new ScanResult(device, record, -60, 0));
    }

    /** Plays the box through the pairing until the link is up and the connect command is written. */
    void pair() {
        scanAndConnect();
        // State 4 brings the pair-code write and state 0 completes pairing. Waiting for one
        // written frame makes sure the state request sent on connect is out before any test counts
        // writes.
        changed(FF8B, 4);
        changed(FF8B, 0);
        TestApp.waitFor(() -> box.written.size() == 1);
    }

    /** A broadcast of the BLE library for the reserved box. */
    void fromBox(String action, String uuid, int... value) {
        // Every broadcast names the reserved box. frameChecks shows that the same frame from
        // another address is ignored.
        Intent intent = new Intent(action).putExtra(NXBleService.EXTRA_ADDR, MAC);
        if (uuid != null) intent.putExtra(NXBleService.EXTRA_UUID, uuid).putExtra(NXBleService.EXTRA_VALUE, bytes(value));
        TestApp.context().sendBroadcast(intent);
        // Receivers run on the main looper, so idling delivers the broadcast before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void changed(String uuid, int... value) {
        fromBox(NXBleService.ACTION_CHARACTERISTIC_CHANGED, uuid, value);
    }

    static byte[] bytes(int... value) {
        byte[] b = new byte[value.length];
        // Values above 127, such as 0xA9, narrow to negative bytes. hex masks them back with &
        // 0xFF.
        for (int i = 0; i < value.length; i++) b[i] = (byte) value[i];
        return b;
    }

    /** A box frame: marker 53 4B 4E 00, 01 00 01, type, command, length (4 bytes), payload, XOR checksum. */
    static int[] frame(int type, int command, int... payload) {
        // The array has 13 header slots, the payload and one checksum slot. The length field
        // carries payload.length in its last byte only.
        int[] f = new int[14 + payload.length];
        int[] head = {0x53, 0x4B, 0x4E, 0, 1, 0, 1, type, command, 0, 0, 0, payload.length};
        System.arraycopy(head, 0, f, 0, 13);
        System.arraycopy(payload, 0, f, 13, payload.length);
        // The last slot starts at 0, so XOR-ing every earlier value into it leaves the checksum.
        // For example, frame(0x02, 0x60, 0xA9) is 15 values ending 01 A9 9C.
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return f;
    }

    static String hex(int... frame) {
        StringBuilder s = new StringBuilder();
        // The & 0xFF mask turns a byte read back as -87 into A9 rather than a sign-extended value.
        for (int b : frame) s.append(String.format("%02X", b & 0xFF));
        return s.toString();
    }

    static String write(int... frame) {
        // This is how the box records a main-board write, so the lists from writes() compare as
        // plain strings.
        return "requestWriteMainBoard " + MAC + " " + hex(frame);
    }

    String written(int i) {
        byte[] b = box.written.get(i);
        int[] v = new int[b.length];
        for (int j = 0; j < b.length; j++) v[j] = b[j];
        return hex(v);
    }

    List<String> writes() {
        List<String> out = new ArrayList<>();
        // The copy is made under the list's lock, so an append from another thread cannot
        // interleave with it.
        synchronized (box.calls) {
            for (String c : box.calls) if (c.startsWith("requestWriteMainBoard")) out.add(c);
        }
        return out;
    }

    void link(String cmd) {
        WebView web = main.webView;
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tcms://controlCar?{\"cmd\":\"" + cmd + "\"}");
    }

    // A found beacon is connected and paired; the page hears Y on connect and N on disconnect.
    @Test
    public void foundBeaconIsPairedAndPageHearsLinkState() {
        openMain();
        pair();
        // The first six calls fix the handshake order: connect, service discovery, both
        // notifications on, the password-state request, then the pair-code write.
        assertEquals(Arrays.asList("connect " + MAC, "discoverServices " + MAC, "requestNotifyPairCode " + MAC + " true",
                "requestNotifyMainBoard " + MAC + " true", "requestPwdSate " + MAC, "requestWritePairCode " + MAC + " 000000"),
                box.calls.subList(0, 6));
        assertTrue(service.connected);
        // bleManager.state reads 3 once paired. scanAndPairingStates shows 1 before pairing
        // completes and 4 after the link drops.
        assertEquals(3, service.bleManager.state);
        assertEquals("javascript:TcmsWeb.smartkey('{\"connected\":\"Y\"}')", shadowOf(main.webView).getLastLoadedUrl());
        // On connect the app asks the box for its state (queued 21 is sent as command 11).
        assertEquals(write(frame(0x01, 0x02)), writes().get(0));

        fromBox(NXBleService.ACTION_GATT_DISCONNECTED, null);
        assertTrue(box.calls.contains("close " + MAC));
        assertFalse(service.connected);
        assertEquals("javascript:TcmsWeb.smartkey('{\"connected\":\"N\"}')", shadowOf(main.webView).getLastLoadedUrl());
    }

    // The page's car commands reach the box as checksummed frames; LOCK reports the remote status.
    @Test
    public void carCommandsReachTheBoxAndLockReportsStatus() {
        openMain();
        pair();
        link("OPEN");
        TestApp.waitFor(() -> writes().size() == 3);
        // Each car command is two frames: type 0x11 with the command code, then type 0x01 with its
        // follow-up. OPEN is 0x02 then 0x20, and LOCK is 0x01 then 0x10.
        assertEquals(Arrays.asList(write(frame(0x11, 0x02)), write(frame(0x01, 0x20))), writes().subList(1, 3));

        link("LOCK");
        TestApp.waitFor(() -> writes().size() == 5);
        assertEquals(Arrays.asList(write(frame(0x11, 0x01)), write(frame(0x01, 0x10))), writes().subList(3, 5));
        changed(FFE3, frame(0x02, 0x60, 0xA9)); // the box answers: locked
        // The looper clock moves 3 s before the status report reaches the backend, and 2 s more
        // before the page hears result Y. The test needs both advances before it checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestApp.waitFor(() -> TestApp.backend.received("/keybox/updateStat").size() == 1);
        Map<String, String> sent = TestApp.backend.received("/keybox/updateStat").get(0);
        assertEquals("R1001", sent.get("reservId"));
        assertEquals("1", sent.get("state"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("javascript:TcmsWeb.controlCar('{\"result\":\"Y\"}')", shadowOf(main.webView).getLastLoadedUrl());
    }

    // Rules: LIGHT and HORN with their follow-ups map to commands 9/14 and 10/15; nothing is sent while unlinked.
    @Test
    public void lightAndHornFramesAndNothingWhileUnlinked() {
        openMain();
        // HORN before pairing sends nothing. The first write after pairing is still the state
        // request sent on connect.
        link("HORN");
        pair();
        assertEquals(write(frame(0x01, 0x02)), writes().get(0));
        link("LIGHT");
        link("HORN");
        TestApp.waitFor(() -> writes().size() == 5);
        // LIGHT is 0x11/03 then 0x01/A0, and HORN is 0x11/04 then 0x01/B0.
        assertEquals(Arrays.asList(write(frame(0x11, 0x03)), write(frame(0x01, 0xA0)),
                write(frame(0x11, 0x04)), write(frame(0x01, 0xB0))), writes().subList(1, 5));
    }

    // Firmware frame stored and reported; box versions and remote status stored; a bad checksum answers 100.
    @Test
    public void boxMessagesAreStoredAndReported() {
        // Neither the page nor a link is needed here: ffe3 frames from the reserved address are
        // handled as soon as the service runs.
        changed(FFE3, frame(0x02, 0xA3, 1, 2, 3));
        // The payload bytes 1, 2, 3 become the dotted version 1.2.3.
        assertEquals("1.2.3", TestApp.settings().getBeaconFwVer());
        TestApp.waitFor(() -> TestApp.backend.received("/beacon/fwver").size() == 1);
        Map<String, String> sent = TestApp.backend.received("/beacon/fwver").get(0);
        assertEquals(MAC, sent.get("btAddress"));
        assertEquals("1.2.3", sent.get("fwVersion"));

        // Each of these frames carries six bytes, hardware version first and then firmware,
        // printed as lowercase hex digits. So 1,0x0A,2 gives 1.a.2 and 3,0,0x0F gives 3.0.f; AD
        // fills the Dbox fields and AE the Rbox ones.
        changed(FFE3, frame(0x02, 0xAD, 1, 0x0A, 2, 3, 0, 0x0F));
        changed(FFE3, frame(0x02, 0xAE, 2, 0, 1, 4, 0x0B, 6));
        changed(FFE3, frame(0x02, 0x60, 0xA9));
        SettingData data = TestApp.settings();
        assertEquals("1.a.2", data.getDboxHwVer());
        assertEquals("3.0.f", data.getDboxFwVer());
        assertEquals("2.0.1", data.getRboxHwVer());
        assertEquals("4.b.6", data.getRboxFwVer());
        assertEquals(1, data.getRemoteStatus());

        int[] bad = frame(0x02, 0x60, 0xA8);
        // Flipping the low bit breaks the checksum. The status stays 1, and the box is answered
        // with frame(0x02, 0xA0), the only frame written in this test.
        bad[bad.length - 1] ^= 1;
        changed(FFE3, bad);
        assertEquals(1, TestApp.settings().getRemoteStatus());
        assertEquals(1, box.written.size());
        assertEquals(hex(frame(0x02, 0xA0)), written(0));
    }

    // Rules of the ffe3 frame: exact length, marker, address, repeated versions, statuses A8/A1/A0.
    @Test
    public void frameChecks() {
        // Copying 15 of the 16 values drops the checksum slot. The frame is ignored without an
        // answer, as the empty written list below shows.
        int[] shortFrame = Arrays.copyOf(frame(0x02, 0x60, 0xA8, 0), 15); // length says 2, one byte missing
        changed(FFE3, shortFrame);
        int[] noMarker = frame(0x02, 0x60, 0xA8);
        noMarker[0] = 0x54; // without the marker only a 14-byte packet is checked
        changed(FFE3, noMarker);
        // This is a valid frame from another address. It stores no status and gets no answer.
        TestApp.context().sendBroadcast(new Intent(NXBleService.ACTION_CHARACTERISTIC_CHANGED)
                .putExtra(NXBleService.EXTRA_ADDR, "AA:BB:CC:DD:EE:02").putExtra(NXBleService.EXTRA_UUID, FFE3)
                .putExtra(NXBleService.EXTRA_VALUE, bytes(frame(0x02, 0x60, 0xA9))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, TestApp.settings().getRemoteStatus());
        assertTrue(box.written.isEmpty());
        // Cut to 14 values, which drops its checksum slot, the unmarked packet is checked, fails,
        // and gets the A0 answer.
        changed(FFE3, Arrays.copyOf(noMarker, 14));
        assertEquals(hex(frame(0x02, 0xA0)), written(0));

        changed(FFE3, frame(0x02, 0xA3, 1, 2, 3));
        changed(FFE3, frame(0x02, 0xA3, 1, 2, 3)); // an unchanged version is not sent again
        TestApp.waitFor(() -> TestApp.backend.received("/beacon/fwver").size() == 1);
        changed(FFE3, frame(0x02, 0xA3, 1, 2, 4));
        TestApp.waitFor(() -> TestApp.backend.received("/beacon/fwver").size() >= 2);
        assertEquals(Arrays.asList("1.2.3", "1.2.4"), TestApp.backend.received("/beacon/fwver")
                .stream().map(m -> m.get("fwVersion")).collect(Collectors.toList()));

        changed(FFE3, frame(0x02, 0x60, 0xA9));
        changed(FFE3, frame(0x02, 0x60, 0xA1)); // success (2) is not stored
        assertEquals(1, TestApp.settings().getRemoteStatus());
        changed(FFE3, frame(0x02, 0x60, 0xA8));
        // A9 stores 1, A1 leaves the stored value alone, and A8 stores 0.
        assertEquals(0, TestApp.settings().getRemoteStatus());
        assertTrue(service.statusOk);
        changed(FFE3, frame(0x02, 0x60, 0xA0)); // error marks the link unhealthy
        assertFalse(service.statusOk);
        // None of the status frames after the A0 answer, not even the A0 status, made the app
        // write to the box.
        assertEquals(1, box.written.size());
    }

    // Rules of the scan and the ff8b pairing states: only a named device at the reserved address counts;
    // pair code written once, unknown states ignored, 1 before the link drops it.
    @Test
    public void scanAndPairingStates() {
        scan(MAC, null);
        scan("AA:BB:CC:DD:EE:02", "KEYBOX-0002");
        // A nameless device at the reserved address and a named device at another address both
        // leave found false.
        assertFalse(service.found);
        scanAndConnect();
        changed(FF8B, 4);
        changed(FF8B, 4);
        changed(FF8B, 7);
        assertEquals(1, box.calls.stream().filter(c -> c.startsWith("requestWritePairCode")).count());
        assertEquals(1, service.bleManager.state);
        changed(FF8B, 1);
        assertTrue(box.calls.contains("close " + MAC));
        // State 1 on ff8b moves bleManager.state from 1 to 4 and closes the box.
        assertEquals(4, service.bleManager.state);
        assertFalse(service.connected);
    }
}
