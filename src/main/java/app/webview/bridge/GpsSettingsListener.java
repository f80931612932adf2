/*
 * Confirm-dialog listener that shows a notice with texts from app resources and, when button 1 is
 * pressed, opens the system location settings screen through the main activity.
 */
package app.webview.bridge;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import app.dialog.ConfirmDialog;

import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.views.WebViewEx;

public class GpsSettingsListener implements ConfirmDialog.ConfirmListener {

    public final WebViewEx webView;

    public GpsSettingsListener(WebViewEx webView) {
        this.webView = webView;
    }

    @Override public void onButtonClicked(int requestId, int buttonId) {
        // Other button ids do nothing here.
        if (buttonId == 1) {
            Activity activity = this.webView.mainActivity.get();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Started with request code 0, so the activity's onActivityResult receives the return
            // from the settings screen.
            activity.startActivityForResult(intent, 0);
        }
    }

    @Override public void onDismissed(int requestId, boolean isUserAction) {
        // nothing
    }

    @Override public void onDialogReady(int requestId, int buttonCnt, ConfirmDialog dlg) {
        if (dlg == null) {
            return;
        }
        dlg.setTitle(this.webView.getResources().getString(R.string.dialog_title_notice));
        dlg.setContents(this.webView.getResources().getString(R.string.dialog_gps_contents));
        // The button labels come from a string-array resource, so the button count follows that
        // array.
        dlg.setButtonTexts(this.webView.getResources().getStringArray(R.array.dialog_gps_button));
    }
}
