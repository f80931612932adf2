/*
 * Fills a confirm dialog from values passed in by the web page and runs the page's JavaScript for
 * the pressed button. onDialogReady sets the title, message and button labels. onButtonClicked
 * takes the callback string at the button's index in callbacks and loads it as a javascript: URL.
 */
package app.webview.bridge;

import android.util.Log;

import app.dialog.ConfirmDialog;
import app.util.LogUtil;

import com.obtalor.tcms.tcms.activity.views.WebViewEx;

import org.json.JSONArray;
import org.json.JSONException;

public class EventPopupListener implements ConfirmDialog.ConfirmListener {
    public final WebViewEx webView;
    public final String title;
    public final String message;
    public final JSONArray labels;
    public final JSONArray callbacks;


    public EventPopupListener(WebViewEx webView, String title, String message, JSONArray labels, JSONArray callbacks) {
        this.webView = webView;
        this.title = title;
        this.message = message;
        this.labels = labels;
        this.callbacks = callbacks;
    }

    @Override
    public void onButtonClicked(int requestId, int buttonId) {
        // Only button ids 0 and 1 are handled; other ids do nothing, and a missing callback entry
        // is logged rather than thrown.
        switch (buttonId) {
            case 0:
                try {
                    webView.loadUrl("javascript:" + callbacks.getString(0));
                } catch (JSONException e) {
                    Log.e("WebView", "eventPopup setOnConfirmDialogClickListener:" + e.getMessage());
                }
                break;
            case 1:
                try {
                    webView.loadUrl("javascript:" + callbacks.getString(1));
                } catch (JSONException e) {
                    Log.e("WebView", "eventPopup setOnConfirmDialogClickListener:" + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onDismissed(int requestId, boolean isUserAction) {

    }

    @Override
    public void onDialogReady(int requestId, int buttonCnt, ConfirmDialog dlg) {
        if (dlg == null) {
            return;
        }
        // The pattern matches a literal backslash followed by n, and the replacement is a line
        // break, so text sent as a\nb shows on two lines.
        dlg.setTitle(title.replaceAll("\\\\n", "\\\n"));
        dlg.setContents(message.replaceAll("\\\\n", "\\\n"));
        try {
            // If reading any label fails, setButtonTexts is skipped and only the error is logged.
            String[] buttons = new String[labels.length()];
            for(int i = 0; i < labels.length(); ++i) {
                buttons[i] = labels.getString(i);
            }
            dlg.setButtonTexts(buttons);
        } catch(JSONException e) {
            LogUtil.logError(e, LogUtil.newBuilder("eventPopup setContentView:"), "WebView");
        }
    }
}
