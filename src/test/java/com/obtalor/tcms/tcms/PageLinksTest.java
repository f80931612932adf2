package com.obtalor.tcms.tcms;

import static com.obtalor.tcms.tcms.MainPage.base;
import static com.obtalor.tcms.tcms.MainPage.last;
import static com.obtalor.tcms.tcms.MainPage.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import app.beacon.GpsManager;
import app.util.CommonUtils;

import com.obtalor.tcms.tcms.activity.DebugActivity;
import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.beacon.BeaconService;
import com.obtalor.tcms.tcms.datas.GPSData;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.datas.ReservationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The tcms:// links the page opens: login / logout, page helpers and the state the page asks for. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {
    /**
     * Set only by stateToThePage and null in every other test, yet tearDown hands it to
     * MainPage.stop either way.
     */
    private ServiceController<BeaconService> beacon;
    /**
     * Filled by gps(). JUnit builds a new instance for each test, so the list starts empty every
     * time.
     */
    private final List<Thread> lookups = new ArrayList<>();

    @Before
    public void setUp() {
        // Every assertion below reads state written only by the links the test itself sends, so
        // each test starts from the reset state.
        TestApp.reset();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Stops the beacon before the looper is drained, so the service posts nothing after the
        // drain.
        MainPage.stop(beacon);
        // Each gps link starts a provider lookup that posts to the main looper: let them end here.
        for (Thread lookup : lookups) {
            // Interrupting ends any wait inside the lookup, and join makes sure the thread is gone
            // before its last posts are run below.
            lookup.interrupt();
            lookup.join();
        }
        // Runs whatever the finished lookups queued, while this test's activity still exists.
        idle();
    }

    private void gps(MainActivity main) {
        // The gps link takes an empty JSON object, and its answer reaches the page as a
        // javascript: call.
        link(main, "tcms://gps?{}");
        // GpsManager is a singleton, so this is the thread the link just started; it may be null,
        // leaving nothing to join.
        Thread lookup = GpsManager.getInstance().locationThread;
        if (lookup != null) lookups.add(lookup);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, such as dialogs that the handlers show
        // through a post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Login stores auto-login, key and name and fetches the reservations; logout clears them. */
    @Test
    public void loginStoresMemberAndFetchesReservationsLogoutClearsThem() {
        MainActivity main = MainPage.open();
        // autoLogin "Y" is expected to become isLoginAuto() true, and the authKey here is the
        // value of MainPage.KEY.
        link(main, "tcms://login?{\"autoLogin\":\"Y\",\"authKey\":\"AK-MEMBER-0001\",\"memberName\":\"Kim Minjun\"}");
        SettingData data = TestApp.settings();
        assertTrue(data.isLoginAuto());
        assertEquals(MainPage.KEY, data.getUserAuthKey());
        assertEquals("Kim Minjun", data.getUserName());
        // The reservations arrive from the test backend asynchronously, so the test polls until
        // both are stored rather than asserting at once.
        TestApp.waitFor(() -> TestApp.settings().getReservationDatas().size() == 2);
        assertEquals("R1001", TestApp.settings().getReservationDatas().get(0).getReservId());

        // logout carries nothing after the '?'.
        link(main, "tcms://logout?");
        data = TestApp.settings();
        assertFalse(data.isLoginAuto());
        assertNull(data.getUserAuthKey());
        // Accepts a null list or an empty one, so the check holds however logout clears the list.
        assertTrue(data.getReservationDatas() == null || data.getReservationDatas().isEmpty());
        // After logout the WebView loads the main page under base(). PageUrlShadow keeps that page
        // URL rather than a later script.
        assertEquals(base() + "/main", last(main));
    }

    /** Popup buttons run the page's scripts, toast, config, browser, market and developer mode. */
    @Test
    public void pageHelpers() {
        MainActivity main = MainPage.open();
        // In the JSON the message holds a backslash followed by n, not a newline. The dialog shows
        // a real line break, so the handler turns that two-character pair into one.
        link(main, "tcms://popup?{\"title\":\"안내\",\"message\":\"첫 줄\\\\n둘째 줄\",\"buttonName\":[\"예\",\"아니오\"],"
                + "\"buttonScript\":[\"TcmsWeb.yes()\",\"TcmsWeb.no()\"]}");
        // The dialog is shown through the main looper and exists only after idling.
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("안내", TestApp.text(popup, R.id.title));
        assertEquals("첫 줄\n둘째 줄", TestApp.text(popup, R.id.contents));
        // With two buttons, button1 carries the second name. Clicking it loads the second script
        // prefixed with javascript:.
        assertEquals("아니오", TestApp.text(popup, R.id.button1));
        popup.findViewById(R.id.button1).performClick();
        assertEquals("javascript:TcmsWeb.no()", last(main));
        link(main, "tcms://popup?{\"title\":\"t\",\"message\":\"m\",\"buttonName\":[\"확인\"],\"buttonScript\":[\"TcmsWeb.ok()\"]}");
        idle();
        // With a single button, the only name and script land on button0.
        ShadowDialog.getLatestDialog().findViewById(R.id.button0).performClick();
        assertEquals("javascript:TcmsWeb.ok()", last(main));

        link(main, "tcms://toast?{\"msg\":\"저장되었습니다\"}");
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());

        // An empty config is a query. Auto-connect starts on, so the page gets connect "A".
        link(main, "tcms://config?{}");
        assertEquals("javascript:TcmsWeb.config('{\"connect\":\"A\"}')", last(main));
        // Sending connect "M" turns auto-connect off, and the next query reports "M".
        link(main, "tcms://config?{\"connect\":\"M\"}");
        assertFalse(TestApp.settings().isAutoConnect());
        link(main, "tcms://config?{}");
        assertEquals("javascript:TcmsWeb.config('{\"connect\":\"M\"}')", last(main));

        link(main, "tcms://openBrowser?{\"url\":\"https://www.example.com/event\"}");
        // getNextStartedActivity consumes the intent, so each started activity is read once and in
        // order.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
        // Only the scheme and the end of the address are checked, with the full string as the
        // failure message.
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("www.example.com/event"));

        link(main, "tcms://goMarket?{}");
        // The market link names the app's own package.
        assertEquals("market://details?id=com.obtalor.tcms.tcms", shadowOf(main).getNextStartedActivity().getDataString());

        link(main, "tcms://devmode");
        // devmode starts DebugActivity from the application context rather than the activity, so
        // the intent is read from that context's shadow.
        Intent dev = shadowOf(TestApp.context()).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), dev.getComponent().getClassName());
    }

    /**
     * The model and beacon name are derived from the id: "R1001" gives "model R1001" and
     * "KEYBOX-R1001", which carinfo then reports.
     */
    private static ReservationData reservation(String id, String car, String end) {
        ReservationData r = new ReservationData();
        r.setReservId(id);
        r.setCarNumber(car);
        r.setModelName("model " + id);
        r.setBeaconName("KEYBOX-" + id);
        r.setResEndTime(end);
        return r;
    }

    private static void store(ReservationData... reservations) {
        SettingData data = TestApp.settings();
        // List.of is immutable, so settings get a mutable ArrayList copy.
        data.setReservationDatas(new ArrayList<>(List.of(reservations)));
        // Saved back so the app's next read of the settings sees the list.
        TestApp.save(data);
    }

    private static void grantLocation() {
        // Granted on the application context's shadow, which is where the gps link finds it.
        shadowOf(TestApp.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Car number, model, beacon id and link state; smart-key state; GPS position or the stored / default one. */
    @Test
    public void stateToThePage() {
        // R0901 ended in 2020 and R1001 ends in 2099, so carinfo must describe R1001, the first
        // one not ended.
        store(reservation("R0901", "34나7890", "2020-05-10 14:00:00"), reservation("R1001", "12가3456", "2099-12-31 23:00:00"));
        // The beacon service runs before the page opens. Its connected field decides signalLev and
        // the smartkey answer.
        beacon = MainPage.beacon();
        MainActivity main = MainPage.open();
        link(main, "tcms://carinfo?{}");
        assertEquals("javascript:TcmsWeb.carinfo('{\"carNum\":\"12가3456\",\"carModel\":\"model R1001\","
                + "\"beaconId\":\"KEYBOX-R1001\",\"signalLev\":\"연결안됨\"}')", last(main));
        link(main, "tcms://smartkey?");
        assertEquals("javascript:TcmsWeb.smartkey('{\"connected\":\"N\"}')", last(main));

        // Setting the field directly turns signalLev to the connected text and smartkey to "Y".
        beacon.get().connected = true;
        link(main, "tcms://carinfo?{}");
        assertTrue(last(main), last(main).endsWith("\"signalLev\":\"연결됨\"}')"));
        link(main, "tcms://smartkey?");
        assertEquals("javascript:TcmsWeb.smartkey('{\"connected\":\"Y\"}')", last(main));

        grantLocation();
        // With permission granted and no stored position or fix, the page gets the default
        // coordinates, lon before lat.
        gps(main);
        assertEquals("javascript:TcmsWeb.gps('{\"lon\":127.0059104,\"lat\":37.5630681}')", last(main));
        SettingData data = TestApp.settings();
        GPSData stored = new GPSData();
        stored.setLatitude(35.1796);
        stored.setLongitude(129.0756);
        // Once saved, a stored GPSData is answered in place of the default.
        data.setGpsData(stored);
        TestApp.save(data);
        gps(main);
        assertEquals("javascript:TcmsWeb.gps('{\"lon\":129.0756,\"lat\":35.1796}')", last(main));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.4979);
        fix.setLongitude(127.0276);
        // A fix fed through the manager's listener wins over the stored position on the next gps
        // link.
        GpsManager.getInstance().locationListener.onLocationChanged(fix);
        gps(main);
        assertEquals("javascript:TcmsWeb.gps('{\"lon\":127.0276,\"lat\":37.4979}')", last(main));
    }

    /** GPS rules: no permission asks for it (a refusal explains why); location off offers the settings. */
    @Test
    public void gpsLinkAsksForPermissionAndLocationService() {
        MainActivity main = MainPage.open();
        gps(main);
        // Without the location permission the link requests it with request code 8192.
        assertEquals(8192, shadowOf(main).getLastRequestedPermission().requestCode);
        // A denial shows a dialog that explains why location is needed; it appears only once the
        // looper has run.
        main.onRequestPermissionsResult(8192, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        Dialog denied = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_permission_location), TestApp.text(denied, R.id.contents));

        grantLocation();
        LocationManager locations = (LocationManager) TestApp.context().getSystemService(Context.LOCATION_SERVICE);
        // With permission granted but the GPS provider off, the page still gets the default
        // position, and a dialog offers the settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps(main);
        assertEquals("javascript:TcmsWeb.gps('{\"lon\":127.0059104,\"lat\":37.5630681}')", last(main));
        idle();
        Dialog gpsOff = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_gps_contents), TestApp.text(gpsOff, R.id.contents));
        // button1 opens the location source settings for a result with request code 0.
        gpsOff.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(0, settings.requestCode);
    }

    /** The reservation choice: the first one not ended; an unreadable end counts as not ended; null for none. */
    @Test
    public void currentReservationRule() {
        ReservationData ended = reservation("R0901", "34나7890", "2020-05-10 14:00:00");
        ReservationData unreadable = reservation("R0950", "56다1234", "곧");
        ReservationData open = reservation("R1001", "12가3456", "2099-12-31 23:00:00");
        assertSame(open, CommonUtils.getCurrentReservation(List.of(ended, open)));
        // An end time that can't be parsed counts as not ended. List order decides, not end time,
        // so R0950 wins over the later R1001.
        assertSame(unreadable, CommonUtils.getCurrentReservation(List.of(ended, unreadable, open)));
        // A list of ended reservations, an empty list and null all give null.
        assertNull(CommonUtils.getCurrentReservation(List.of(ended)));
        assertNull(CommonUtils.getCurrentReservation(new ArrayList<>()));
        assertNull(CommonUtils.getCurrentReservation(null));
    }
}
