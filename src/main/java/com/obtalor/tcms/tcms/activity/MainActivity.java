/*
 * Hosts the app's web page and connects it to native features: the contacts picker, the camera,
 * and single or multiple gallery picks, whose results return through onActivityResult and are
 * either uploaded on new threads or handed to the page as JavaScript calls. It also drives the
 * BeaconManager singleton: a login from the page requests reservations, a logout clears stored
 * reservations and the auth key, and onResume starts the beacon service and polls until it is
 * bound before requesting reservations. onStart checks location settings on Android Q and later,
 * onPause saves the last position and disconnects, and onResume relays beacon connect and
 * disconnect broadcasts to the page, shows any pending postpone result and reloads the main page
 * after ten minutes away. Several fields carry state between callbacks: photoUri and photoPath
 * from onCamera to the capture result, pausedTime from onPause to onResume, and backPressedOnce
 * with exitResetTask across back presses.
 */
package com.obtalor.tcms.tcms.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.util.CommonUtils;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import app.client.core.common.BuildConfig;
import app.beacon.BeaconManager;
import app.beacon.GpsManager;
import app.beacon.LocationRequestConfig;
import app.beacon.NetworkResultForwarder;
import app.beacon.SettingsFailureHandler;
import app.beacon.SuccessCallbackTask;
import app.util.SettingDataStore;
import app.client.core.common.ui.DebugStatusTask;
import app.client.core.common.ui.MultiImageUploadTask;
import app.client.core.common.ui.SingleImageUploadTask;
import app.dialog.ConfirmDialog;
import app.dialog.PostponeDialog;
import app.webview.bridge.EvalResultCallback;

import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.base.BaseActivity;
import com.obtalor.tcms.tcms.activity.views.WebViewEx;
import com.obtalor.tcms.tcms.beacon.BeaconService;
import com.obtalor.tcms.tcms.datas.GPSData;
import com.obtalor.tcms.tcms.datas.MessageData;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.datas.ReservationData;
import com.obtalor.tcms.tcms.network.request.ReservationsRequestDto;
import com.obtalor.tcms.tcms.network.response.ReservationsResponseDto;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Activity ( WebVIew )
 */

public class MainActivity extends BaseActivity implements WebViewEx.WebViewListener,
        ConfirmDialog.ConfirmListener, BeaconManager.BeaconEventListener {

    public static final int zeroValue = 0;
    /**
     * Posted with a two-second delay by the first back press on a main-type page; when it runs it
     * re-arms the exit, so the second press must come inside that window, and a second press in
     * time removes this task before exiting.
     */
    public Runnable exitResetTask = new Runnable() {
        @Override
        public void run() {
            backPressedOnce = false;
        }
    };
    /**
     * Created and registered anew in each full onResume and unregistered in onPause; it stays null
     * until the first onResume that gets past the initauthfail check.
     */
    public BroadcastReceiver connectionReceiver;
    public RelativeLayout containView = null;
    public RelativeLayout introView = null;
    /**
     * Set in onCreate; the back, resume and activity-result paths call it directly, so they assume
     * onCreate has run.
     */
    public WebViewEx webView = null;
    /**
     * True between the first back press on a main-type page and either the second press or the run
     * of exitResetTask.
     */
    public boolean backPressedOnce = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it, such
     * as the delayed beacon service start, run on the main thread.
     */
    public Handler mainHandler = new Handler();
    /**
     * Wall-clock milliseconds of the last onPause; 0 means there is no background time to check,
     * and onResume sets it back to 0 after it reloads the main page.
     */
    public long pausedTime = 0L;
    // Polls for the beacon service from onResume until it is assigned; onPause cancels it
    public Timer reservationTimer = null;
    // Uri for OnWebViewRequestCamera Result
    public Uri photoUri = null;
    // Image file path for OnWebViewRequestCamera Result
    public String photoPath = null;
    /**
     * Holds the flag passed by the page with the most recent camera or gallery request; each of
     * the three picker calls overwrites it.
     */
    public boolean pickerRequested = false;
    //////// DEBUG //////////////
    public boolean beaconDebugOn = false;
    /**
     * Started at most once per activity, in onResume when beacon debug is on, running
     * DebugStatusTask with this activity.
     */
    public Thread debugThread;
    public TextView debugView;
    /**
     * Copied from settings in onResume when beacon debug is on, and appended to the overlay by
     * debugHandler together with reserveId.
     */
    public int serverType;
    public String reserveId;
    /**
     * Rebuilds the debug overlay from the bound beacon service: Bluetooth address, found and
     * connected state, retry count and running flag, plus the error code only when it is nonzero,
     * or "No Reserve" when the service holds no reservation.
     */
    public Handler debugHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Only message code 0 is handled; any other code leaves the overlay unchanged.
            switch (msg.what) {
                case 0:
                    String debugStr;
                    BeaconService bService = BeaconManager.getInstance().beaconService;
                    if (bService != null) {
                        if (bService.reservation != null) {
                            debugStr = "Mac : " + bService.reservation.getBtAddress()
                                    + "\nState(S/C) : " + bService.found + "/" + bService.connected
                                    + "\nTry Cnt :  " + bService.bleManager.retryCount
                                    + "\nThread Status : " + bService.running;
                            if (bService.errorCode != 0)
                                debugStr += "\nErrorCode : " + bService.errorCode;
                        } else {
                            debugStr = "No Reserve";
                        }
                    } else {
                        // With no bound service the text is set to null, which blanks the view
                        // before the server type and reserve id lines are appended, so those two
                        // lines show in every case.
                        debugStr = null;
                    }
                    debugView.setText(debugStr);
                    debugView.append("\n Server Type : " + serverType);
                    debugView.append("\n Reserve Id : " + reserveId);
                    break;
            }
        }
    };

    /////// DEBUG /////////////////

    @Override
    public void onButtonClicked(int dialogType, int buttonId) {
        // The button id is not checked: any button on dialog type 2, the reservation failure
        // notice shown by requestReservationInfo, retries the request, and any button on type 8
        // exits the app.
        switch (dialogType) {
            case 2:
                requestReservationInfo();
                break;
            case 8:
                exitApp();
                break;
        }
    }

    /**
     * Dismissal needs no action for any dialog type.
     */
    @Override
    public void onDismissed(int dialogType, boolean cancel) {

    }

    /**
     * Fills title and text by dialog type: types 2 and 3 get the notice title with the reservation
     * or upload failure text, types 1 and 7 get the permission title with the call or location
     * text, and other types keep what the dialog already holds.
     */
    @Override
    public void onDialogReady(int dialogType, int flags, final ConfirmDialog dialog) {
        if (dialog == null) {
            return;
        }

        switch (dialogType) {
            case 2:
                dialog.setTitle(getString(R.string.dialog_title_notice));
                dialog.setContents(getString(R.string.dialog_request_reservation_fail));
                break;
            case 3:
                dialog.setTitle(getString(R.string.dialog_title_notice));
                dialog.setContents(getString(R.string.dialog_upload_image_fail));
                break;
            case 1:
                dialog.setTitle(getString(R.string.dialog_title_permission));
                dialog.setContents(getString(R.string.dialog_permission_call));
                break;
            case 7:
                dialog.setTitle(getString(R.string.dialog_title_permission));
                dialog.setContents(getString(R.string.dialog_permission_location));
                break;
        }
    }

    /**
     * BeaconManager.connected makes this run once per session: a repeated login while the flag is
     * set returns at once, and only the first login after launch or logout requests reservations.
     */
    @Override
    public void onLoginSuccess() {

        if (BeaconManager.getInstance().connected)
            return;

        BeaconManager.getInstance().connected = true;

        requestReservationInfo();
    }

    /**
     * Clearing the flag lets the next login request reservations again; the manager's stored
     * reservations are dropped, auto-login is turned off and the auth key removed from saved
     * settings, and a bound beacon service also drops its reservation. With auto-login off,
     * onDestroy will clear session cookies.
     */
    @Override
    public void onLogout() {
        BeaconManager.getInstance().connected = false;
        BeaconManager beaconManager = BeaconManager.getInstance();
        beaconManager.connected = false;
        beaconManager.clearReservations(this);
        SettingData data = SettingDataStore.load(this);
        if (data != null) {
            data.setLoginAuto(false);
            data.setUserAuthKey(null);
            SettingDataStore.save(this, data);
        }

        BeaconService bService = beaconManager.beaconService;
        if (bService != null) {
            bService.clearReservation();
        }
    }

    /**
     * The id is not used; the whole reservation list is fetched again.
     */
    @Override
    public void onReservation(String reservationId) {
        requestReservationInfo();
    }

    // WebView Callback

    // Phone Number & Camera & Gallery 

    /**
     * 연락처 선택 페이지 호출 함수
     */
    @Override
    public void onContacts() {
        // Picking from the phone content URI makes the result row carry a phone number column,
        // which the request-code-3 branch of onActivityResult reads along with the display name.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 3);
    }

    /**
     * Camera Function
     * 카메라 호출
     */
    @Override
    public void onCamera(boolean isPickerRequest) {
        pickerRequested = isPickerRequest;

        File uriPath = null;
        // A failed file creation leaves no Uri, so an earlier photo is never reused.
        photoUri = null;
        try {
            // createImageFile also sets photoPath, which the cancel branch of the capture result
            // uses to delete the empty file.
            uriPath = createImageFile();

            // The authority string has to match a FileProvider registered for this app so the
            // camera app can be given a content Uri for writing the file.
            photoUri = FileProvider.getUriForFile(MainActivity.this, "com.obtalor.tcms.tcms.provider", uriPath);
        } catch (IOException ex) {
            Log.e("MainActivity", "OnWebViewReqeustCamera m_UriForPhoto createImageFile ", ex);
        }

        // The camera is launched only when a Uri was made; if file creation threw, the error is
        // only logged.
        if (photoUri != null) {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the image to the given file and the result
            // intent need not carry data, which is why the capture result is read from photoUri
            // rather than from the returned intent.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(captureIntent, 1);
        }
    }

    /**
     * Gallery Function
     * 갤러리(사진라이브러리) 호출
     */
    @Override
    public void onGallery(boolean isPickerRequest) {
        pickerRequested = isPickerRequest;

        Intent galleryIntent;
        // On API 19 and below a GET_CONTENT chooser is used, on newer versions ACTION_PICK on
        // external images; both deliver one Uri in the result's data, read by the request-code-2
        // branch.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            galleryIntent = Intent.createChooser(galleryIntent, getString(R.string.dialog_select_gallery));
        } else {
            galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        startActivityForResult(galleryIntent, 2);
    }

    /**
     * Gallery Function (multiple selection)
     * 갤러리에서 여러 장의 사진을 선택한다.
     */
    @Override
    public void onBase64Image(boolean isPickerRequest) {

        pickerRequested = isPickerRequest;

        Intent galleryIntent;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            // Multiple selection returns the picks as ClipData, while a single pick may come back
            // only as the intent's data; the request-code-4 branch handles both forms.
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            galleryIntent = Intent.createChooser(galleryIntent, getString(R.string.dialog_select_gallery));
        } else {
            // Both branches use GET_CONTENT with multiple selection; only the older one wraps it
            // in a chooser with a title.
            galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        }

        startActivityForResult(galleryIntent, 4);
    }


    /**
     * Create Image File for Camera Result 
     * 이미지 파일 생성
     */
    public final File createImageFile() throws IOException {
        // Create an image file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The time stamp has second resolution, but createTempFile inserts a generated string
        // between this prefix and the ".jpg" suffix, so two captures within one second still get
        // different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The file goes under the public DCIM/Camera folder; createTempFile throws IOException
        // when that folder does not exist, which onCamera catches and logs.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Stored so a cancelled capture can delete this file.
        photoPath = image.getPath();

        return image;
    }

    /**
     * setIntent is not called, so getIntent() in onResume still returns the launch intent and its
     * initauthfail extra.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * @param savedInstanceState
     * @desc 메인 액티비티 생성 처리 화면 ( Web View ) 을 세팅함
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Rooted device check
        if (CommonUtils.isRooted(MainActivity.this)) {
            exitApp();
            Toast.makeText(MainActivity.this, R.string.dialog_rooting_contents, Toast.LENGTH_LONG).show();
        }

        Integer versionCode = BuildConfig.VERSION_CODE;

        containView = (RelativeLayout) findViewById(R.id.contain_view);
        introView = (RelativeLayout) findViewById(R.id.intro_view);
        debugView = (TextView) findViewById(R.id.tv_debug);

        // Measures the visible frame on layout changes
        containView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                containView.getWindowVisibleDisplayFrame(r);
                containView.getRootView().getHeight();
            }
        });

        // Setup WebView
        webView = (WebViewEx) findViewById(R.id.webview);
        // onBackPressed loads settings through webView.mainActivity, which depends on this call.
        webView.setActivity(this);
        // Page events such as login, logout, contacts, camera, gallery and page loads come back to
        // this activity through the listener methods above and below.
        webView.setListener(this);

        // Both main-page branches read the server type from these stored settings to build the
        // start URL.
        SettingData data = SettingDataStore.load(MainActivity.this);
        Intent intent = getIntent();
        // A launch extra initauthfail equal to 1 loads a fixed external chat page instead of the
        // app's main page and skips registering as the beacon listener; onResume returns early on
        // the same extra.
        if (intent.getExtras() != null) {
            if (1 == intent.getExtras().getInt("initauthfail")) {
                webView.loadUrl("https://design.happytalkio.com/chatting?siteId=YOUR_SITE_ID&siteName=Example%20Rental&categoryId=YOUR_CATEGORY_ID&divisionId=YOUR_DIVISION_ID&params=site_uid=user0001,cus_extra_username=TestUser,cus_exta_phone=01000000000,cus_extra_email=&partnerId=&shopId");
            } else {
                // The start URL is the base server URL for the stored server type followed by the
                // url_main path.
                webView.loadPage(CommonUtils.getServerUrl(data.getServerType())
                        + getString(R.string.url_main), true);
                // Registers this activity as the beacon manager's event listener; onDestroy sets
                // it back to null.
                BeaconManager.getInstance().listener = this;
            }
        } else {
            webView.loadPage(CommonUtils.getServerUrl(data.getServerType())
                    + getString(R.string.url_main), true);
            BeaconManager.getInstance().listener = this;
        }

        // FLAG_TURN_SCREEN_ON makes the screen turn on when this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * @desc WebView Destroy 및 WebCookie Clear 처리
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Views are removed from the container before the web view is destroyed below.
        if (containView != null) {
            containView.removeAllViews();
        }

        // Session cookies are removed only when auto-login is off, so an auto-login session
        // survives a restart; when settings cannot be loaded neither history nor cookies are
        // cleared, but the web view is still destroyed.
        if (webView != null) {
            SettingData data = SettingDataStore.load(MainActivity.this);
            if (data != null) {
                boolean isLoginAuto = data.isLoginAuto();
                webView.clearHistory();
                if (isLoginAuto == false) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From API 21 removal is asynchronous and reports through the callback;
                        // older versions use the synchronous call.
                        cookieManager.removeSessionCookies(new EvalResultCallback(webView));
                    } else {
                        cookieManager.removeSessionCookie();
                    }
                }
            }
            webView.destroy();
        }

        // Disconnecting and clearing the listener stop the singleton from calling back into a
        // destroyed activity.
        BeaconManager.getInstance().disconnect();
        BeaconManager.getInstance().listener = null;
    }

    /**
     * @desc 현재 페이지가 메인 페이지인 경우 '뒤로가기' 버튼을 두 번 누르면 앱을 종료하고
     * 그 외의 페이지라면 WebView 를 '뒤로가기' 시킨다
     */

    @Override
    public void onBackPressed() {
        boolean isRealExit = false;
        boolean isMainPage = false;
        String url = webView.pageUrl;

        if (url != null) {
            SettingData data = SettingDataStore.load(webView.mainActivity.get());
            // The query string is dropped before matching, so a URL such as base + url_main +
            // "?tab=1" is compared as base + url_main.
            String[] urlSplit = webView.pageUrl.split("\\?");

            if (data != null) {
                // A main-type page is the bare server URL, any path ending in url_main, any path
                // containing url_login, or a chat service page; only these use the double-press
                // exit.
                if (urlSplit[0].equals(CommonUtils.getServerUrl(data.getServerType()))
                        || urlSplit[0].endsWith(webView.getResources().getString(R.string.url_main))
                        || urlSplit[0].contains(webView.getResources().getString(R.string.url_login))
                        // chat service pages
                        || urlSplit[0].contains("happytalkio")
                ) {
                    isMainPage = true;
                }
            }
        }

        if (isMainPage) {
            // Example: a press at 0 ms shows the toast and schedules the reset for 2000 ms; a
            // second press at 1500 ms exits, while one at 2500 ms only arms the exit again.
            if (!backPressedOnce) {
                // If getHandler() returns null no reset is scheduled, so the flag stays set and
                // the next press on a main-type page exits.
                if (getHandler() != null) {
                    getHandler().postDelayed(exitResetTask, 2000L);
                }
                backPressedOnce = true;
                Toast.makeText(MainActivity.this, getString(R.string.toast_finish_app), Toast.LENGTH_SHORT).show();
            } else {
                if (getHandler() != null) {
                    getHandler().removeCallbacks(exitResetTask);
                }
                isRealExit = true;
            }
        } else {
            boolean isWebViewHistory = false;
            url = webView.pageUrl;
            if (url != null) {
                SettingData data = SettingDataStore.load(webView.mainActivity.get());
                String[] urlSplit = webView.pageUrl.split("\\?");
                if (data != null) {
                    // The top-level sections (reservation, smart key, my page, reservation map and
                    // schedule), matched by path suffix, go straight to the main page instead of
                    // stepping back through history.
                    if (urlSplit[0].endsWith(webView.getResources().getString(R.string.url_reservation))
                            || urlSplit[0].endsWith(webView.getResources().getString(R.string.url_smartkey))
                            || urlSplit[0].endsWith(webView.getResources().getString(R.string.url_mypage))
                            || urlSplit[0].endsWith(webView.getResources().getString(R.string.url_reservation_map))
                            || urlSplit[0].endsWith(webView.getResources().getString(R.string.url_reservation_schedule))
                    ) {
                        String mainUrl = CommonUtils.getServerUrl(data.getServerType()) + webView.getResources().getString(R.string.url_main);
                        webView.loadPage(mainUrl, false);
                        isWebViewHistory = true;
                    }

                }
            }

            // Other pages ask the page script to go back, and only when the web view has history;
            // with none, the press does nothing.
            if (isWebViewHistory == false) {
                if (webView.canGoBack()) {
                    webView.loadUrl("javascript:TcmsWeb.goBack()");
                }
            }
        }

        // Exit Application
        if (isRealExit) {
            // Only reached on the second press within the window on a main-type page.
            exitApp();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // On Android Q and later each start checks the location settings; when the check fails
        // with a resolvable error, the callback launches the system resolution screen with request
        // code 1001, handled in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GpsManager gpsManager = GpsManager.getInstance();
            Context applicationContext = getApplicationContext();
            GpsManager.LocationCallback locationCallback = new GpsManager.LocationCallback() {
                @Override
                public void serviceStart(boolean success, Object result) {
                    // A non-null failure result is cast to ResolvableApiException, and the
                    // resolution is launched only when it has a PendingIntent.
                    if (!success) {
                        if (result != null) {
                            try {
                                PendingIntent pendingIntent = ((ResolvableApiException) result).getResolution();
                                if (pendingIntent != null) {
                                    MainActivity.this.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                            1001, null, 0, 0, 0);
                                }
                            } catch (IntentSender.SendIntentException exp) {
                                exp.printStackTrace();
                            }
                        }
                    }
                }
            };
            // A new SettingsClient and request config are stored on the GpsManager singleton at
            // each start, replacing those from the previous start.
            gpsManager.settingsClient = new SettingsClient(applicationContext);
            LocationRequestConfig requestConfig = new LocationRequestConfig();
            gpsManager.requestConfig = requestConfig;
            // The success task and the failure handler share one callback, so either outcome
            // reaches serviceStart.
            SuccessCallbackTask successCallbackTask = new SuccessCallbackTask(gpsManager, locationCallback);
            SettingsFailureHandler failureHandler = new SettingsFailureHandler(gpsManager, applicationContext, locationCallback);
            try {
                SettingsClient settingsClient = gpsManager.settingsClient;
                // The location and settings requests are built only once per config object; this
                // runs only while settings is still null.
                if (requestConfig.settings == null) {
                    requestConfig.ensureRequest();
                    requestConfig.ensureSettings();
                }
                Task settingsTask = settingsClient.checkLocationSettings(requestConfig.settings);
                // The main-thread executor makes both listeners, and so
                // startIntentSenderForResult, run on the UI thread.
                Executor executor = TaskExecutors.MAIN_THREAD;
                settingsTask.addOnSuccessListener(executor, successCallbackTask);
                settingsTask.addOnFailureListener(executor, failureHandler);
            } catch (SecurityException e) {
                Log.e("GPSManager", "checkLocationSettings :" + e.getMessage());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by onResume to decide whether the page has been in the background for more than ten
        // minutes.
        pausedTime = System.currentTimeMillis();
        if (connectionReceiver != null) {
            // Pairs with the registration in onResume; the null check covers a resume that
            // returned early and never created the receiver.
            unregisterReceiver(connectionReceiver);
        }
        SettingData data = SettingDataStore.load(this);
        if (data != null) {
            // Store the last known position
            Location location = GpsManager.getInstance().getLastLocation();
            // Only a position with both coordinates strictly positive is saved, for example
            // latitude 37.5 and longitude 127.0; a zero or negative coordinate leaves the
            // previously stored position unchanged.
            if (location != null && location.getLatitude() > 0.0 && location.getLongitude() > 0.0) {
                GPSData gpsData = new GPSData();
                gpsData.setLatitude(location.getLatitude());
                gpsData.setLongitude(location.getLongitude());
                gpsData.setSpeed(0.0F);
                data.setGpsData(gpsData);
            }
            // Settings are saved even when no new position was set.
            SettingDataStore.save(this, data);
        }
        GpsManager.getInstance().stopLocation();
        BeaconManager.getInstance().disconnect();
        // Cancelling here keeps the polling timer made by this resume from firing after the pause.
        if (reservationTimer != null) {
            reservationTimer.cancel();
        }
    }

    /**
     * @desc permission 결과 처리
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 8192 is handled; an empty grant array, as when the request is
        // interrupted, counts as a denial and shows dialog type 7 with the location permission
        // text.
        if (requestCode == 8192
                && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            new ConfirmDialog(this, 7, 2, this);
        }
    }

    /**
     * @desc Activity 들어올 때
     */
    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // With the same initauthfail extra as onCreate, nothing below runs: no service start, no
        // polling, no receiver and no postpone handling.
        if (intent.getExtras() != null && 1 == intent.getExtras().getInt("initauthfail")) {
            return;
        }

        CommonUtils.startNnService(MainActivity.this);

        Log.d("MainActivity", "=Beacon= onCreate isServiceRunning ");
        // When the service named by name_service is not running, the check is repeated 200 ms
        // later on the main thread and BeaconService is started only if it is still not running.
        if (CommonUtils.isServiceRunning(MainActivity.this, getString(R.string.name_service)) == false) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!CommonUtils.isServiceRunning(MainActivity.this, getString(R.string.name_service))) {
                        Log.d("MainActivity", "=Beacon= onCreate postDelayed ");
                        startService(new Intent(MainActivity.this, BeaconService.class));
                    }
                }
            }, 200L);
        }

        // Service Binding Delay   
        Timer timer = new Timer();
        // Stored so onPause can cancel the timer if the service has not been bound by then.
        reservationTimer = timer;
        // Polls every 200 ms, starting at once, until the beacon service has been assigned. It
        // then requests reservations once and cancels itself. This runs on the Timer's thread, not
        // the main thread, and each onResume creates a new Timer, which onPause cancels.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                BeaconService beaconService = BeaconManager.getInstance().beaconService;
                if (beaconService != null) {
                    Log.d("MainActivity", "=Beacon= isAssignBeaconService requestReservationInfo ");
                    requestReservationInfo();
                    timer.cancel();
                }
                Log.d("MainActivity", "=Beacon= TimerTask not Assign ");
            }
        };
        Log.d("MainActivity", "=Beacon= TimerTask not Assign ");
        // First run at once, then every 200 ms until the beacon service is assigned.
        timer.schedule(timerTask, 0L, 200L);

        SettingData data = SettingDataStore.load(MainActivity.this);
        // A postpone type above zero marks a pending postpone result; the three postpone fields
        // are reset and saved below whether or not a request is sent, so each result is handled
        // once.
        if (data != null && data.getPostponeType() > 0) {

            // 연장 완료 처리 로직 API  호출
            if (SettingDataStore.isEmpty(data.getPostponeReservationId()) == false) {
                final int postponeType = data.getPostponeType();
                final MessageData messageData = data.getMessageData();
                BeaconManager beaconManager = BeaconManager.getInstance();
                final String postponeReservationId = data.getPostponeReservationId();

                // Failures are ignored; on success the last reservation in the response drives the
                // dialog: type 1 shows dialog 5 with the next member's contact, type 2 shows
                // dialog 6 with the previous member's contact and a my-page button, and any other
                // type shows nothing.
                BeaconManager.BeaconResultCallback completeCallback = new BeaconManager.BeaconResultCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                    }

                    @Override
                    public void onSuccess(ResponseDto dto) {
                        ReservationsResponseDto responseDto = (ReservationsResponseDto) dto;

                        // With no reservation in the response no dialog is shown.
                        ReservationData reservationData = responseDto.getReservationDataFromTail();

                        if (reservationData == null) {
                            return;
                        }

                        String afterPhone = reservationData.getAfterMobilePhone();
                        String afterName = reservationData.getAfterMemberName();
                        String afterStartTime = reservationData.getAfterResStartTime();
                        String beforePhone = reservationData.getBeforeMobilePhone();
                        String beforeName = reservationData.getBeforeMemberName();

                        switch (postponeType) {
                            case 1:
                                new PostponeDialog(MainActivity.this, 5, 8, new PostponeDialog.PostponeListener() {
                                    @Override
                                    public void onDialogReady(int dialogType, int flags, final PostponeDialog dialog) {
                                        if (dialog == null) {
                                            return;
                                        }
                                        String title = messageData.getTitle();
                                        if (dialog.dialog != null) {
                                            dialog.titleView.setText(title);
                                        }
                                        String message = messageData.getMessage();
                                        if (dialog.dialog != null) {
                                            dialog.contentsView.setText(message);
                                        }
                                        dialog.setButtonTexts(getResources().getStringArray(R.array.dialog_postpone_me_button));
                                        // Without a phone number the third button is hidden;
                                        // otherwise the dialog receives the phone, name and start
                                        // time.
                                        if (afterPhone == null) {
                                            dialog.thirdButton.setVisibility(View.GONE);
                                        } else {
                                            dialog.setMessage(afterPhone, afterName, afterStartTime);
                                        }
                                    }

                                    @Override
                                    public void onButtonClicked(int dialogType, int buttonId) {

                                    }

                                    @Override
                                    public void onDismissed(int dialogType, boolean cancel) {
                                    }
                                });
                                break;
                            case 2:
                                new PostponeDialog(MainActivity.this, 6, 8, new PostponeDialog.PostponeListener() {
                                    @Override
                                    public void onDialogReady(int dialogType, int flags, final PostponeDialog dialog) {
                                        if (dialog == null) {
                                            return;
                                        }
                                        String title = messageData.getTitle();
                                        if (dialog.dialog != null) {
                                            dialog.titleView.setText(title);
                                        }
                                        String message = messageData.getMessage();
                                        if (dialog.dialog != null) {
                                            dialog.contentsView.setText(message);
                                        }
                                        dialog.setButtonTexts(getResources().getStringArray(R.array.dialog_postpone_other_button));

                                        // Here only the phone and name are passed; the start time
                                        // argument is null.
                                        if (beforePhone == null) {
                                            dialog.thirdButton.setVisibility(View.GONE);
                                        } else {
                                            dialog.setMessage(beforePhone, beforeName, null);
                                        }
                                    }

                                    @Override
                                    public void onButtonClicked(int dialogType, int buttonId) {
                                        // Button 1 opens the postponed reservation's info page,
                                        // built as server URL + url_mypage + "/" + id + "/info",
                                        // so id R1 gives ".../R1/info" under the my-page path.
                                        if (buttonId == 1) {
                                            webView.loadPage(CommonUtils.getServerUrl(data.getServerType()) + getString(R.string.url_mypage) + "/" + postponeReservationId + "/info", false);
                                        }
                                    }

                                    @Override
                                    public void onDismissed(int dialogType, boolean cancel) {
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                };

                SettingData authData = SettingDataStore.load(this);
                // The request is sent only with a stored auth key; without one no dialog appears,
                // though the postpone fields are still cleared.
                if (authData != null && !SettingDataStore.isEmpty(authData.getUserAuthKey())) {
                    ReservationsRequestDto requestDto = new ReservationsRequestDto();
                    requestDto.setReservId(postponeReservationId);
                    // completeCallback is handed to the request wrapped in a
                    // NetworkResultForwarder together with the beacon manager.
                    NetworkManager.getInstance().request(this, requestDto, null,
                            new NetworkResultForwarder(beaconManager, completeCallback));
                }
            }
            data.setPostponeType(0);    // 값 초기화.
            data.setPostponeReservationId(null);
            data.setMessageData(null);
            SettingDataStore.save(MainActivity.this, data);

        }

        // Maps the connected broadcast to status "Y" and the disconnected one to "N" for the page;
        // other actions are ignored.
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action.equals("tcms.beacon.connected")) {
                        Log.d("MainAct_Rcv", "BEACON_CONNECTED");
                        webView.sendSmartKeyStatus("Y");
                    } else if (action.equals("tcms.beacon.disconnected")) {
                        Log.d("MainAct_Rcv", "BEACON_DISCONNECTED");
                        webView.sendSmartKeyStatus("N");
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("tcms.beacon.connected");
        intentFilter.addAction("tcms.beacon.disconnected");
        // Registered here and unregistered in onPause, so the page receives beacon status only
        // while this activity is in the foreground.
        registerReceiver(connectionReceiver, intentFilter);

        // Reload the main page after 10 minutes in the background
        if (webView != null && pausedTime != 0L && System.currentTimeMillis() - pausedTime > 600000L) {
            webView.loadPage(CommonUtils.getServerUrl(data.getServerType()) + getString(R.string.url_main), false);
            pausedTime = 0L;
        } else {
            if (webView != null && webView.getUrl() != null) {
                // Otherwise a smart key page is refreshed through the page script; the comparison
                // is exact, so that URL with a query string does not match.
                if (webView.getUrl().equals(CommonUtils.getServerUrl(data.getServerType()) + getString(R.string.url_smartkey))) {
                    webView.loadUrl("javascript:TcmsWeb.reload()");
                }
            }
        }

        if (data.getBeaconDebug() == true) {
            serverType = data.getServerType();
            // The reserve id shown in the overlay comes from the reservation that
            // CommonUtils.getCurrentReservation picks from the stored list, or is null when none
            // is picked.
            ReservationData reservationData = CommonUtils.getCurrentReservation(data.getReservationDatas());
            reserveId = reservationData != null ? reservationData.getReservId() : null;
            debugView.setVisibility(View.VISIBLE);

            // The debug thread is created only once per activity, even if debug is turned off and
            // on again.
            if (debugThread == null) {
                beaconDebugOn = true;
                debugThread = new Thread(new DebugStatusTask(this));
                debugThread.start();
            }

        } else {
            // With debug off the overlay is hidden and the flag cleared.
            debugView.setVisibility(View.GONE);
            beaconDebugOn = false;
        }

        Integer versionCode = BuildConfig.VERSION_CODE;
    }

    /*
     * @desc Server로부터 예약정보를 받는 메소드
     */
    public final void requestReservationInfo() {
        // Success needs nothing here; a failure shows dialog type 2, whose button calls this
        // method again, so the user can retry as often as needed. onResume's timer calls this from
        // the timer thread.
        BeaconManager.getInstance().requestReservations(MainActivity.this, false, new BeaconManager.BeaconResultCallback() {
            @Override
            public void onFailure(int code, String message) {
                new ConfirmDialog(MainActivity.this, 2, 2, MainActivity.this);
            }

            @Override
            public void onSuccess(ResponseDto dto) {

            }
        });
    }

    /*
     * @desc Web View Loaded Event Callback -> hides the intro view
     */
    @Override
    public void onPageLoaded(String pageUrl) {
        // Only the first loaded page hides the intro view; later loads find it already gone.
        if (introView != null && introView.getVisibility() != View.GONE) {
            introView.setVisibility(View.GONE);
        }
    }

    /**
     * Load errors are not acted on here.
     */
    @Override
    public void onLoadError(String error, String url) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Camera & Gallery & Contacts 결과 처리
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Request code 0 is not launched in this class; when GPS is on, the beacon manager
            // refreshes its GPS data.
            case 0:
                // Location settings result
                if (CommonUtils.isGpsEnabled(this)) {
                    BeaconManager.getInstance().currentGpsData(this);
                }
                break;

            case 1:
                // The temp file made for the capture is deleted and both photo fields are
                // cleared, so a stale path is not reused.
                if (resultCode == RESULT_CANCELED) {
                    webView.setCameraCallback(null);
                    if (photoPath != null) {
                        File deleteFile = new File(photoPath);
                        if (deleteFile.exists() == true) {
                            deleteFile.delete();
                        }
                        photoPath = null;
                        photoUri = null;
                    }
                    return;
                } else {
                    // Any result other than cancel decodes the file the camera wrote to photoUri
                    // and uploads it on a new thread; a null photoUri yields a null bitmap passed
                    // to the task.
                    try {
                        Bitmap bitmap = loadBitmapFromUri(photoUri);
                        Thread requestThread = new Thread(new SingleImageUploadTask(MainActivity.this, bitmap));
                        requestThread.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case 2:
                // The result code is not checked: a null intent, as on cancel, nulls the camera
                // callback, and any intent is decoded from its data Uri.
                if (intent == null) {
                    webView.setCameraCallback(null);
                    break;
                } else {
                    try {
                        Bitmap bitmap = loadBitmapFromUri(intent.getData());
                        Thread requestThread = new Thread(new SingleImageUploadTask(MainActivity.this, bitmap));
                        requestThread.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 4:
                if (intent != null) {
                    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                    // Without ClipData the single pick is in the intent's data; if decoding fails
                    // the upload still starts, with an empty list.
                    if (intent.getClipData() == null) {
                        try {
                            bitmaps.add(loadBitmapFromUri(intent.getData()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Thread requestThread = new Thread(new MultiImageUploadTask(MainActivity.this, bitmaps));
                        requestThread.start();
                        return;
                    }
                    // Up to four picks are decoded in order and uploaded together, skipping any
                    // that fail, so three picks with one bad file upload two images; five picks
                    // show the four-photo limit toast and upload nothing.
                    if (intent.getClipData().getItemCount() <= 4) {
                        for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                            try {
                                bitmaps.add(loadBitmapFromUri(intent.getClipData().getItemAt(i).getUri()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        Thread requestThread = new Thread(new MultiImageUploadTask(MainActivity.this, bitmaps));
                        requestThread.start();
                        return;
                    }
                    Toast.makeText(MainActivity.this, "사진 등록은 최대 4장까지 가능합니다.", Toast.LENGTH_SHORT).show();
                }
                // Reached when there was no result intent or more than four images were picked.
                webView.setCameraCallback(null);
                break;
            case 3:
                // The display name and number are read from the first row and sent as JSON;
                // JSONObject.quote turns the JSON text into a JavaScript string literal, so
                // {"num":"123","name":"X"} is passed as "{\"num\":\"123\",\"name\":\"X\"}" and
                // quotes in a name cannot break the call.
                if (resultCode == RESULT_OK && intent != null) {
                    Cursor cursor = getContentResolver().query(intent.getData(), new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                    if (cursor == null) {
                        break;
                    }
                    cursor.moveToFirst();
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (webView != null) {
                            try {
                                JSONObject contact = new JSONObject();
                                contact.put("num", phone);
                                contact.put("name", name);
                                webView.loadUrl("javascript:TcmsWeb.contacts(" + JSONObject.quote(contact.toString()) + ")");
                            } catch (JSONException e) {
                                Log.e("WebView", "setContactsCallback :" + e.getMessage());
                            }
                        }
                    }
                    // The cursor is closed whether or not it had a row.
                    cursor.close();
                }
                break;

            // Request code 1001 is the location resolution launched in onStart; any result other
            // than OK shows dialog type 1 asking the user to enable GPS for the vehicle
            // connection, with title and text set by its own listener instead of this activity's
            // onDialogReady.
            case 1001:
                if (resultCode != RESULT_OK) {
                    new ConfirmDialog(this, 1, 2,
                            new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onDialogReady(int dialogType, int flags, final ConfirmDialog dialog) {
                                    if (dialog == null)
                                        return;
                                    dialog.setTitle("권고");
                                    if (dialog.dialog != null) {
                                        dialog.contentsView.setText("차량과의 연결을 위해 GPS를 활성화 해 주시기 바랍니다.");
                                    }
                                }

                                @Override
                                public void onButtonClicked(int dialogType, int buttonId) {
                                }

                                @Override
                                public void onDismissed(int dialogType, boolean cancel) {
                                }
                            });
                }
                break;
        }
    }

    /**
     * @param uri 이미지 Uri
     * @return Bitmap
     * @desc 사진 처리
     */
    public final Bitmap loadBitmapFromUri(Uri uri) throws IOException {
        // A null Uri gives a null bitmap instead of an exception. FileNotFoundException must be
        // caught before its parent IOException; it is rethrown with a fixed message and no cause,
        // while other IOExceptions are wrapped with theirs, so callers catching IOException get
        // both.
        if (uri == null) {
            return null;
        }

        try {
            return MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException("getBitmap uri FileNotFoundException");
        } catch (IOException e) {
            throw new IOException("getBitmap IOException", e);
        }
    }
}
