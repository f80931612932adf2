/*
 * Drives the whole app flow once under Robolectric and prints each stage. The stages are the intro
 * activity, its dialogs, the permission grant, the switch to MainActivity, the web page, a login
 * URL and a car-info URL. TestApp supplies the backend, the context and the stored settings.
 * settle and the polling loop turn queued main-looper work and background threads into a fixed,
 * printable sequence.
 */
package com.obtalor.tcms.tcms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obtalor.tcms.tcms.activity.IntroActivity;
import com.obtalor.tcms.tcms.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start, not a test (left out of the default run): starts the backend stand-in, launches the
 * app from its launcher intent under Robolectric, answers as a first-time user would and prints
 * what the user sees at each step. Run with: mvn -q -B test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The last dialog already printed, so settle reports each dialog only once.
     */
    private Dialog shown;

    @Test
    public void start() throws Exception {
        TestApp.reset();
        System.out.println("backend: " + TestApp.backend.baseUrl());
        Intent launch = TestApp.context().getPackageManager().getLaunchIntentForPackage(TestApp.context().getPackageName());
        System.out.println("launcher intent: " + launch.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        screen(intro);
        settle(intro);
        System.out.println("user confirms the permission notice");
        // Clicks button0 of the dialog that settle last recorded, which is the permission notice
        // at this point.
        shown.findViewById(R.id.button0).performClick();
        settle(intro);
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        System.out.println("user grants " + String.join(", ", asked));
        shadowOf(TestApp.context()).grantPermissions(asked);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so every requested
        // permission reads as granted.
        int[] granted = new int[asked.length];
        intro.onRequestPermissionsResult(0x5000, asked, granted);
        Intent next = null;
        // Polls in 10 ms steps, idling the main looper and sleeping so background threads can
        // progress, until some started intent names MainActivity; with no such intent it keeps
        // looping.
        while (next == null || next.getComponent() == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            next = shadowOf(intro).getNextStartedActivity();
        }
        System.out.println("step " + intro.currentStep + " opens MainActivity");
        // MainActivity is built from the captured intent because Robolectric records started
        // activities without launching them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        screen(main);
        WebView web = main.webView;
        String page = shadowOf(web).getLastLoadedUrl();
        System.out.println("web page: " + page);
        // onPageFinished is called by hand because the shadow web view loads nothing itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("intro view hidden: " + (main.introView.getVisibility() != android.view.View.VISIBLE));
        String login = "tcms://login?{\"autoLogin\":\"Y\",\"authKey\":\"AK-MEMBER-0001\",\"memberName\":\"Kim Minjun\"}";
        System.out.println("page logs the user in: " + login);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, login);
        // Waits until the login's background work has stored at least one reservation.
        TestApp.waitFor(() -> TestApp.settings().getReservationDatas().size() > 0);
        System.out.println("reservations stored: " + TestApp.settings().getReservationDatas().size());
        // The URL printed next is whatever the app loaded in answer to carinfo.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tcms://carinfo?{}");
        System.out.println("page gets: " + shadowOf(web).getLastLoadedUrl());
        TestApp.backend.stop();
    }

    /** Runs queued steps and prints each dialog the user would see. */
    private void settle(IntroActivity intro) {
        // At most 50 rounds of 20 ms, about one simulated second, before printing only the current
        // step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Dialog latest = ShadowDialog.getLatestDialog();
            // A dialog counts only if it differs from the one last printed and is still showing.
            if (latest != null && latest != shown && latest.isShowing()) {
                shown = latest;
                StringBuilder texts = new StringBuilder();
                collect(latest.getWindow().getDecorView(), texts);
                System.out.println("step " + intro.currentStep + " dialog:" + texts);
                return;
            }
        }
        System.out.println("step " + intro.currentStep);
    }

    /**
     * Walks the view tree depth first and appends each TextView's text in brackets; buttons are
     * TextViews, so their labels are included.
     */
    private static void collect(android.view.View view, StringBuilder texts) {
        if (view instanceof android.widget.TextView) {
            texts.append(" [").append(((android.widget.TextView) view).getText()).append("]");
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void screen(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName());
    }
}
