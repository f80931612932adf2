/*
 * Shared helpers for the MainActivity tests. open builds a fully set-up MainActivity from the
 * current settings. link and loaded feed URLs to the web view's own client as if the page had
 * navigated, and last reads what the activity loaded. beacon and stop start and end a
 * BeaconService, whose worker thread would otherwise keep running between tests.
 */
package com.obtalor.tcms.tcms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.beacon.BeaconService;
import com.obtalor.tcms.tcms.datas.SettingData;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Shared steps for the MainActivity tests: the page's part (links, page loads) and set-up state. */
final class MainPage {
    /**
     * A member key the local backend knows.
     */
    static final String KEY = "AK-MEMBER-0001";

    static String base() {
        return TestApp.backend.baseUrl();
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(TestApp.context(), MainActivity.class)).setup().get();
    }

    /** The page opens a link, as WebViewEx's client sees it. */
    static void link(MainActivity main, String url) {
        // Calls the client the activity installed on its web view, so the app's own URL handling
        // runs.
        shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, url);
    }

    static void loaded(MainActivity main, String url) {
        // Lets a test mark a page as finished loading without a real network load.
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, url);
    }

    static String last(MainActivity main) {
        return shadowOf(main.webView).getLastLoadedUrl();
    }

    /** Stores a logged-in member with auto-login. */
    static void login(String key) {
        SettingData data = TestApp.settings();
        data.setLoginAuto(true);
        data.setUserAuthKey(key);
        TestApp.save(data);
    }

    /** A running beacon service registered with BeaconManager (its worker thread started). */
    static ServiceController<BeaconService> beacon() {
        // create then startCommand, which starts the service's worker thread.
        return Robolectric.buildService(BeaconService.class).create().startCommand(0, 0);
    }

    static void stop(ServiceController<BeaconService> controller) {
        if (controller == null) return;
        BeaconService service = controller.get();
        // Clearing running ends the worker loop; notify wakes the thread if it is waiting on
        // itself, and notify needs that monitor held, hence the synchronized block.
        service.running = false;
        if (service.workerThread != null) {
            synchronized (service.workerThread) {
                service.workerThread.notify();
            }
        }
    }
}
