/*
 * A WebView subclass that hosts the app's web pages and serves as a two-way bridge between those
 * pages and the native app. Page navigation goes through PageWebViewClient. Ordinary links are
 * reloaded with app and device headers, and links in the "tcms:" scheme are parsed into commands,
 * each handled by one of the event methods. Results are sent back to the page by loading
 * "javascript:TcmsWeb.<name>(...)" URLs. Camera, gallery, reservation, login and logout requests
 * go out to a WebViewListener. setActivity must be called first, because almost every path
 * dereferences mainActivity.get(). The wd spinner and the clearPending flag are state shared
 * between the navigation callbacks and logout.
 */
package com.obtalor.tcms.tcms.activity.views;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.util.CommonUtils;
import app.dialog.ConfirmDialog;
import app.dialog.WheelDialog;
import app.beacon.BeaconManager;
import app.util.SettingDataStore;
import app.webview.bridge.EventPopupListener;
import app.webview.bridge.GpsSettingsListener;
import app.webview.bridge.BeaconCallbackTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.DebugActivity;
import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.beacon.BeaconService;
import com.obtalor.tcms.tcms.datas.CarStatusData;
import com.obtalor.tcms.tcms.datas.GPSData;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.datas.FileInfoData;
import com.obtalor.tcms.tcms.network.datas.ReservationData;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the stored MainActivity for contexts, dialogs and settings access, and calls the single
 * registered WebViewListener for work the page cannot do itself.
 */
public class WebViewEx extends WebView {

    /**
     * Held weakly so the view does not keep the activity alive. setActivity sets it only once, and
     * later calls are ignored.
     */
    public WeakReference<MainActivity> mainActivity = null;
    /**
     * Registered once through setListener. Several event methods call listener.get() directly, so
     * a collected listener is not guarded against there; only getListener returns null in that
     * case.
     */
    public WeakReference<WebViewListener> listener = null;

    /**
     * The loading spinner. It is created in onPageStarted and dismissed and nulled when a page
     * finishes, fails, or hits an SSL error, so at most one is showing at a time.
     */
    public WheelDialog wd = null;
    /**
     * The raw, still-encoded URL last seen by shouldOverrideUrlLoading. That method loads it with
     * headers, and getLoadUrl returns it.
     */
    public String loadUrl = null;
    /**
     * The URL of the last page that finished loading. It is passed to onPageLoaded.
     */
    public String pageUrl = null;

    /**
     * Callbacks for work that needs the activity: page results, media pickers, reservations and
     * session changes. The event methods and the navigation client invoke it.
     */
    public interface WebViewListener {

        void onPageLoaded(String url);

        void onLoadError(String description, String failingUrl);

        /**
         * The flag is false when the page asked through "camera?" and true when it asked through
         * "base64Image", so the receiver can tell which kind of reply to send back.
         */
        void onCamera(boolean isRequest);

        void onBase64Image(boolean isRequests);

        void onGallery(boolean isRequests);

        void onReservation(String param);

        void onLoginSuccess();

        void onLogout();

        void onContacts();

    }

    /**
     * Replaces the browser's JavaScript alert and confirm boxes with ConfirmDialog. Each call
     * returns true so the WebView waits for the JsResult, and the page's script stays blocked
     * until a button resolves it.
     */
    public class JsDialogChromeClient extends WebChromeClient {

        public JsDialogChromeClient() {
            super();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            // The result is confirmed for any button, so alert() in the page always returns once
            // the dialog is answered. onDismissed does nothing, which means only a button click
            // resolves the result.
            new ConfirmDialog(getContext(), 1, 2, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onDismissed(int id, boolean cancel) { }
                @Override
                public void onDialogReady(int id, int flags, ConfirmDialog dialog) {
                    if (null != dialog) {
                        dialog.setTitle(getResources().getString(R.string.dialog_title_notice));
                        dialog.setContents(message);
                    }
                }
                @Override
                public void onButtonClicked(int id, int buttonId) {
                    result.confirm();
                }
            });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
            // Uses flag 4 here against 2 for alert, the same pair eventPopup picks between for one
            // or several buttons.
            new ConfirmDialog(getContext(), 2, 4, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onDismissed(int id, boolean cancel) { }
                @Override
                public void onDialogReady(int id, int flags, ConfirmDialog dialog) {
                    if (null != dialog) {
                        dialog.setTitle(getResources().getString(R.string.dialog_title_notice));
                        dialog.setContents(message);
                    }
                }
                @Override
                public void onButtonClicked(int id, int buttonId) {
                    // Button 0 makes confirm() return true and button 1 makes it return false. Any
                    // other id leaves the result unresolved.
                    if (buttonId == 0) {
                        result.confirm();
                    } else if (buttonId == 1) {
                        result.cancel();
                    }
                }
            });
            return true;
        }

    }

    /**
     * Drives the loading spinner and error reporting, and routes every navigation through
     * shouldOverrideUrlLoading, where normal links get headers and "tcms:" links become app
     * commands.
     */
    public class PageWebViewClient extends WebViewClient {

        public PageWebViewClient() {
            wd = null;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // Recorded before the spinner is dismissed, so the runnable posted below reads the URL
            // of this page when it runs.
            pageUrl = url;
            if ( wd != null ) wd.dismiss();
            wd = null;
            // 로그아웃 후 History 및 cache clear
            if ( clearPending ) {
                clearPending = false;
                clearHistory();
                clearCache(true);
            }
            // The listener is called through the activity's UI thread, and getListener is used so
            // a collected listener is skipped.
            mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getListener() != null) {
                        getListener().onPageLoaded(pageUrl);
                    }
                }
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
                Log.d("WebView", "onPageStarted URL : " + url );
            // Any earlier spinner still showing is dismissed first, so redirects or quick
            // successive loads do not stack dialogs.
            if ( wd != null && wd.isShowing() ) wd.dismiss();
            Context context = mainActivity.get();
            wd = new WheelDialog(context);
            wd.setTitle("");
            wd.setCancelable(true);
            wd.setOnCancelListener(null);
            wd.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // The spinner is made non-cancelable only after show, so from then on the back key
            // cannot dismiss it. It goes away only through onPageFinished, onReceivedError,
            // onReceivedSslError or the next onPageStarted.
            wd.show();
            wd.setCancelable(false);
        }

        /**
         * The body is empty and does not call proceed or cancel on the handler.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

        }

        /**
         * The error is reported to the listener first. Then about:blank replaces the failed page,
         * and that in turn fires onPageStarted and onPageFinished, so the spinner cycle runs once
         * more.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
            if (wd != null) wd.dismiss();
            wd = null;
            mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getListener() != null) {
                        getListener().onLoadError(description, failingUrl);
                    }
                }
            });
            view.loadUrl("about:blank");
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError er) {
            if ( wd != null ) wd.dismiss();
            wd = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity.get());
            builder.setTitle(R.string.dialog_title_notice);
            builder.setMessage(R.string.dialog_ssl_error);
            builder.setPositiveButton(R.string.dialog_confirm_button0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                    if ( handler != null ) handler.cancel();
                }
            });
            builder.setNegativeButton(R.string.dialog_confirm_button1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                    if ( handler != null ) handler.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Stored before decoding. The header branch below loads this raw value rather than the
            // decoded url.
            loadUrl = url;

            // Any URL containing "mailto:" is consumed and nothing is opened.
            if ( url.toLowerCase(Locale.ROOT).contains("mailto:") ) {
                //mailTo 링크는 처리하지 않음
                return true;
            }

            if ( url.startsWith("tel:") ) {
                //Tel로 전화 걸기
                CommonUtils.dial(mainActivity.get(), loadUrl);
                return true;
            }

            String pref = "//";
            try {
                // Decoding runs before the split, so percent-encoded JSON in a command becomes
                // readable text. If decoding fails, the exception is logged and the undecoded URL
                // is split instead.
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("WebView", "shouldOverrideUrlLoading :" + e.getMessage());
            }

            String[] arrSplitedUrl = url.split( pref );
            // Every non-"tcms:" link is loaded by this view with headers, not by the default
            // handling. The method always returns true, so WebView never navigates on its own.
            if ( !arrSplitedUrl[0].equals( "tcms:" ) ) {

                HashMap<String, String> extraHeaders = new HashMap<String, String>();
                //AuthKey, Device-ID, App-Version, Device-Platform, Model-Name, App-Name, App-Type, os-version
                extraHeaders.put("App-Name", "TCMS");
                extraHeaders.put("App-Type", "Customer");
                extraHeaders.put("App-Version", CommonUtils.getAppVersion( mainActivity.get() ) );
                extraHeaders.put("Device-Platform", "Android");
                extraHeaders.put("os-version", Build.VERSION.RELEASE );
                extraHeaders.put("Model-Name", Build.MANUFACTURER + "/" + Build.MODEL);
                // AuthKey and Device-ID start empty, so the headers are always present. They are
                // filled with the stored auth key and the stored token only when the target host
                // matches the configured server host.
                extraHeaders.put("AuthKey", "");
                extraHeaders.put("Device-ID", "");

                SettingData data = SettingDataStore.load( mainActivity.get() );
                if ( data != null && isServerUrl( loadUrl, data ) ) {
                    extraHeaders.put("AuthKey", data.getUserAuthKey());
                    extraHeaders.put("Device-ID", data.getGcmToken());
                }

                view.loadUrl(loadUrl, extraHeaders);
                return true;
            } else {
                // App commands run only from a page of the app's own server.
                SettingData origin = SettingDataStore.load( mainActivity.get() );
                // The check uses the host of the page currently shown, not the link itself.
                // Commands coming from any other host, or from before settings exist, are
                // swallowed with no reply.
                if ( origin == null || !isServerUrl( view.getUrl(), origin ) ) return true;

                Log.d("WebView", "ShouldOverride URL : " + url);
                // The checks are substring matches tried in order, and the first match wins. A
                // command whose text contains an earlier keyword is handled by that earlier
                // branch. The last three keywords have no "?" and match anywhere in the part.
                if ( arrSplitedUrl[1].contains("popup?") ) {
                    //Alert popup
                    eventPopup( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("login?") ) {
                    //Login
                    eventLogin( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("logout?") ) {
                    //Logout
                    logout();
                } else if ( arrSplitedUrl[1].contains("openBrowser?") ) {
                    //브라우저 실행
                    if ( arrSplitedUrl.length == 2 ) {
                        // A third part exists when the JSON payload itself contains "//". Parts 1
                        // and 2 are concatenated and passed on, and payloads with more pieces are
                        // dropped.
                        eventOpenBrowser( WebViewEx.this, arrSplitedUrl[1] );
                    } else if ( arrSplitedUrl.length == 3 ) {
                        eventOpenBrowser( WebViewEx.this, arrSplitedUrl[1] + arrSplitedUrl[2] );
                    } else return true;
                } else if ( arrSplitedUrl[1].contains("goMarket?") ) {
                    //마켓으로 이동
                    if ( arrSplitedUrl.length == 2 ) {
                        eventMarket( WebViewEx.this, arrSplitedUrl[1] );
                    } else if ( arrSplitedUrl.length == 3 ) {
                        eventMarket( WebViewEx.this, arrSplitedUrl[1] + arrSplitedUrl[2] );
                    } else return true;
                } else if ( arrSplitedUrl[1].contains("config?") ) {
                    //설정
                    eventConfig( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("carinfo?") ) {
                    //차량 정보
                    eventCarInfo( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("gps?") ) {
                    //GPS 현재 위치 불러오기
                    eventGPS( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("smartkey?") ) {
                    //스마트 키 연결 상태 전송
                    sendSmartKeyState();
                } else if ( arrSplitedUrl[1].contains("controlCar?") ) {
                    //차량 제어 (문열림 / 잠금 / 라이트 / 경적)
                    eventControl( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("camera?") ) {
                    //카메라 제어
                    eventCamera( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("reservation?") ) {
                    //예약
                    eventReservation( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("scan?") ) {
                    //스마트키 스캔
                    eventScan( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("toast?") ) {
                    //Toast 출력
                    eventToast( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("devmode") ) {
                    //개발자모드 진입
                    eventDevMode( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("base64Image") ) {
                    //Base64 이미지 요청
                    eventBase64Image( arrSplitedUrl[1] );
                } else if ( arrSplitedUrl[1].contains("contacts") ) {
                    //연락처 요청
                    eventContacts( arrSplitedUrl[1] );
                }
            }
            return true;
        }

    }

    /**
     * Compares hosts case-insensitively, ignoring scheme, port and path. It returns false for a
     * null URL or a URL without a host. serverHost may be null, and then equalsIgnoreCase gives
     * false.
     */
    private static boolean isServerUrl(String url, SettingData data) {
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        String serverHost = Uri.parse(CommonUtils.getServerUrl(data.getServerType())).getHost();
        return host != null && host.equalsIgnoreCase(serverHost);
    }

    /**
     * Shows a page-described dialog. The payload after "popup?" (6 characters) must hold title,
     * message, buttonName and buttonScript, and a missing key throws JSONException, which is only
     * logged. One button name selects flag 2, and any other count selects flag 4.
     * EventPopupListener receives the arrays to build the buttons.
     */
    private void eventPopup(String url) {
        if (url == null) return;
        if ( url.length() > 6 ) {
            url = url.substring(6);
        } else return;
        if ( null == url ) return;
        try {
            JSONObject jsonObject = new JSONObject( url );
            String title = jsonObject.getString( "title" );
            String message = jsonObject.getString( "message" );
            JSONArray jsonArrayName = jsonObject.getJSONArray( "buttonName" );
            JSONArray jsonArrayScript = jsonObject.getJSONArray( "buttonScript" );
            int buttons;
            if ( jsonArrayName.length() == 1 ) {
                buttons = 2;
            } else {
                buttons = 4;
            }
            new ConfirmDialog( getContext(), 3, buttons, new EventPopupListener(this, title, message, jsonArrayName, jsonArrayScript) );

        } catch (JSONException e) {
            Log.e("WebView", "eventPopup :" + e.getMessage());
        }
    }

    /**
     * The page's login hook is called first, before the payload is checked. A payload of 6
     * characters or fewer returns without notifying the listener. Otherwise onLoginSuccess fires
     * even when the JSON fails to parse.
     */
    private void eventLogin(String url) {
        if (url == null) return;
        loadUrl("javascript:TcmsWeb.login()");
        if ( url.length() > 6 ) {
            url = url.substring(6);
        } else return;
        if ( null == url ) return;
        try {
            JSONObject jsonObject = new JSONObject( url );
            SettingData data = SettingDataStore.load( mainActivity.get() );
            if ( data != null ) {
                // Each key is applied only when it is present and not JSON null. An empty value or
                // the text "null" clears the stored auth key or name, while autoLogin is true only
                // for "y" in either case.
                if ( !jsonObject.isNull( "autoLogin" ) ) {
                    String autoLogin = jsonObject.getString( "autoLogin" );
                    if ( autoLogin != null && autoLogin.equalsIgnoreCase("y") ) {
                        data.setLoginAuto(true);
                    } else {
                        data.setLoginAuto(false);
                    }
                }
                if ( !jsonObject.isNull( "authKey" ) ) {
                    String authKey = jsonObject.getString( "authKey" );
                    if ( authKey != null && authKey.length() > 0 && !authKey.equalsIgnoreCase("null") ) {
                        data.setUserAuthKey(authKey);
                    } else {
                        data.setUserAuthKey(null);
                    }
                }
                //회원명 치환
                if ( !jsonObject.isNull( "memberName" ) ) {
                    String memberName = jsonObject.getString( "memberName" );
                    if ( memberName != null && memberName.length() > 0 && !memberName.equalsIgnoreCase("null") ) {
                        data.setUserName(memberName);
                    } else {
                        data.setUserName(null);
                    }
                }
                // Saved once after all three fields are applied. If no settings exist yet, nothing
                // is stored but the listener is still notified.
                SettingDataStore.save( mainActivity.get(), data );
            }
        } catch (JSONException e) {
            Log.e("WebView", "eventPopup setOnConfirmDialogClickListener:" + e.getMessage());
        }
        if ( listener != null ) listener.get().onLoginSuccess();
    }

    /**
     * Strips "openBrowser?" (12 characters) and reads "url". The target is prefixed with "http:"
     * when neither "http:" nor "https:" appears anywhere in it. The Chrome package is tried first,
     * and any handler for ACTION_VIEW is used if that is missing. A missing "url" key only logs.
     */
    public static void eventOpenBrowser(WebViewEx ex, String url) {
        if (url == null) return;
        if ( url.length() > 12 ) {
            url = url.substring(12);
        } else return;
        if ( url != null ) {
            try {
                JSONObject jsonObject = new JSONObject(url);
                String targetUrl = jsonObject.getString( "url" );
                if ( !targetUrl.contains("http:") && !targetUrl.contains("https:") ) targetUrl = "http:" + targetUrl;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse( targetUrl ));
                try {
                    intent.setPackage("com.android.chrome");
                    ex.mainActivity.get().startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // Chrome browser presumably not installed so allow user to choose instead
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse( targetUrl ));
                    ex.mainActivity.get().startActivity(intent);
                }

            } catch (JSONException e) {
                Log.e("WebView", "eventOpenBrowser :" + e.getMessage());
            }
        }
    }

    /**
     * Strips "goMarket?" (9 characters). The JSON is parsed only to validate it, and its contents
     * are unused. The store page always shows this app's own package, in the market app if one
     * exists and in the web store otherwise.
     */
    public static void eventMarket(WebViewEx ex, String url) {
        if (url == null) return;
        if ( url.length() > 9 ) {
            url = url.substring(9);
        } else return;
        if ( url != null ) {
            try {
                new JSONObject(url);

                String appPackageName = ex.mainActivity.get().getPackageName();
                try {
                    ex.mainActivity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    ex.mainActivity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            } catch (JSONException e) {
                Log.e("WebView", "eventMarket :" + e.getMessage());
            }
        }
    }

    /**
     * Strips "config?" (7 characters). The exact payload "{}" is a query: it answers
     * TcmsWeb.config with connect "A" when auto-connect is on and "M" otherwise, and returns. Any
     * other JSON sets auto-connect, true only for "a" in either case, and saves. No reply is sent
     * after a set.
     */
    private void eventConfig(String url) {
        if (url == null) return;
        SettingData data = SettingDataStore.load( mainActivity.get() );
        if ( data == null ) return;
        if ( url.length() > 7 ) {
            url = url.substring(7);
        } else return;
        if ( null == url ) return;

        if ( url.equals("{}") ) {
            try {
                JSONObject result = new JSONObject();

                String connect = data.isAutoConnect() ? "A" : "M";
                result.put( "connect", connect );
                loadUrl("javascript:TcmsWeb.config('" + result.toString() + "')");
                return;
            } catch (JSONException e) {
                Log.e("WebView", "eventConfig :" + e.getMessage());
            }
        }

        try {
            JSONObject jsonObject = new JSONObject( url );
            String connect = jsonObject.getString( "connect" );
            if ( connect != null && connect.equalsIgnoreCase("a") ) {
                data.setAutoConnect(true);
            } else {
                data.setAutoConnect(false);
            }
            SettingDataStore.save( mainActivity.get(), data );
        } catch (JSONException e) {
            Log.e("WebView", "eventConfig :" + e.getMessage());
        }
    }

    /**
     * The URL is not parsed. The reply comes from the current reservation in the stored settings
     * and from the live beacon service. Fields stay at CarStatusData's defaults when there is no
     * reservation, and the beacon status stays at its default when no service exists.
     */
    private void eventCarInfo(String url) {
        if (url == null) return;
        BeaconManager manager = BeaconManager.getInstance();
        Context context = mainActivity.get();
        final CarStatusData data = new CarStatusData();
        SettingData settingData = SettingDataStore.load( context );
        if ( settingData != null ) {
            ArrayList<ReservationData> reservationDatas = settingData.getReservationDatas();
            if ( reservationDatas != null && reservationDatas.size() > 0 ) {
                ReservationData reservation = CommonUtils.getCurrentReservation( reservationDatas );
                if ( reservation != null ) {
                    data.setCarNumber( reservation.getCarNumber() );
                    data.setCarModel( reservation.getModelName() );
                    data.setBeaconId( reservation.getBeaconName() );
                }
            }
        }
        BeaconService beacon = manager.beaconService;
        if ( beacon != null ) {
            data.setBeaconStatus( beacon.connected );
        }
        try {
            JSONObject result = new JSONObject();
            result.put( "carNum", data.getCarNumber() );
            result.put( "carModel", data.getCarModel() );
            result.put( "beaconId", data.getBeaconId() );
            // The status is sent to the page as one of two fixed Korean labels, not as a boolean.
            String signalLevel = data.isBeaconStatus() ? "연결됨" : "연결안됨";
            result.put( "signalLev", signalLevel );
            loadUrl("javascript:TcmsWeb.carinfo('" + result.toString() + "')");
        } catch (JSONException e) {
            Log.e("WebView", "eventCarInfo :" + e.getMessage());
        }
    }

    private void eventGPS(String url) {
        if (url == null) return;
        // From Android M on, a missing fine-location grant triggers a permission request with
        // request code 8192 and returns, so this call sends no gps reply. The page must ask again
        // after the user answers.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mainActivity.get().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mainActivity.get().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8192);
            return;
        }
        boolean isGpsUseable = CommonUtils.isGpsEnabled( getContext() );
        // When GPS is off, a settings dialog is offered, but the position from currentGpsData is
        // still sent right after it.
        if ( !isGpsUseable ) {
            new ConfirmDialog( getContext(), 0, 4, new GpsSettingsListener( this ) );
        }
        GPSData data = BeaconManager.getInstance().currentGpsData(mainActivity.get());
        try {
            JSONObject result = new JSONObject();
            result.put( "lon", data.getLongitude() );
            result.put( "lat", data.getLatitude() );
            loadUrl("javascript:TcmsWeb.gps('" + result.toString() + "')");
        } catch (JSONException e) {
            Log.e("WebView", "eventGPS :" + e.getMessage());
        }
    }

    /**
     * Maps cmd to handleBeaconEvent codes: OPEN 16, LOCK 17, LIGHT 18 and HORN 19. Matching
     * ignores case, and any other cmd sends nothing.
     */
    private void eventControl(String url) {
        if (url == null) return;
        if ( url.length() > 10 ) {
            url = url.substring( 11 );
        } else return;
        if ( null == url ) return;
        try {
            JSONObject jsonObject = new JSONObject(url);
            String cmd = jsonObject.getString( "cmd" );
            if ( cmd != null ) {
                if ( cmd.equalsIgnoreCase("OPEN") ) {
                    BeaconManager.getInstance().handleBeaconEvent( mainActivity.get(), 16 );
                } else if ( cmd.equalsIgnoreCase("LOCK") ) {
                    BeaconManager.getInstance().handleBeaconEvent( mainActivity.get(), 17 );
                } else if ( cmd.equalsIgnoreCase("LIGHT") ) {
                    BeaconManager.getInstance().handleBeaconEvent( mainActivity.get(), 18 );
                } else if ( cmd.equalsIgnoreCase("HORN") ) {
                    BeaconManager.getInstance().handleBeaconEvent( mainActivity.get(), 19 );
                }
            }
        } catch (JSONException e) {
            Log.e("WebView", "eventControl :" + e.getMessage());
        }
        // Runs on every call, even when the JSON failed or no command matched. BeaconCallbackTask
        // is posted on the view's handler to run 5000 ms later.
        handler.postDelayed( new BeaconCallbackTask(this), 5000 );
    }

    /**
     * Strips "camera?" (7 characters). Type "c" opens the camera, and every other type opens the
     * gallery. Both pass false, marking a request that did not come through "base64Image".
     */
    private void eventCamera(String url) {
        if (url == null) return;
        if ( url.length() > 7 ) {
            url = url.substring( 7 );
        } else return;
        if ( null == url ) return;
        try {
            JSONObject jsonObject = new JSONObject(url);
            String type = jsonObject.getString( "type" );
            if ( type ==  null ) return;
            if ( type.equalsIgnoreCase("c") ) {
                if ( listener != null ) listener.get().onCamera(false);
            } else if ( type.equalsIgnoreCase("g") ) {
                if ( listener != null ) listener.get().onGallery(false);
            } else {
                if ( listener != null ) listener.get().onGallery(false);
            }
        } catch (JSONException e) {
            Log.e("WebView", "eventCamera :" + e.getMessage());
        }
    }

    /**
     * The page hook is called before parsing, as in eventLogin. The "command" value is passed to
     * onReservation unchanged after "reservation?" (12 characters) is removed.
     */
    private void eventReservation(String url) {
        if (url == null) return;
        loadUrl("javascript:TcmsWeb.reservation()");
        if ( url.length() > 12 ) {
            url = url.substring( 12 );
        } else return;
        if ( null == url ) return;
        try {
            JSONObject jsonObject = new JSONObject(url);
            String cmd = jsonObject.getString( "command" );
            if ( cmd ==  null ) return;
            if ( listener != null ) listener.get().onReservation(cmd);
        } catch (JSONException e) {
            Log.e("WebView", "eventReservation :" + e.getMessage());
        }
    }

    /**
     * The payload is ignored. The request only calls disconnect on the beacon manager.
     */
    private void eventScan(String url) {
        if (url == null) return;
        BeaconManager manager = BeaconManager.getInstance();
        manager.disconnect();
    }

    /**
     * Strips "toast?" (6 characters) and shows the "msg" text as a short toast. A missing key is
     * logged and nothing is shown.
     */
    private void eventToast(String url) {
        if (url == null) return;
        if ( url.length() > 6 ) {
            url = url.substring( 6 );
        } else return;
        if ( null == url ) return;
        try {
            JSONObject jsonObject = new JSONObject(url);
            String msg = jsonObject.getString( "msg" );
            if ( msg ==  null ) return;
            Toast.makeText(mainActivity.get(), msg, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Log.e("WebView", "eventToast :" + e.getMessage());
        }
    }

    /**
     * The payload is ignored. DebugActivity is started through a one-shot PendingIntent, so it
     * launches with the NEW_TASK and SINGLE_TOP flags.
     */
    private void eventDevMode(String url) {
        if (url == null) return;
        Intent intent = new Intent(mainActivity.get(), DebugActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mainActivity.get(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e("WebView", "Failed sending PendingIntent", e);
        }
    }

    /**
     * Removes the first 12 characters: "base64Image" and the character after it. Type "c" opens
     * the camera and any other type calls onBase64Image. Both pass true, so the receiver replies
     * through setBase64Callback.
     */
    private void eventBase64Image(String url) {
        if (url == null) return;
        if ( url.length() > 12 ) {
            url = url.substring( 12 );
        } else return;
        if ( null == url ) return;
        try {
            JSONObject jsonObject = new JSONObject(url);
            String type = jsonObject.getString( "type" );
            if ( type ==  null ) return;
            if ( type.equalsIgnoreCase("c") ) {
                if ( listener != null ) listener.get().onCamera(true);
            } else {
                if ( listener != null ) listener.get().onBase64Image(true);
            }
        } catch (JSONException e) {
            Log.e("WebView", "base64Image :" + e.getMessage());
        }
    }

    /**
     * The argument is unused, and the listener alone handles the contacts request.
     */
    private void eventContacts(String url) {
        if ( listener != null ) listener.get().onContacts();
    }

    /**
     * Created when the view is constructed, so it posts to the looper of the constructing thread.
     * eventControl uses it for the delayed beacon check.
     */
    public Handler handler = new Handler();
    /**
     * Set by logout and consumed by the next onPageFinished.
     */
    public boolean clearPending = false;

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor, where WebView settings and CookieManager are not
        // available.
        if (!isInEditMode()) {

            getSettings().setJavaScriptEnabled(true);
            getSettings().setSupportZoom(false);
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            WebSettings ws = getSettings();
            ws.setTextSize(android.webkit.WebSettings.TextSize.NORMAL);

            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, HTTP resources are blocked on HTTPS pages and third-party
                // cookies are accepted for this view.
                getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                cookieManager.setAcceptThirdPartyCookies(this, true);
            }

            cookieManager.setAcceptCookie(true);
            // Both clients are installed here. The navigation client's callbacks dereference
            // mainActivity, so setActivity has to be called before the first load.
            setWebViewClient(new PageWebViewClient());
            setWebChromeClient(new JsDialogChromeClient());

            DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
            if ( metrics != null ) {
                int scale;
                // Only five exact pixel widths get an initial scale. For example, a
                // 1280-pixel-wide display gets 160, and a 1080-pixel one returns early and keeps
                // WebView's default. The return is safe because setup before it is already
                // complete.
                if ( metrics.widthPixels == 480 ) {
                    scale = 60;
                } else if ( metrics.widthPixels == 800 ) {
                    scale = 100;
                } else if ( metrics.widthPixels == 1024 ) {
                    scale = 125;
                } else if ( metrics.widthPixels == 1280 ) {
                    scale = 160;
                } else if ( metrics.widthPixels == 1920 ) {
                    scale = 240;
                } else {
                    // 그 외 해상도는 기본 배율 유지
                    return;
                }
                setInitialScale( scale );    // 화면 자동크기맞춤
            }
        }
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    /**
     * Only the first activity passed in is kept.
     */
    public void setActivity(MainActivity activity) {
        if (mainActivity == null) mainActivity = new WeakReference<>(activity);
    }

    /**
     * Only the first listener passed in is kept, so a new listener cannot replace an old one even
     * after the old one is collected.
     */
    public void setListener(WebViewListener listener) {
        if (this.listener == null) this.listener = new WeakReference<>(listener);
    }

    public WebViewListener getListener() {
        return listener != null ? listener.get() : null;
    }


    /**
     * 새로고침 Header정보를 포함
     */
    public void loadPage(String url, boolean isReload) {
        // Builds the same header set as shouldOverrideUrlLoading, except that the stored auth key
        // and token are sent whenever settings exist, without checking the target host.
        HashMap<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("App-Name", "TCMS");
        extraHeaders.put("App-Type", "Customer");
        extraHeaders.put("App-Version", CommonUtils.getAppVersion( mainActivity.get() ) );
        extraHeaders.put("Device-Platform", "Android");
        String os_v = Build.VERSION.RELEASE;
        extraHeaders.put("os-version", os_v );
        extraHeaders.put("Model-Name", Build.MANUFACTURER + "/" + Build.MODEL);
        // A reload adds App-Time as 14 digits of local time in yyyyMMddHHmmss form, which also
        // makes the request headers differ from the previous load.
        if ( isReload ) {
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
            String timeStr = sdfNow.format(date);
            extraHeaders.put("App-Time", timeStr );
        }

        extraHeaders.put("AuthKey", "");
        extraHeaders.put("Device-ID", "");

        SettingData data = SettingDataStore.load( mainActivity.get() );
        if ( data != null ) {
            extraHeaders.put("AuthKey", data.getUserAuthKey());
            extraHeaders.put("Device-ID", data.getGcmToken());
        }

        loadUrl(url, extraHeaders);
    }


    /**
     * Beacon Service 연결 여부 전송
     */
    public void sendSmartKeyState() {
        try {
            // Reports whether a beacon service exists and is connected, as "Y" or "N". A missing
            // service counts as "N".
            BeaconService beacon = BeaconManager.getInstance().beaconService;
            boolean isConnected = beacon != null ? beacon.connected : false;
            JSONObject result = new JSONObject();
            result.put( "connected", isConnected ? "Y" : "N" );
            loadUrl("javascript:TcmsWeb.smartkey('" + result.toString() + "')");
        } catch (JSONException e) {
            Log.e("WebView", "eventSmartKey :" + e.getMessage());
        }
    }

    /**
     * Beacon Service 연결 상태 전송
     */
    public void sendSmartKeyStatus(String msg) {
        try {
            JSONObject result = new JSONObject();
            // The caller's text goes into "connected" as is, replacing the Y/N flag that
            // sendSmartKeyState sends.
            result.put( "connected", msg );
            loadUrl("javascript:TcmsWeb.smartkey('" + result.toString() + "')");
        } catch (JSONException e) {
            Log.e("WebView", "eventSmartKey :" + e.getMessage());
        }
    }

    /**
     * A non-null file is serialized with Gson and passed to TcmsWeb.camera in single quotes. With
     * null, or if serialization throws JsonParseException, camera() is called with no argument, so
     * the page always gets a reply.
     */
    public void setCameraCallback(FileInfoData data) {
        if ( data != null ) {
            try {
                Gson gson = new GsonBuilder()
                        .create();
                String dataJson = gson.toJson(data);
                loadUrl("javascript:TcmsWeb.camera('" + dataJson + "')");
                return;
            } catch (JsonParseException e) {
                Log.e("WebView", "setCameraCallback :" + e.getMessage());
            }
        }
        loadUrl("javascript:TcmsWeb.camera()");
    }

    /**
     * Same as setCameraCallback, but the list is serialized as a JSON array.
     */
    public void setCameraListCallback(List<FileInfoData> datas) {
        if ( datas != null ) {
            try {
                Gson gson = new GsonBuilder()
                        .create();
                String dataJson = gson.toJson(datas);
                loadUrl("javascript:TcmsWeb.camera('" + dataJson + "')");
                return;
            } catch (JsonParseException e) {
                Log.e("WebView", "setCameraListCallback :" + e.getMessage());
            }
        }
        loadUrl("javascript:TcmsWeb.camera()");
    }

    /**
     * A null image sends nothing. The data is prefixed as a JPEG data URI and passed to the page
     * as a plain string. The JSONObject built alongside is not what gets sent.
     */
    public void setBase64Callback(String data) {
        if (data == null) return;
        try {
            JSONObject result = new JSONObject();
            String realData = "data:image/jpeg;base64," + data;
            result.put("data", realData);
            result.put("imageName", "temp");
            loadUrl("javascript:TcmsWeb.base64ImageAndroid('" + realData + "')");
        } catch (JSONException e) {
            Log.e("WebView", "setBase64Callback :" + e.getMessage());
        }
    }

    /**
     * 로그아웃 동작 처리
     */
    public final void logout() {
        // The flag is set before the main page load below, so the onPageFinished for that load
        // clears history and cache.
        clearPending = true; // 로그아웃 후 History 및 cache clear

        // Turns off auto-login and drops the auth key and reservations, then saves and loads the
        // server's main page. Without stored settings no page is loaded, though clearPending stays
        // set for the next load.
        SettingData data = SettingDataStore.load( mainActivity.get() );
        if ( data != null ) {
            data.setLoginAuto(false);
            data.setUserAuthKey(null);
            data.setReservationDatas(null);
            SettingDataStore.save( mainActivity.get(), data );
            loadUrl( CommonUtils.getServerUrl(data.getServerType()) + mainActivity.get().getString( R.string.url_main ) );
        }

        // The listener is notified whether or not settings were found.
        if ( listener != null ) listener.get().onLogout();
    }


}
