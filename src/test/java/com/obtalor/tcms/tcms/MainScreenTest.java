/*
 * Robolectric tests of MainActivity's screen behaviour: the main page load and its headers, the
 * back key, postponed-return dialogs and location settings. Each test resets TestApp, seeds
 * SettingData, opens the activity and drives the web view through MainPage, which calls the
 * activity's own WebViewClient. Results are read back from the shadow web view, the latest dialog
 * or toast, started intents and stored settings. idle, awaitDialog and TestApp.waitFor drain the
 * work the activity posts or does off the main thread.
 */
package com.obtalor.tcms.tcms;

import static com.obtalor.tcms.tcms.MainPage.base;
import static com.obtalor.tcms.tcms.MainPage.last;
import static com.obtalor.tcms.tcms.MainPage.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;

import app.beacon.GpsManager;

import com.obtalor.tcms.tcms.activity.IntroActivity;
import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.datas.MessageData;
import com.obtalor.tcms.tcms.datas.SettingData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** MainActivity's own screen: the main page, the back key, postponed returns and location settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // Each test starts from clean settings and a fresh backend.
        TestApp.reset();
    }

    private static void idle() {
        // Runs the tasks already posted on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocationManager locations() {
        return (LocationManager) TestApp.context().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A GPS-provider location with the given coordinates, fed directly to the location listener.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** The main page with the app headers and the stored key; initauthfail loads the chat page. */
    @Test
    public void mainPageLoadsWithAppHeadersAndFirstLoadHidesIntro() {
        // The stored key must come back as the AuthKey header.
        MainPage.login(MainPage.KEY);
        MainActivity main = MainPage.open();

        // Without initauthfail the activity loads /main on the backend's base URL.
        assertEquals(base() + "/main", last(main));
        Map<String, String> headers = shadowOf(main.webView).getLastAdditionalHttpHeaders();
        assertEquals("TCMS", headers.get("App-Name"));
        assertEquals("Customer", headers.get("App-Type"));
        assertEquals("1.0.0", headers.get("App-Version"));
        assertEquals("Android", headers.get("Device-Platform"));
        assertEquals(MainPage.KEY, headers.get("AuthKey"));
        assertNotNull(headers.get("App-Time"));

        // The intro overlay stays until the first page finishes loading.
        assertEquals(View.VISIBLE, main.introView.getVisibility());
        loaded(main, base() + "/main");
        idle();
        assertEquals(View.GONE, main.introView.getVisibility());

        // Plain http parts of a secure page stay out; a certificate error is refused, confirmed or not.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.webView.getSettings().getMixedContentMode());
        List<String> answers = new ArrayList<>();
        // Records which answer the activity gives the handler, so the test can check it never
        // proceeds.
        SslErrorHandler certificate = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        shadowOf(main.webView).getWebViewClient().onReceivedSslError(main.webView, certificate, null);
        // Pressing the positive button still ends in cancel, so the page never proceeds on a bad
        // certificate.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("cancel"), answers);

        // initauthfail 1 is what IntroActivity sends after a failed version check.
        Intent failed = new Intent(TestApp.context(), MainActivity.class).putExtra("initauthfail", 1);
        MainActivity chat = Robolectric.buildActivity(MainActivity.class, failed).setup().get();
        // Only the prefix is checked, as the query part varies.
        assertTrue(last(chat), last(chat).startsWith("https://design.happytalkio.com/chatting?"));
        // The chat page is another site's: a link to the app from it runs no command.
        MainPage.link(chat, "tcms://logout?");
        // The stored key is unchanged, so the logout command did not run.
        assertEquals(MainPage.KEY, TestApp.settings().getUserAuthKey());
    }

    /** Two presses on the main page exit; a top-level page goes back to main. */
    @Test
    public void backKeyExitsFromMainAndReturnsToMainFromTopLevelPage() {
        MainActivity main = MainPage.open();
        // /smartkey is a top-level page, so back loads main instead of finishing.
        loaded(main, base() + "/smartkey");
        main.onBackPressed();
        assertEquals(base() + "/main", last(main));
        assertFalse(main.isFinishing());

        loaded(main, base() + "/main");
        // The first press on main only shows a toast.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.toast_finish_app), ShadowToast.getTextOfLatestToast());
        // A second press within two seconds finishes and starts IntroActivity with AppExit true.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("AppExit", false));
    }

    /** The back-key page rules: which pages are main pages, which are top-level, and the rest. */
    @Test
    public void backKeyPageRules() {
        MainActivity main = MainPage.open();
        // The bare base URL, queries, a main path with a query, the login page and the chat site
        // all count as main pages.
        String[] mainPages = {base(), base() + "?ref=push", base() + "/main?tab=2", base() + "/member/login",
                "https://design.happytalkio.com/chatting?siteId=1"};
        for (String page : mainPages) {
            loaded(main, page);
            String before = last(main);
            int toasts = ShadowToast.shownToastCount();
            main.onBackPressed();
            // Each press on a main page adds exactly one toast and loads nothing new.
            assertEquals(page, toasts + 1, ShadowToast.shownToastCount());
            assertEquals(page, before, last(main));
            // A first press is forgotten after 2 seconds, so the next one only warns again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        }
        assertFalse(main.isFinishing());

        // Top-level pages still count with a query or a sub-path; back on any of them loads /main.
        String[] topLevel = {"/reservation", "/smartkey?car=1", "/mypage", "/reservation/map", "/reservation/schedule"};
        for (String page : topLevel) {
            loaded(main, base() + page);
            // Loading about:blank first shows that back itself loads /main, rather than the URL
            // just being left over.
            main.webView.loadUrl("about:blank");
            main.onBackPressed();
            assertEquals(page, base() + "/main", last(main));
        }

        // Any other page steps back through the page's script, and only when there is history.
        loaded(main, base() + "/mypage/R1001/info");
        main.webView.loadUrl("about:blank");
        // Without history, back does nothing and about:blank stays the last URL.
        shadowOf(main.webView).setCanGoBack(false);
        main.onBackPressed();
        assertEquals("about:blank", last(main));
        shadowOf(main.webView).setCanGoBack(true);
        main.onBackPressed();
        // With history, the activity asks the page's script to go back rather than calling the web
        // view.
        assertEquals("javascript:TcmsWeb.goBack()", last(main));
        assertFalse(main.isFinishing());
    }

    /**
     * Stores a logged-in member with a postpone type, reservation id and message, as after a delay
     * push; types 1 and 2 give different dialogs below.
     */
    private static void postpone(int type) {
        SettingData data = TestApp.settings();
        data.setLoginAuto(true);
        data.setUserAuthKey(MainPage.KEY);
        data.setPostponeType(type);
        data.setPostponeReservationId("R1001");
        MessageData message = new MessageData();
        message.setTitle("반납 지연");
        message.setMessage("이전 사용자의 반납이 늦어지고 있습니다.");
        data.setMessageData(message);
        TestApp.save(data);
    }

    private static Dialog awaitDialog(Dialog previous) {
        // Waits for a showing dialog other than previous, since the activity shows it
        // asynchronously.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** After a delay push, the resumed main screen shows the postpone dialog with the other user's contact. */
    @Test
    public void postponedReturnShowsDialogWhoseButtonsDialOrOpenTheReservation() {
        postpone(1);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(TestApp.context(), MainActivity.class)).setup();
        MainActivity main = controller.get();
        // null as previous accepts any dialog that is showing.
        Dialog dialog = awaitDialog(null);
        assertEquals("반납 지연", TestApp.text(dialog, R.id.title));
        assertEquals("이전 사용자의 반납이 늦어지고 있습니다.", TestApp.text(dialog, R.id.contents));
        assertEquals("고객센터 연결", TestApp.text(dialog, R.id.button1));
        // The second button combines the other user's name with the next reservation time from the
        // backend's data.
        assertEquals("다음 사용자(Park Jiho)에게 연락하기\n\n다음 예약시간 23:30~", TestApp.text(dialog, R.id.button2));
        SettingData cleared = TestApp.settings();
        // Showing the dialog clears the postpone fields, so a later resume does not show it again.
        assertEquals(0, cleared.getPostponeType());
        assertNull(cleared.getPostponeReservationId());

        dialog.findViewById(R.id.button2).performClick();
        // The second button dials the other user's number.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-3333-4444", dial.getDataString());
        assertFalse(dialog.isShowing());

        postpone(2);
        // Resuming is what checks the stored postpone state again.
        controller.pause().resume();
        dialog = awaitDialog(dialog);
        assertEquals("예약 확인", TestApp.text(dialog, R.id.button1));
        assertEquals("이전 사용자(Lee Seoyeon)에게 연락하기", TestApp.text(dialog, R.id.button2));
        dialog.findViewById(R.id.button1).performClick();
        // In type 2 the first button opens the reservation's info page.
        assertEquals(base() + "/mypage/R1001/info", last(main));
    }

    /** Postpone rules: the "me" dialog's middle button dials the center; without a key nothing is asked. */
    @Test
    public void postponeRules() {
        postpone(1);
        MainActivity main = MainPage.open();
        Dialog dialog = awaitDialog(null);
        // In type 1 the middle button dials the service center.
        dialog.findViewById(R.id.button1).performClick();
        assertEquals("tel:15880000", shadowOf(main).getNextStartedActivity().getDataString());

        postpone(2);
        SettingData noKey = TestApp.settings();
        // With no key nothing is asked and no dialog opens, yet the postpone type is still
        // cleared.
        noKey.setUserAuthKey(null);
        TestApp.save(noKey);
        MainPage.open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The latest dialog is still the one from the first part.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(0, TestApp.settings().getPostponeType());
    }

    /** Location off asks for the settings resolution, a refusal shows the advice; pause stores the fix. */
    @Test
    public void locationOffAsksForSettingsAndPauseStoresLastFix() {
        // With both providers off, the activity must ask for a location-settings resolution.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(TestApp.context(), MainActivity.class)).setup();
        MainActivity main = controller.get();
        idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        assertNotNull(request);
        // The activity's request code; the same code must be passed back to onActivityResult.
        assertEquals(1001, request.requestCode);

        // Refusing the resolution shows the advice dialog.
        main.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        Dialog advice = awaitDialog(null);
        assertEquals("권고", TestApp.text(advice, R.id.title));
        assertEquals("차량과의 연결을 위해 GPS를 활성화 해 주시기 바랍니다.", TestApp.text(advice, R.id.contents));

        // Feeds a fix directly to GpsManager's listener; pause then writes the last fix to
        // settings.
        GpsManager.getInstance().locationListener.onLocationChanged(fix(37.4979, 127.0276));
        controller.pause();
        SettingData stored = TestApp.settings();
        assertEquals(37.4979, stored.getGpsData().getLatitude(), 1e-9);
        assertEquals(127.0276, stored.getGpsData().getLongitude(), 1e-9);
    }

    /** Location rules: providers on ask nothing; a zero or negative fix does not replace the stored one. */
    @Test
    public void locationRules() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(TestApp.context(), MainActivity.class)).setup();
        idle();
        // Providers are on by default, so no resolution is requested.
        assertNull(shadowOf(controller.get()).getLastIntentSenderRequest());

        GpsManager.getInstance().locationListener.onLocationChanged(fix(35.1, 129.0));
        controller.pause().resume();
        // A fix of exactly 0, 0 does not replace the stored one.
        GpsManager.getInstance().locationListener.onLocationChanged(fix(0, 0));
        controller.pause().resume();
        // A negative coordinate is also rejected, so the next pause still stores 35.1, 129.0.
        GpsManager.getInstance().locationListener.onLocationChanged(fix(-33.9, 151.2));
        controller.pause();
        assertEquals(35.1, TestApp.settings().getGpsData().getLatitude(), 1e-9);
        assertEquals(129.0, TestApp.settings().getGpsData().getLongitude(), 1e-9);
    }
}
