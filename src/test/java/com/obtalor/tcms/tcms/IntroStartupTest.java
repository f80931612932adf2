/*
 * Robolectric tests for IntroActivity's start-up sequence. The activity advances an integer
 * currentStep through device checks, permissions, push token, Play services, the version check and
 * auto-login, posting each step to the main looper. The helpers created, launch and runSteps build
 * the activity and drain the looper one task at a time. This lets a test stop at a step, inspect
 * its dialog, then click a button or feed a result. Settings and the local backend are shared
 * through TestApp: notFirstRun, storeToken, login and serveAppInfo prepare them before a launch.
 * mainStartedBy and until poll for results produced off the main thread, with a wall-clock limit.
 */
package com.obtalor.tcms.tcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import backend.BackendServer;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obtalor.tcms.tcms.activity.IntroActivity;
import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.beacon.NnService;
import com.obtalor.tcms.tcms.datas.SettingData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** IntroActivity's start-up: checks, push token, version check, auto-login. */
@RunWith(RobolectricTestRunner.class)
public class IntroStartupTest {
    /**
     * The four permissions the intro requests, in the order the request must list them; tests
     * grant or deny all of them at once.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set by created(), so launch and the tests drive the lifecycle of the most recent
     * IntroActivity.
     */
    private ActivityController<IntroActivity> controller;

    @Before
    public void setUp() {
        // Each test starts from clean settings, a fresh backend and default device state.
        TestApp.reset();
    }

    @Test
    public void firstRunGoesThroughStepsOneToEightInOrderToTheVersionCheck() {
        // Only onCreate has run, so the recorded steps begin at 1.
        IntroActivity intro = created();
        List<Integer> steps = new ArrayList<>();
        // On a clean device steps 1 to 5 pass, then the first-run notice holds the flow before
        // step 6.
        runSteps(intro, steps);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), steps);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertNull("no step 6 before the notice is confirmed", shadowOf(intro).getLastRequestedPermission());

        // Confirming the notice clears the first-run flag and lets step 6 request all four
        // permissions.
        notice.findViewById(R.id.button0).performClick();
        runSteps(intro, steps);
        assertFalse(notice.isShowing());
        assertFalse("the notice is shown once", TestApp.settings().getIsFirstRun());
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(intro).getLastRequestedPermission().requestedPermissions));

        shadowOf(TestApp.context()).grantPermissions(PERMISSIONS);
        // The request code must match the one the activity used; new int[4] is all zeros, which is
        // PERMISSION_GRANTED for every entry.
        intro.onRequestPermissionsResult(0x5000, PERMISSIONS, new int[4]);
        runSteps(intro, steps);
        // The accumulated list shows no step skipped or repeated; runSteps stops once step 9 is
        // reached.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9), steps);
        // The scan service the flow starts on its way is NnService.
        assertEquals(NnService.class.getName(), shadowOf(TestApp.context()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eachFailedCheckStopsOnItsDialogWhoseButtonExits() throws Exception {
        // Pointing one entry of CommonUtils' static SU_PATHS at an existing temp file makes the
        // rooting check find su and stop on dialog 1.
        String[] paths = ReflectionHelpers.getStaticField(app.util.CommonUtils.class, "SU_PATHS");
        String kept = paths[1];
        File su = File.createTempFile("su-", null);
        paths[1] = su.getPath();
        // The static array is shared by all later tests in the JVM, so finally restores the entry
        // and deletes the file.
        try {
            stopsOn(1, R.string.dialog_rooting_contents);
        } finally {
            paths[1] = kept;
            su.delete();
        }

        // Airplane mode on stops the flow on dialog 2; switching it back off lets the later checks
        // be reached.
        Settings.Global.putInt(TestApp.context().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        stopsOn(2, R.string.dialog_airplane_contents);
        Settings.Global.putInt(TestApp.context().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) TestApp.context().getSystemService(ConnectivityManager.class));
        // A connected mobile network that will be marked as roaming; setRoaming is called through
        // reflection.
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true);
        ReflectionHelpers.callInstanceMethod(roaming, "setRoaming", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        connectivity.addNetwork(ShadowNetwork.newInstance(77), roaming);
        stopsOn(4, R.string.dialog_roaming_contents);
        // Removing the network by the same id lets the roaming check pass again.
        connectivity.removeNetwork(ShadowNetwork.newInstance(77));

        // Marks the notice confirmed and the permissions granted, so only the missing BLE feature
        // can stop the flow.
        notFirstRun();
        shadowOf(TestApp.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        stopsOn(5, R.string.dialog_ble_contents);
        // Stopping at the BLE check also means no scan service was started.
        assertNull("no scan service without BLE", shadowOf(TestApp.context()).getNextStartedService());

        // A denied permission stops on dialog 6.
        shadowOf(TestApp.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With all four denied, step 6 must request them again, and the flow halts there.
        shadowOf(TestApp.context()).denyPermissions(PERMISSIONS);
        IntroActivity intro = launch();
        assertEquals(6, intro.currentStep);
        // One denied entry among granted ones is enough to show the permission dialog.
        intro.onRequestPermissionsResult(0x5000, PERMISSIONS, new int[] {0, PackageManager.PERMISSION_DENIED, 0, 0});
        // The dialog is posted, so the looper is drained before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TestApp.context().getString(R.string.dialog_permission), TestApp.text(ShadowDialog.getLatestDialog(), R.id.contents));
    }

    @Test
    public void missingPushTokenIsFetchedAndStoredThenTheVersionCheckRuns() {
        notFirstRun();
        IntroActivity intro = created();
        // No token is stored yet, so the flow must fetch one on its way to step 9 and store it in
        // settings.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9), runSteps(intro));
        String token = TestApp.settings().getGcmToken();
        assertNotNull(token);
        assertFalse(token.isEmpty());

        // A stored token is kept (no fetch); the literal "null" counts as missing.
        storeToken("T-STORED");
        runSteps(launch());
        assertEquals("T-STORED", TestApp.settings().getGcmToken());
        // Uppercase here, so the check for "null" ignores case; the fetch then stores the same
        // token as the first run.
        storeToken("NULL");
        runSteps(launch());
        assertEquals(token, TestApp.settings().getGcmToken());

        // A failed fetch (no sender id) opens dialog 8 instead of hanging.
        storeToken("");
        // Clearing the shared instance's app field makes the fetch fail; finally restores it for
        // later tests.
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        Object sender = instanceId.app;
        instanceId.app = null;
        try {
            IntroActivity failed = launch();
            shadowOf(Looper.getMainLooper()).idle();
            // The flow stays on step 8 and shows the token-fail dialog instead of waiting forever.
            assertEquals(8, failed.currentStep);
            assertTrue(shownContents(R.string.dialog_token_fail));
        } finally {
            instanceId.app = sender;
        }
    }

    @Test
    public void unavailablePlayServicesStopStepEightUntilFixed() {
        notFirstRun();
        storeToken("T-STORED");
        // A non-zero status makes step 8 stop on the Play-services dialog; status 0 later lets it
        // pass.
        GoogleApiAvailability.setStatusForTest(2);
        IntroActivity intro = launch();
        assertEquals(8, intro.currentStep);
        Dialog play = ShadowDialog.getLatestDialog();
        assertTrue(play.isShowing());

        // Back on the Play-services dialog opens dialog 7, which exits.
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog seven = ShadowDialog.getLatestDialog();
        assertEquals(TestApp.context().getString(R.string.dialog_cant_supported_gps), TestApp.text(seven, R.id.contents));

        // Coming back after fixing Play services re-runs step 8 and goes on.
        GoogleApiAvailability.setStatusForTest(0);
        // Pausing and resuming is what re-runs step 8 once Play services report success.
        controller.pause().resume();
        runSteps(intro);
        assertEquals(9, intro.currentStep);
        // Dialog 7 is still on screen after the flow reached step 9, and its button still exits.
        seven.findViewById(R.id.button0).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void forcedUpdateToAnotherVersionOpensTheStore() throws Exception {
        // The served version differs from the installed one and the update is forced, so the
        // update dialog must appear.
        serveAppInfo("9.9.9", true);
        IntroActivity intro = readyToStart();
        // The version check talks to the local backend off the main thread, so until keeps the
        // looper running while polling.
        until(() -> shownContents(R.string.dialog_need_update));
        ShadowDialog.getLatestDialog().findViewById(R.id.button0).performClick();
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names the app's own package.
        assertEquals("market://details?id=com.obtalor.tcms.tcms", store.getDataString());
        assertTrue(intro.isFinishing());

        // A forced update to the installed version goes on to the main screen.
        serveAppInfo("1.0.0", true);
        // Serving the installed version with force set must not block the start.
        assertNotNull(mainStartedBy(readyToStart()));
    }

    @Test
    public void failedVersionCheckOffersTheMainScreenWithInitAuthFail() {
        // With no backend listening, the check fails and shows the auth-fail dialog.
        TestApp.backend.stop();
        IntroActivity intro = readyToStart();
        until(() -> shownContents(R.string.dialog_auth_fail));
        ShadowDialog.getLatestDialog().findViewById(R.id.button0).performClick();
        Intent main = mainStartedBy(intro);
        // The extra tells MainActivity the start-up check failed; MainScreenTest shows it then
        // loads the chat page.
        assertEquals(1, main.getIntExtra("initauthfail", 0));

        // Its second button exits.
        IntroActivity again = readyToStart();
        until(() -> shownContents(R.string.dialog_auth_fail));
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void silentServerTimesOutToDialogTenWhoseRetryIsStepTen() throws Exception {
        // A socket that accepts connections but never answers, so the check can only end by
        // timeout; try-with-resources closes it.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            // The app takes its server base URL from this system property, as serveAppInfo also
            // sets it.
            System.setProperty("tcms.server", "http://127.0.0.1:" + silent.getLocalPort());
            IntroActivity intro = readyToStart();
            // The countdown view is hidden during the first attempt.
            assertEquals(View.INVISIBLE, intro.waitCountView.getVisibility());
            // Advancing the looper clock 11 seconds passes the first attempt's timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertTrue(shownContents(R.string.dialog_auth_timeout));
            // button1 retries: it enters step 10 and shows the countdown.
            ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
            assertEquals(10, intro.currentStep);
            assertEquals("the retry shows its countdown", View.VISIBLE, intro.waitCountView.getVisibility());
            // Thirty seconds covers the retry's wait, so the same timeout dialog returns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertTrue(shownContents(R.string.dialog_auth_timeout));
            // button0 gives up and opens the main screen with initauthfail set to 1.
            ShadowDialog.getLatestDialog().findViewById(R.id.button0).performClick();
            assertEquals(1, mainStartedBy(intro).getIntExtra("initauthfail", 0));
        }
    }

    @Test
    public void autoLoginStoresTheReservationsThenOpensTheMainScreen() {
        // A member key the backend knows, with two reservations on record.
        login(true, "AK-MEMBER-0001");
        IntroActivity intro = readyToStart();
        assertNotNull(mainStartedBy(intro));
        // Both reservations are stored in this order before MainActivity is started.
        assertEquals(Arrays.asList("R1001", "R0901"), reservIds());
    }

    @Test
    public void withoutAutoLoginNothingIsFetchedAndAnUnknownKeyOpensDialogSixteen() {
        // Without auto-login the main screen opens but no reservations are fetched, even for a
        // known key.
        login(false, "AK-MEMBER-0001");
        assertNotNull(mainStartedBy(readyToStart()));
        assertTrue(TestApp.settings().getReservationDatas().isEmpty());

        // A key the backend does not know stops on step 16 with the reserve-fail dialog and no
        // main screen.
        login(true, "AK-UNKNOWN");
        IntroActivity intro = readyToStart();
        until(() -> shownContents(R.string.dialog_reserve_fail));
        assertEquals(16, intro.currentStep);
        assertNull(shadowOf(intro).getNextStartedActivity());

        // Retry (button 0) runs step 16 again, now with a known key.
        login(true, "AK-MEMBER-0001");
        // The login is changed before the click, so the retried step reads the new key from
        // settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.button0).performClick();
        assertNotNull(mainStartedBy(intro));
        assertEquals(Arrays.asList("R1001", "R0901"), reservIds());
    }

    // ---- helpers ----

    /** Creates the launcher activity (onCreate runs step 1) without running the steps it posts. */
    private IntroActivity created() {
        // The launch intent from the package manager gives the activity the same intent as a
        // launcher start.
        Intent launcher = TestApp.context().getPackageManager().getLaunchIntentForPackage(TestApp.context().getPackageName());
        // Only create() runs; the steps it posts wait in the looper until runSteps drains them.
        controller = Robolectric.buildActivity(IntroActivity.class, launcher).create();
        return controller.get();
    }

    /** Shows the activity once its steps have run as far as they go. */
    private IntroActivity launch() {
        IntroActivity intro = created();
        runSteps(intro);
        // The rest of the lifecycle runs after the steps, so onResume does not interleave with
        // them.
        controller.start().postCreate(null).resume().visible();
        return intro;
    }

    /** Runs queued main-looper tasks one by one until step 9 or until none is left, adding each step entered to steps. */
    private static List<Integer> runSteps(IntroActivity intro, List<Integer> steps) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The 500-task cap keeps a step that keeps re-posting itself from hanging the test.
        for (int i = 0; i < 500; i++) {
            // A step is added only when it differs from the last entry; e.g. tasks seen in steps
            // 1, 1, 2 record [1, 2].
            if (steps.isEmpty() || steps.get(steps.size() - 1) != intro.currentStep) steps.add(intro.currentStep);
            // Stopping at step 9 leaves the version check's own tasks for the test to drive.
            if (intro.currentStep == 9 || looper.isIdle()) break;
            looper.runOneTask();
        }
        return steps;
    }

    private static List<Integer> runSteps(IntroActivity intro) {
        return runSteps(intro, new ArrayList<>());
    }

    /**
     * dialog is only the assertion message; contents is the expected text resource.
     */
    private void stopsOn(int dialog, int contents) {
        IntroActivity intro = launch();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("dialog " + dialog, TestApp.context().getString(contents), TestApp.text(shown, R.id.contents));
        // The flow must have stopped before step 9.
        assertNotEquals(9, intro.currentStep);
        // button0 on each check dialog finishes the activity.
        shown.findViewById(R.id.button0).performClick();
        assertTrue(intro.isFinishing());
    }

    /** An installed app whose permission notice was confirmed and whose permissions are granted. */
    private static void notFirstRun() {
        SettingData data = TestApp.settings();
        data.setIsFirstRun(false);
        TestApp.save(data);
        // Granting all four lets step 6 pass without asking.
        shadowOf(TestApp.context()).grantPermissions(PERMISSIONS);
    }

    private static void storeToken(String token) {
        SettingData data = TestApp.settings();
        data.setGcmToken(token);
        TestApp.save(data);
    }

    private static void login(boolean auto, String key) {
        SettingData data = TestApp.settings();
        data.setLoginAuto(auto);
        data.setUserAuthKey(key);
        TestApp.save(data);
    }

    /** Launches an installed app with a stored push token, so the flow runs on to step 9. */
    private IntroActivity readyToStart() {
        notFirstRun();
        // A stored token skips the fetch, so the flow goes straight on to the version check.
        storeToken("T-STORED");
        return launch();
    }

    private static void serveAppInfo(String version, boolean force) throws Exception {
        // The backend serves from a JSON file; a temp file holds app info with the given version
        // and force flag and an empty member list.
        Path data = Files.createTempFile("backend", ".json");
        Files.writeString(data, "{\"appInfo\":{\"AppVersion\":\"" + version + "\",\"isForceUpdate\":" + force + "},\"members\":[]}");
        // The running backend is replaced by one on a free port (0), and the property points the
        // app at it.
        TestApp.backend.stop();
        TestApp.backend = BackendServer.start(0, data);
        System.setProperty("tcms.server", TestApp.backend.baseUrl());
    }

    private static boolean shownContents(int contents) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Null until any dialog has been shown.
        return latest != null && latest.isShowing()
                && TestApp.context().getString(contents).equals(TestApp.text(latest, R.id.contents));
    }

    private static Intent mainStartedBy(IntroActivity intro) {
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] next = new Intent[1];
        until(() -> {
            Intent i = shadowOf(intro).getNextStartedActivity();
            // getNextStartedActivity removes each intent it returns, so other started activities
            // such as the store are consumed and skipped.
            if (i != null && MainActivity.class.getName().equals(i.getComponent().getClassName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    private static List<String> reservIds() {
        List<String> ids = new ArrayList<>();
        for (com.obtalor.tcms.tcms.network.datas.ReservationData r : TestApp.settings().getReservationDatas()) ids.add(r.getReservId());
        return ids;
    }

    /** Runs the main looper, moving its clock 10 ms a step (less than real time), until the condition holds. */
    private static void until(BooleanSupplier condition) {
        // A 9-second wall-clock limit, so a result that never comes fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 9000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The looper clock moves 10 ms while real time passes too, giving background threads
            // time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
