/*
 * reset is called in each test class's @Before. It stops the previous backend, starts a new one,
 * publishes its base URL as the tcms.server system property, and clears static singletons.
 * context, settings and save all go through the Robolectric application. waitFor is how the tests
 * wait for work that finishes on the main looper or on other threads.
 */
package com.obtalor.tcms.tcms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.beacon.BeaconManager;
import app.beacon.CoreManager;
import app.beacon.GpsManager;
import app.util.SettingDataStore;
import backend.BackendServer;

import com.google.android.gms.common.GoogleApiAvailability;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.NetworkManager;

import java.util.function.BooleanSupplier;

/** Shared set-up for the Robolectric runs: a fresh backend stand-in and fresh app singletons. */
public final class TestApp {
    /**
     * Public so tests can read what the backend received, as in received("/keybox/updateStat").
     */
    public static BackendServer backend;

    public static BackendServer reset() {
        if (backend != null) backend.stop();
        backend = BackendServer.start(0, null);
        System.setProperty("tcms.server", backend.baseUrl());
        // Static fields keep their values across tests in one JVM, so each manager and its cached
        // location state are dropped here.
        NetworkManager.removeInstance();
        BeaconManager.instance = null;
        GpsManager.instance = null;
        GpsManager.locationManager = null;
        GpsManager.lastLocation = null;
        GpsManager.bestProvider = null;
        CoreManager.clear();
        GoogleApiAvailability.setStatusForTest(0);
        // BLE is declared available, so code that checks FEATURE_BLUETOOTH_LE takes its BLE path.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return backend;
    }

    public static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SettingData settings() {
        // Each call goes back to SettingDataStore, so a test that changes the returned object
        // calls save, as SmartKeyTest.setUp does.
        return SettingDataStore.load(context());
    }

    public static void save(SettingData data) {
        SettingDataStore.save(context(), data);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds of real time. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before every check so callbacks posted from other threads get
            // run. The 10 ms sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null when the dialog has no view with that id.
        return view == null ? null : view.getText().toString();
    }
}
