package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for Play services' GoogleApiAvailability. There is no Play services package here, so
 * the status is 0 (present) unless a test sets another one with setStatusForTest.
 */
public final class GoogleApiAvailability {
    /** The Play services version the app requires. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 11000000;

    private static volatile int status = 0;

    private GoogleApiAvailability() {
    }

    /**
     * Sets the status isGooglePlayServicesAvailable returns: 0 present, 1 missing, 2 update
     * required, 3 disabled, ...
     */
    public static void setStatusForTest(int code) {
        status = code;
    }

    /** The availability status of Play services; 0 means present and usable. */
    public static int isGooglePlayServicesAvailable(Context context, int minVersion) {
        // Ignores context and minVersion, whereas Play services checks the installed package and
        // its version.
        return status;
    }

    /** Whether the user can fix code: 1 missing, 2 update required or 3 disabled. */
    public static boolean isUserResolvableError(int code) {
        return code == 1 || code == 2 || code == 3;
    }

    /** A dialog (not shown) asking the user to fix code, or null if the user cannot fix it. */
    public static Dialog getErrorDialog(Activity activity, int code, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        if (!isUserResolvableError(code)) {
            return null;
        }
        String message;
        if (code == 1) {
            message = "이 앱을 사용하려면 Google Play 서비스를 설치해야 합니다.";
        } else if (code == 2) {
            message = "이 앱을 사용하려면 Google Play 서비스를 업데이트해야 합니다.";
        } else {
            message = "이 앱을 사용하려면 Google Play 서비스를 사용 설정해야 합니다.";
        }
        // The button only closes the dialog and requestCode is unused, whereas in Play services
        // the button starts the fix.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Google Play 서비스 확인 필요")
                .setMessage(message)
                .setPositiveButton("확인", null)
                .create();
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        return dialog;
    }
}
