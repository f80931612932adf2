/*
 * Runs the launch checks as a chain of numbered steps. runStep records the step in currentStep,
 * then either shows a dialog that halts the chain or posts the next step to the handler. The order
 * is rooting, airplane mode, a pass-through step 3, roaming, the first-run permission dialog,
 * runtime permissions, BLE support, Play services and the messaging token, the init-auth request
 * with its timeout countdown (9 or 10), and finally the auto-login reservation (16) before
 * MainActivity opens. onButtonClicked, onAuthDialogResult and onRequestPermissionsResult map
 * dialog ids and results back to a retry, a continue or finish. onDestroy saves settings and stops
 * the beacon service.
 */
package com.obtalor.tcms.tcms.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.api.internal.LifecycleFragmentImpl;
import com.google.android.gms.common.api.internal.SupportLifecycleFragmentImpl;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.QueuedFailureListener;
import com.google.android.gms.tasks.QueuedSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.TaskImpl;
import app.dialog.CommCenterDialog;
import app.dialog.ConfirmDialog;
import app.dialog.PermissionDialog;
import app.beacon.BeaconManager;
import app.beacon.GpsManager;
import app.beacon.NetworkResultForwarder;
import app.ui.TokenSuccessRunnable;
import app.ui.TokenFailRunnable;
import app.util.CommonUtils;
import app.util.SettingDataStore;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.iid.Metadata;
import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.base.BaseActivity;
import com.obtalor.tcms.tcms.datas.GPSData;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.datas.AppInfoData;
import com.obtalor.tcms.tcms.network.request.InitAuthRequestDto;
import com.obtalor.tcms.tcms.network.response.InitAuthResponseDto;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

import java.lang.ref.WeakReference;

/**
 * @className : IntroActivity
 * @description : 최초 실행 화면. 다음 항목을 체크한다.
 *                {루팅여부, 비행기모드, Permission체크(위치, 주소록, 저장권한), 블루투스 지원여부, 레퍼런스ID}
 *                버전체크 및 강제 업데이트
 **/
public class IntroActivity extends BaseActivity implements ConfirmDialog.ConfirmListener, CommCenterDialog.CommCenterListener, PermissionDialog.PermissionListener {

    /**
     * Steps start at 1; runStep has no case for 0.
     */
    public final static int STEP_NONE = 0;

    /**
     * Shows the remaining seconds of a step 9 or 10 wait; it is visible only under the rule
     * described in step 9/10.
     */
    public TextView        waitCountView;
    /**
     * Counts down once per tick of the step 9/10 timer. Step 9 sets it to 10, and each finished
     * timer resets it to 30. Its value above 10 decides whether waitCountView is shown.
     */
    public int             countdownSeconds = 30;
    /**
     * Holds the last step passed to runStep. onResume reads it to rerun step 8 when the activity
     * comes back while that step is current.
     */
    public int             currentStep = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Step 1 does not touch waitCountView; only steps 9 and 10 use it, so assigning the view
        // after this call is enough for them.
        runStep(1);
        waitCountView = (TextView) findViewById(R.id.WaitCountView);
        waitCountView.setTextSize(30);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only an intent carrying AppExit=true has any effect, and that effect is finishing; every
        // other new intent is ignored.
        boolean appExit = intent.getBooleanExtra("AppExit", false);

        if (appExit)
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Step 8 stops while the Play services error dialog is shown, so rerunning it here
        // rechecks availability once the user returns from resolving the error.
        if (currentStep == 8) {
            runStep(8);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BeaconManager beaconManager = BeaconManager.getInstance();
        // Marks the beacon manager disconnected before settings are saved and the service is
        // stopped.
        beaconManager.connected = false;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(889632);

        SettingData settingData = SettingDataStore.load(this);
        if (settingData != null) {
            // Without auto-login, pending reservations are cleared and the stored auth key is
            // dropped, so step 16 on the next launch finds an empty key and skips the reservation
            // request.
            if (!settingData.isLoginAuto()) {
                if (beaconManager.beaconService != null)
                    beaconManager.beaconService.clearReservation();
                settingData.setUserAuthKey(null);
            }

            Location loc = GpsManager.getInstance().getLastLocation();
            // The fix is stored only when both coordinates are above zero. For example, 37.5 and
            // 127.0 is saved with speed 0, while a negative longitude or a value of exactly 0
            // leaves the previously saved GPS data in place.
            if (loc != null && loc.getLatitude() > 0 && loc.getLongitude() > 0) {
                GPSData gpsData = new GPSData();
                gpsData.setLatitude(loc.getLatitude());
                gpsData.setLongitude(loc.getLongitude());
                gpsData.setSpeed(0f);
                settingData.setGpsData(gpsData);
            }

            // A single save persists both the cleared auth key and the new GPS data.
            SettingDataStore.save(this, settingData);
        }

        if (beaconManager.beaconService != null) {
            Thread serviceThread = beaconManager.beaconService.workerThread;
            if (serviceThread != null) {
                // notify may only be called while holding the thread object's monitor. Setting
                // running to false inside the same lock lets any thread woken from wait on that
                // monitor see the flag.
                synchronized (serviceThread) {
                    if (beaconManager.beaconService.connected)
                        beaconManager.beaconService.bleManager.disconnect();
                    beaconManager.beaconService.running = false;
                    beaconManager.beaconService.workerThread.notify();
                }
                // stopSelf is reached only when the service has a non-null worker thread.
                beaconManager.beaconService.stopSelf();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allowed = true;
        // An empty grantResults array, as when the request is interrupted, leaves allowed true.
        // Step 6 then checks all four permissions again and re-requests any that are missing.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    allowed = false;
                    break;
                }
            }
        }

        // A single denied permission shows dialog 6, which only offers exit. Otherwise step 6
        // re-verifies the permissions and moves on to step 7. The request code is not checked.
        if (allowed)
            runStep(6);
        else
            new ConfirmDialog(IntroActivity.this, 6, 2, this);
    }

    /**
     * The back key is ignored for the whole intro, so the flow can end only through a dialog
     * choice or finish.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Dialog ids match onDialogReady. For 8 and 16, btn 0 retries the step and btn 1 exits;
     * ids 1 to 7 always exit.
     */
    @Override
    public void onButtonClicked(int id, int btn) {
        switch (id) {
            case 16:
                switch (btn) {
                    case 0:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                runStep(16);
                            }
                        });
                        break;
                    case 1:
                        finish();
                        break;
                }
                break;
            case 17:
                switch (btn) {
                    case 0:
                        try {
                            // The market URI is tried first, then the web store page. With no
                            // break, button 0 falls through into case 1, so the activity finishes
                            // after either attempt.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch(ActivityNotFoundException anfe) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            } catch(ActivityNotFoundException e) {
                                Log.e("IntroActivity", "setOnConfirmDialogClickListener ActivityNotFoundException ", e);
                            }
                        }
                    case 1:
                        finish();
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                finish();
                break;
            case 8:
                switch (btn) {
                    case 0:
                        Handler tokenHandler = new Handler();
                        tokenHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                runStep(8);
                            }
                        });
                        break;
                    case 1:
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    public void onDismissed(int id, boolean cancel) {

    }

    @Override
    public void onDialogReady(int id, int flags, ConfirmDialog dialog) {
        // Dialogs 9 and 10 are CommCenterDialog instances and are not configured here. Only 8, 16
        // and 17 replace the default button texts.
        if (dialog == null) return;

        switch (id) {
            case 1: // 루팅체크
                dialog.setTitle(getString(R.string.dialog_title_rooting));
                dialog.setContents(getString(R.string.dialog_rooting_contents));
                break;
            case 2: // 비행기모드체크
                dialog.setTitle(getString(R.string.dialog_title_notice));
                dialog.setContents(getString(R.string.dialog_airplane_contents));
                break;
            case 3: // 모바일 네트워크 데이터체크
                dialog.setTitle(getString(R.string.dialog_title_notice));
                dialog.setContents(getString(R.string.dialog_mobile_contents));
                break;
            case 4: // 로밍상태체크
                dialog.setTitle(getString(R.string.dialog_title_notice));
                dialog.setContents(getString(R.string.dialog_roaming_contents));
                break;
            case 16:
                dialog.setTitle(getString(R.string.dialog_title_auth_fail));
                dialog.setContents(getString(R.string.dialog_reserve_fail));
                dialog.setButtonTexts(getResources().getStringArray(R.array.dialog_auth_button));
                break;
            case 5: // 블루투스 지원여부체크
                dialog.setTitle(getString(R.string.dialog_title_notice));
                dialog.setContents(getString(R.string.dialog_ble_contents));
                break;
            case 6: // Permission체크
                dialog.setTitle(getString(R.string.dialog_title_permission));
                dialog.setContents(getString(R.string.dialog_permission));
                break;
            case 7:
                dialog.setTitle(getString(R.string.dialog_title_notice));
                dialog.setContents(getString(R.string.dialog_cant_supported_gps));
                break;
            case 8: // 레퍼런스ID발급
                dialog.setTitle(getString(R.string.dialog_title_google_paly_fail));
                dialog.setContents(getString(R.string.dialog_token_fail));
                dialog.setButtonTexts(getResources().getStringArray(R.array.dialog_auth_button));
                break;
            case 17:
                dialog.setTitle(getString(R.string.dialog_title_need_update));
                dialog.setContents(getString(R.string.dialog_need_update));
                dialog.setButtonTexts(getResources().getStringArray(R.array.dialog_update_button));
                break;
        }
    }

    public final void runStep(final int checkStep) {
        // currentStep is set before any check runs, so it still names this step when the step
        // stops on a dialog or a permission request.
        currentStep = checkStep;

        switch (checkStep) {
            case 1: // 루팅체크
                // A true result from CommonUtils.isRooted stops the flow with dialog 1, which only
                // offers exit.
                if (CommonUtils.isRooted(this)) {
                    new ConfirmDialog(IntroActivity.this, 1, 2, this);
                    break;
                }

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runStep(2);
                    }
                });
                break;
            case 2: // 비행기모드체크
                // A global airplane-mode value of 0 means off. Any other value stops the chain
                // with dialog 2, which only offers exit.
                int isAirPlaneMode = Settings.Global.getInt(this.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0);
                if (isAirPlaneMode != 0) {
                    new ConfirmDialog(IntroActivity.this, 2, 2, this);
                    break;
                }

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runStep(3);
                    }
                });
                break;
            // Step 3 runs no check and goes straight on to step 4.
            case 3:
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runStep(4);
                    }
                });
                break;
            case 4: // 로밍상태체크
                ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean isRoaming = false;

                if (cm != null) {
                    // From Lollipop the check walks each Network; older releases use
                    // getAllNetworkInfo. In both cases the first network reporting roaming ends
                    // the loop.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Lollipop and above
                        Network[] allNets = cm.getAllNetworks();
                        for (Network n : allNets) {
                            NetworkInfo info = cm.getNetworkInfo(n);
                            if (info != null && info.isRoaming()) {
                                isRoaming =true;
                                break;
                            }
                        }
                    }
                    else {
                        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                        if (netInfo != null) {
                            for (NetworkInfo ni : netInfo) {
                                if (ni.isRoaming()) {
                                    isRoaming =true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // A roaming network stops the chain with dialog 4, which only offers exit.
                if (isRoaming) {
                    new ConfirmDialog(IntroActivity.this, 4, 2, this);
                    break;
                }

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runStep(5);
                    }
                });
                break;
            case 5: // 최초실행체크
                SettingData settingData = SettingDataStore.load(this);
                // When the settings cannot be loaded, the method returns with no dialog and no
                // next step, so the chain halts here.
                if (settingData == null) return;

                // On a first run, PermissionDialog is shown with this activity as its listener,
                // and the chain does not post step 6 itself.
                if (settingData.getIsFirstRun()) {
                    new PermissionDialog(this, this);
                    break;
                }

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runStep(6);
                    }
                });
                break;
            case 6: // permission체크
                // Below Marshmallow there are no runtime permissions, so the code skips straight
                // to step 7.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int result1 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                    int result2 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    int result3 = checkSelfPermission(Manifest.permission.READ_CONTACTS);
                    int result4 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (result1 != PackageManager.PERMISSION_GRANTED || result2 != PackageManager.PERMISSION_GRANTED || result3 != PackageManager.PERMISSION_GRANTED || result4 != PackageManager.PERMISSION_GRANTED) {
                        // 파일, GPS, 연락처
                        String[] permissionList = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        // The result arrives in onRequestPermissionsResult, which ignores the
                        // 0x5000 code and decides only from grantResults.
                        requestPermissions(permissionList, 0x5000);
                        break;
                    }
                }
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runStep(7);
                    }
                });
                break;
            case 7: // 블루투스 지원여부체크
                // A device without BLE stops at dialog 5, which only offers exit.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    new ConfirmDialog(IntroActivity.this, 5, 2, this);
                    break;
                }

                // The service is started only after BLE support is confirmed, and before the Play
                // services and token checks.
                CommonUtils.startNnService(this);
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runStep(8);
                    }
                });
                break;
            case 8: // Reference ID 발급체크
                Dialog dialog = null;
                int availableCode = GoogleApiAvailability.isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                // A non-zero code that isUserResolvableError accepts yields a dialog from getErrorDialog
                // with request code 9000. Any other result goes on to the token check.
                if (availableCode != 0 && GoogleApiAvailability.isUserResolvableError(availableCode)) {
                    dialog = GoogleApiAvailability.getErrorDialog(this, availableCode, 9000, null);
                }

                if (dialog != null) {
                    // Touches outside the dialog do not dismiss it, and the back key swaps it for
                    // dialog 7, which exits. Other keys keep their default handling.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                new ConfirmDialog(IntroActivity.this, 7, 2, IntroActivity.this);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    dialog.show();
                    // The chain waits here; onResume reruns step 8 when the activity is resumed.
                    break;
                }

                SettingData settingData2 = SettingDataStore.load(this);
                // The token counts as missing when settings are null, or when the token is null,
                // empty or the text null in any case. For example, a stored "NULL" triggers a new
                // fetch.
                if (settingData2 == null || settingData2.getGcmToken() == null || settingData2.getGcmToken().length() == 0 || settingData2.getGcmToken().equalsIgnoreCase("null")) {
                    FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
                    // Requests an instance ID for the app's default sender id with scope "*"; the
                    // result is delivered only to the listeners queued below.
                    Task<InstanceIdResult> instanceIdTask = firebaseInstanceId.getInstanceId(Metadata.getDefaultSenderId(firebaseInstanceId.app), "*");
                    OnSuccessListener successListener = new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            InstanceIdResult instanceId = (InstanceIdResult) obj;
                            String registToken = instanceId.getToken();

                            // A non-empty token is saved and TokenSuccessRunnable is posted. A
                            // null or empty token posts TokenFailRunnable. If settings fail to
                            // load at this point, dialog 8 offers a retry of step 8 or exit.
                            if (registToken != null && registToken.length() > 0) {
                                SettingData settingData3 = SettingDataStore.load(IntroActivity.this);
                                if (settingData3 == null) {
                                    new ConfirmDialog(IntroActivity.this, 8, 4, IntroActivity.this);
                                    return;
                                }
                                settingData3.setGcmToken(registToken);
                                SettingDataStore.save(IntroActivity.this, settingData3);

                                IntroActivity.this.getHandler().post(new TokenSuccessRunnable(IntroActivity.this));
                            } else {
                                IntroActivity.this.getHandler().post(new TokenFailRunnable(IntroActivity.this));
                            }
                        }
                    };

                    // 액티비티가 멈추면 해제되도록 생명주기 프래그먼트에 묶어서 성공 리스너 등록
                    TaskImpl task = (TaskImpl) instanceIdTask;
                    // Both listeners run on the main-thread executor and are added straight to the
                    // task's listener queue.
                    QueuedSuccessListener completionListener = new QueuedSuccessListener<>(TaskExecutors.MAIN_THREAD, successListener);
                    task.listenerQueue.add(completionListener);
                    // A failed fetch goes to TokenFailRunnable, as an empty token does.
                    QueuedFailureListener failureListener = new QueuedFailureListener<>(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            IntroActivity.this.getHandler().post(new TokenFailRunnable(IntroActivity.this));
                        }
                    });
                    task.listenerQueue.add(failureListener);
                    // The lifecycle fragment is found in three places, in order: the per-activity
                    // weak map, then the fragment manager by tag, then a newly created fragment.
                    // The result is cached in the map so a rerun of step 8 reuses it.
                    Preconditions.checkNotNull(this, "Activity must not be null");
                    LifecycleFragment lifecycleFragment;
                    if ((Object) this instanceof FragmentActivity) {
                        FragmentActivity fragmentActivity = (FragmentActivity) (Object) this;
                        WeakReference<SupportLifecycleFragmentImpl> reference = SupportLifecycleFragmentImpl.byActivity.get(fragmentActivity);
                        if (reference == null || (lifecycleFragment = reference.get()) == null) {
                            SupportLifecycleFragmentImpl supportFragment;
                            try {
                                // A fragment of another type under this tag is turned into an
                                // IllegalStateException.
                                supportFragment = (SupportLifecycleFragmentImpl) fragmentActivity.getSupportFragmentManager().findFragmentByTag("SupportLifecycleFragmentImpl");
                                lifecycleFragment = supportFragment;
                            } catch (ClassCastException castException) {
                                throw new IllegalStateException("Fragment with tag SupportLifecycleFragmentImpl is not a SupportLifecycleFragmentImpl",
                                        castException);
                            }
                            // A fragment that is missing or being removed is replaced by a new
                            // one, added under the same tag in a transaction committed with
                            // commitInternal(true).
                            if (lifecycleFragment == null || supportFragment.removing) {
                                supportFragment = new SupportLifecycleFragmentImpl();
                                lifecycleFragment = supportFragment;
                                FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                                BackStackRecord transaction = new BackStackRecord(fragmentManager);
                                transaction.add(supportFragment, "SupportLifecycleFragmentImpl");
                                transaction.commitInternal(true);
                            }
                            SupportLifecycleFragmentImpl.byActivity.put(fragmentActivity, new WeakReference<>(supportFragment));
                        }
                    } else {
                        WeakReference<LifecycleFragmentImpl> reference = LifecycleFragmentImpl.byActivity.get(this);
                        if (reference == null || (lifecycleFragment = reference.get()) == null) {
                            LifecycleFragmentImpl fragment;
                            try {
                                fragment = (LifecycleFragmentImpl) getFragmentManager().findFragmentByTag("LifecycleFragmentImpl");
                            } catch (ClassCastException castException) {
                                throw new IllegalStateException("Fragment with tag LifecycleFragmentImpl is not a LifecycleFragmentImpl",
                                        castException);
                            }
                            // Same rule for the platform fragment manager; the commit allows state
                            // loss.
                            if (fragment == null || fragment.isRemoving()) {
                                fragment = new LifecycleFragmentImpl();
                                getFragmentManager().beginTransaction().add(fragment, "LifecycleFragmentImpl")
                                        .commitAllowingStateLoss();
                            }
                            lifecycleFragment = fragment;
                            LifecycleFragmentImpl.byActivity.put(this, new WeakReference<>(fragment));
                        }
                    }
                    // Reuses a stop callback already registered on the fragment under
                    // TaskOnStopCallback and builds one only when none exists.
                    TaskImpl.TaskOnStopCallback stopCallback = lifecycleFragment.getCallbackOrNull("TaskOnStopCallback", TaskImpl.TaskOnStopCallback.class);
                    if (stopCallback == null) {
                        stopCallback = new TaskImpl.TaskOnStopCallback(lifecycleFragment);
                    }
                    // The listeners are held through weak references and added under the list's
                    // lock, so both are registered together.
                    synchronized (stopCallback.listeners) {
                        stopCallback.listeners.add(new WeakReference(completionListener));
                        stopCallback.listeners.add(new WeakReference(failureListener));
                    }
                    // Called after every registration, so a task that had already finished still
                    // reaches the queued listeners.
                    task.flushIfComplete();
                    // Step 9 is not posted here. After a fresh fetch, the flow continues only
                    // through the runnables posted by the success or failure listener.
                    return;
                }

                // A stored token is kept as it is, and the chain moves straight on to the version
                // check.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runStep(9);
                    }
                });
                break;
            case 9: // 버전체크
            case 10:
                int delay;
                if (checkStep == 9) {
                    // The first attempt waits 10 s. Step 10, reached by retrying after a timeout,
                    // waits 30 s.
                    delay = 10000;
                    countdownSeconds = 10;
                } else {
                    delay = 30000;
                }
                // The view is visible only when countdownSeconds is above 10. That happens on step
                // 10 after an earlier timer has reset it to 30: the first pass counts 10 down
                // hidden, and the retry counts down from 30 shown for its whole 30 s wait.
                if (countdownSeconds > 10) {
                    waitCountView.setVisibility(View.VISIBLE);
                }
                // h carries only the timeout runnable, so removeCallbacksAndMessages(null) in the
                // callbacks cancels just that timeout.
                final Handler h = new Handler(Looper.getMainLooper());

                (new CountDownTimer(delay, 1000) {
                    @Override
                    public void onFinish() {
                        countdownSeconds = 30;
                        waitCountView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownSeconds--;
                        waitCountView.setText(String.valueOf(countdownSeconds));
                    }
                }).start();

                // When no response arrives within the delay, pending JSON requests are cancelled
                // and CommCenterDialog 10 is shown; its choice comes back through
                // onAuthDialogResult.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().cancelAllJsonRequest();
                        new CommCenterDialog(IntroActivity.this, 10, 4, IntroActivity.this);
                    }
                }, delay);

                BeaconManager beaconManager = BeaconManager.getInstance();
                BeaconManager.BeaconResultCallback initAuthCallback = new BeaconManager.BeaconResultCallback() {
                    @Override
                    public void onFailure(int result, String message) {
                        // A failed request cancels the timeout and shows CommCenterDialog 9, whose
                        // second button finishes instead of retrying.
                        h.removeCallbacksAndMessages(null);         // cancel
                        new CommCenterDialog(IntroActivity.this, 9, 4, IntroActivity.this);
                    }

                    @Override
                    public void onSuccess(final ResponseDto responseInfo) {
                        h.removeCallbacksAndMessages(null);         // cancel
                        AppInfoData appInfoData = ((InitAuthResponseDto)responseInfo).getAppInfo();
                        // A missing appInfo, or one that does not force an update, goes on to step
                        // 16.
                        if (appInfoData != null) {
                            // A forced update compares version strings for equality, not order.
                            // Server "1.2.0" against "1.10.0" from CommonUtils.getAppVersion still prompts.
                            // Dialog 17 opens the store and finishes.
                            if (appInfoData.isForceUpdate()) {
                                if (!appInfoData.getAppVersion().equals(CommonUtils.getAppVersion(IntroActivity.this))) {
                                    new ConfirmDialog(IntroActivity.this, 17, 4, IntroActivity.this);
                                    return;
                                }
                            }
                        }

                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                runStep(16);
                            }
                        });
                    }
                };
                // connected is cleared before the request, whose result reaches initAuthCallback
                // through NetworkResultForwarder wrapping beaconManager.
                beaconManager.connected = false;
                InitAuthRequestDto requestDto = new InitAuthRequestDto();
                NetworkManager.getInstance().request(this, requestDto, null, new NetworkResultForwarder(beaconManager, initAuthCallback));
                break;
            case 16:
                SettingData data2 = SettingDataStore.load(this);
                // No settings, no auto-login or an empty auth key sends the user to MainActivity
                // after 100 ms, with no reservation request.
                if (data2 == null || !data2.isLoginAuto() || SettingDataStore.isEmpty(data2.getUserAuthKey())) {
                    Handler autoHandler = new Handler();
                    autoHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent mainIntent = new Intent(IntroActivity.this, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(mainIntent);
                        }
                    }, 100);
                    break;
                }
                // Saves the loaded settings unchanged, through the application context, before the
                // reservation request starts.
                SettingDataStore.save(this.getApplicationContext(), data2);

                // A failed reservation request shows dialog 16, where button 0 reruns this step
                // and button 1 exits. A successful one opens MainActivity after 10 ms. This
                // activity is not finished on either path.
                BeaconManager.getInstance().requestReservations(this, false, new BeaconManager.BeaconResultCallback() {
                    @Override
                    public void onFailure(int result, String message) {
                        // Re-auth fail...
                        new ConfirmDialog(IntroActivity.this, 16, 4, IntroActivity.this);
                    }

                    @Override
                    public void onSuccess(ResponseDto responseInfo) {
                        Handler autoHandler2 = new Handler();
                        autoHandler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent mainIntent = new Intent(IntroActivity.this, MainActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(mainIntent);
                            }
                        }, 10);
                    }
                });
                break;
        }
        return;
    }

    public void onAuthDialogResult(int type, int result) {
        // Type 9 comes from a failed init-auth request and type 10 from its timeout. Button 0
        // opens MainActivity with initauthfail=1 on either type.
        if (type == 9 || type == 10) {
            switch (result) {
                case 0:
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent mainIntent = new Intent(IntroActivity.this, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            mainIntent.putExtra("initauthfail", 1);
                            startActivity(mainIntent);
                        }
                    });
                    break;
                case 1:
                    // After a failure, button 1 exits. After a timeout it retries as step 10, for
                    // example with a 30 s wait and a visible count starting at 30.
                    if (9 == type)
                        finish();
                    else
                        runStep(10);
                    break;
            }
        }

    }
}
