/*
 * Robolectric tests for the debug screen and the beacon overlay on the main screen. Each test
 * starts from TestApp.reset(), seeds SettingData through TestApp.save, then drives DebugActivity
 * or MainActivity. Results are read back through TestApp.settings() and the overlay text. A
 * BeaconService started with MainPage.beacon() and the last MainActivity opened are kept in
 * fields. That lets tearDown stop the service's worker thread and clear the overlay flag whichever
 * test ran.
 */
package com.obtalor.tcms.tcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import com.obtalor.tcms.tcms.activity.DebugActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The debug screen and the debug overlay on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {
    /**
     * Held across the test so tearDown can stop it; it stays null in tests that start no service,
     * which MainPage.stop accepts.
     */
    private ServiceController<BeaconService> beacon;
    /**
     * Kept so tearDown can clear beaconDebugOn on whichever MainActivity the test opened last.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Restores the shared app state so settings saved by another test do not leak in.
        TestApp.reset();
    }

    @After
    public void tearDown() {
        // Null when the test failed before opening the main screen.
        if (main != null) main.beaconDebugOn = false;
        // Ends the beacon worker loop; a null controller returns at once.
        MainPage.stop(beacon);
    }

    /** The password unlocks the panel (a wrong one does not); server type and beacon debug are saved; the overlay shows the beacon state. */
    @Test
    public void passwordUnlocksPanelChoicesAreSavedAndOverlayShowsBeaconState() {
        // Its end time lies far ahead, and its id, car number and Bluetooth address reappear in
        // the debug text and the overlay below.
        ReservationData reservation = new ReservationData();
        reservation.setReservId("R1001");
        reservation.setCarNumber("12가3456");
        reservation.setBtAddress("AA:BB:CC:DD:EE:01");
        reservation.setResEndTime("2099-12-31 23:00:00");
        SettingData data = TestApp.settings();
        data.setReservationDatas(new ArrayList<>(java.util.List.of(reservation)));
        TestApp.save(data);

        // setup() runs create, start and resume, so the reservation text is already filled in.
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        DebugActivity debug = controller.get();
        // One line per field, each ended by a newline, in id, car number, address order.
        assertEquals("R1001\n12가3456\nAA:BB:CC:DD:EE:01\n", debug.reservationText.getText().toString());
        // A password one character short must be refused with a toast and leave the panel hidden.
        debug.passwordInput.setText("qwer12345");
        debug.findViewById(R.id.bt_enter_pass).performClick();
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, debug.debugLayout.getVisibility());
        debug.passwordInput.setText("qwer123456");
        debug.findViewById(R.id.bt_enter_pass).performClick();
        assertEquals(View.VISIBLE, debug.debugLayout.getVisibility());
        assertEquals(View.GONE, debug.enterLayout.getVisibility());

        ((RadioButton) debug.findViewById(R.id.rb_dev2)).performClick();
        debug.beaconToggle.performClick();
        // Pausing is what writes the choices to SettingData; the asserts read them back from
        // storage, not from the activity.
        controller.pause();
        assertEquals(1, TestApp.settings().getServerType());
        assertTrue(TestApp.settings().getBeaconDebug());

        // The service must be running before MainActivity opens so the overlay has beacon state to
        // show.
        beacon = MainPage.beacon();
        main = MainPage.open();
        assertEquals(View.VISIBLE, main.debugView.getVisibility());
        // The overlay is filled in asynchronously from the beacon side, so the test waits for
        // "Mac" before reading it.
        TestApp.waitFor(() -> main.debugView.getText().toString().contains("Mac"));
        String overlay = main.debugView.getText().toString();
        // Only the start, one line and the end are fixed; the connection state in between may
        // vary.
        assertTrue(overlay, overlay.startsWith("Mac : AA:BB:CC:DD:EE:01\nState(S/C) : "));
        assertTrue(overlay, overlay.contains("\nThread Status : true"));
        assertTrue(overlay, overlay.endsWith("\n Server Type : 1\n Reserve Id : R1001"));
    }

    /** Overlay rules: off without beacon debug; "No Reserve" for a service without a reservation. */
    @Test
    public void overlayRules() {
        // With default settings beacon debug is off, so the overlay stays hidden and the flag
        // false.
        main = MainPage.open();
        assertEquals(View.GONE, main.debugView.getVisibility());
        assertFalse(main.beaconDebugOn);

        SettingData data = TestApp.settings();
        data.setBeaconDebug(true);
        TestApp.save(data);
        // No reservation is stored in this test, so the running service has none to report.
        beacon = MainPage.beacon();
        main = MainPage.open();
        TestApp.waitFor(() -> main.debugView.getText().toString().startsWith("No Reserve"));
        // Server type 2 is the default when nothing was chosen, and the missing reservation id
        // prints as null.
        assertEquals("No Reserve\n Server Type : 2\n Reserve Id : null", main.debugView.getText().toString());
    }
}
