/*
 * Drives MainActivity against the backend started by TestApp.reset and checks where its
 * reservation fetch ends up: in the stored settings and in BeaconService. Each test first logs in
 * with an auth key through MainPage, and that key decides the backend's answer, as the assertions
 * show. MainPage.KEY gives R1001 and R0901, AK-UNKNOWN makes the request fail, and AK-MEMBER-0002
 * gives an empty list. The beacon field is shared between a test and tearDown.
 */
package com.obtalor.tcms.tcms;

import static com.obtalor.tcms.tcms.MainPage.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.beacon.BeaconService;
import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.datas.ReservationData;
import com.obtalor.tcms.tcms.network.request.ReservationsRequestDto;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The reservations MainActivity asks for: stored and handed to the beacon service; a failure offers a retry. */
@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {
    /**
     * Only the first test sets this. JUnit builds a new instance for each test, so in the other
     * tests tearDown hands MainPage.stop a null.
     */
    private ServiceController<BeaconService> beacon;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @After
    public void tearDown() {
        MainPage.stop(beacon);
    }

    /**
     * Joins the stored reservation ids with spaces, in stored order. For the default key's answer
     * this gives "R1001 R0901".
     */
    private static String ids() {
        StringBuilder ids = new StringBuilder();
        for (ReservationData r : TestApp.settings().getReservationDatas()) ids.append(r.getReservId()).append(' ');
        return ids.toString().trim();
    }

    /** Once the beacon service is up, /reservations fills the stored list and the service gets the current one. */
    @Test
    public void reservationsAreStoredAndTheBeaconServiceGetsTheCurrentOne() {
        MainPage.login(MainPage.KEY);
        beacon = MainPage.beacon();
        // The service holds nothing before the page opens, so the reservation checked below can
        // only come from the page's own fetch.
        assertNull(beacon.get().reservation);
        MainPage.open();
        // The fetch answers asynchronously, so waitFor keeps idling the main looper until the
        // service has been handed a reservation.
        TestApp.waitFor(() -> beacon.get().reservation != null);
        assertEquals("R1001", beacon.get().reservation.getReservId());
        assertEquals("AA:BB:CC:DD:EE:01", beacon.get().reservation.getBtAddress());
        // Both fetched reservations are stored in the backend's order, while the service gets only
        // R1001.
        assertEquals("R1001 R0901", ids());
    }

    /** A failed request opens dialog 2 whose button asks again; an answer without reservations clears the stored ones. */
    @Test
    public void failureOpensDialogWhoseButtonRetries() {
        // The backend does not know this key, so the reload requested by the link fails.
        MainPage.login("AK-UNKNOWN");
        MainActivity main = MainPage.open();
        link(main, "tcms://reservation?{\"command\":\"reload\"}");
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_request_reservation_fail), TestApp.text(failed, R.id.contents));

        // The known key is restored before the click, so it is the retry, not the first request,
        // that succeeds.
        MainPage.login(MainPage.KEY);
        failed.findViewById(R.id.button0).performClick();
        TestApp.waitFor(() -> TestApp.settings().getReservationDatas().size() == 2);
        assertEquals("R1001 R0901", ids());

        // This key gets an answer with no reservations, and the reload replaces the two stored
        // entries with that empty list.
        MainPage.login("AK-MEMBER-0002");
        link(main, "tcms://reservation?{\"command\":\"reload\"}");
        TestApp.waitFor(() -> TestApp.settings().getReservationDatas().isEmpty());
    }

    /** A request cancelled with the id its request call returned never calls back. */
    @Test
    public void cancelledRequestNeverCallsBack() throws InterruptedException {
        MainPage.login(MainPage.KEY);
        List<String> answered = new ArrayList<>();
        NetworkManager network = NetworkManager.getInstance();
        // request returns the id that cancelJsonRequest takes, and the first request is cancelled
        // right after it is issued.
        network.cancelJsonRequest(network.request(TestApp.context(), new ReservationsRequestDto(), null, answer("cancelled", answered)));
        network.request(TestApp.context(), new ReservationsRequestDto(), null, answer("kept", answered));
        TestApp.waitFor(() -> answered.contains("kept"));
        // Once the kept answer has arrived, the sleep and a further idle give any late callback of
        // the cancelled request time to land before the list is compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("kept"), answered);
    }

    /**
     * Success and failure both record the name, so a callback of the cancelled request shows up
     * whichever way it ends.
     */
    private static NetworkManager.NetworkResultListener answer(String name, List<String> answered) {
        return new NetworkManager.NetworkResultListener() {
            @Override
            public void onNetworkComplete(ResponseDto responseDto) {
                answered.add(name);
            }

            @Override
            public void onNetworkFail(int errorCode, String errorMessage) {
                answered.add(name);
            }
        };
    }
}
