/*
 * Handles the airplane-mode and connectivity broadcast Intents that start this activity, and keeps
 * at most one ConfirmDialog in the dialog field; the dialog's type tells what it reports. Turning
 * airplane mode on shows the type-1 dialog and replaces a dialog of any other type. Turning it
 * off, or a connectivity change, dismisses a dialog of the matching type and finishes the
 * activity. ConfirmDialog calls onDialogReady to fill in texts by type, and onButtonClicked to act
 * on a press: type 0 can open location settings, and types 1 and 2 leave the app through exitApp.
 */
package com.obtalor.tcms.tcms.activity.interrupt;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;

import app.dialog.ConfirmDialog;

import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.base.BaseActivity;

public class InterruptActivity extends BaseActivity implements ConfirmDialog.ConfirmListener {

    public ConfirmDialog dialog = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Intent is read again on every resume, so returning to this activity evaluates the
        // same broadcast again. The type-1 check below stops that from stacking airplane dialogs.
        Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                // Settings.Global stores airplane mode as an int. A missing value reads as 0,
                // which means off.
                boolean airBool = android.provider.Settings.Global.getInt(this.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                if (airBool) {
                    if (this.dialog != null) {
                        // an airplane mode dialog is already shown
                        if (this.dialog.type == 1) {
                            return;
                        }
                        // A dialog of any other type is dismissed so that the airplane dialog
                        // replaces it.
                        this.dialog.dismissDialog();
                    }
                    this.dialog = new ConfirmDialog(this, 1, 2, this);
                } else {
                    if (this.dialog != null && this.dialog.type == 1) {
                        this.dialog.dismissDialog();
                        this.dialog = null;
                    }
                    // Once airplane mode is off the activity finishes, whether or not a dialog was
                    // shown.
                    this.finish();
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Only a type-2 dialog is dismissed here. A type-1 airplane dialog stays, although
                // the activity still finishes.
                if (this.dialog != null && this.dialog.type == 2) {
                    this.dialog.dismissDialog();
                    this.dialog = null;
                }
                this.finish();
            }
        }
    }

    @Override
    public void onDialogReady(int type, int flags, ConfirmDialog dialog) {
        if (dialog == null) {
            return;
        }

        switch (type) {
            case 0:
                dialog.setTitle(this.getString(R.string.dialog_title_notice));
                dialog.setContents(this.getString(R.string.dialog_gps_contents));
                // Only type 0 takes its button labels from a string array; types 1 and 2 set none
                // here.
                dialog.setButtonTexts(this.getResources().getStringArray(R.array.dialog_gps_button));
                break;
            case 1:
                dialog.setTitle(this.getString(R.string.dialog_title_notice));
                dialog.setContents(this.getString(R.string.dialog_airplane_contents));
                break;
            case 2:
                dialog.setTitle(this.getString(R.string.dialog_title_notice));
                dialog.setContents(this.getString(R.string.dialog_mobile_contents));
                break;

            default:
                break;
        }

    }

    @Override
    public void onButtonClicked(int type, int index) {
        switch (type) {
            case 0:
                // Index 1 also ends in finish after starting the settings screen. Any index other
                // than 0 or 1 leaves the activity open.
                switch (index) {
                    case 1:
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        this.startActivityForResult(intent, 0);
                        // falls through to finish
                    case 0:
                        this.finish();
                        break;
                }
                break;
            case 1:
            case 2:
                // exitApp starts IntroActivity with clear-top, single-top and the AppExit extra,
                // then finishes this activity.
                this.exitApp();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDismissed(int type, boolean cancel) {

    }
}
