/*
 * WebView script-evaluation callback that casts the received value to Boolean; the constructor
 * does not store its view argument.
 */
package app.webview.bridge;

import android.webkit.ValueCallback;

import com.obtalor.tcms.tcms.activity.views.WebViewEx;

public class EvalResultCallback implements ValueCallback {
    public EvalResultCallback(WebViewEx webView) {
        // nothing
    }

    @Override
    public void onReceiveValue(Object value) {
        // value : true / false
        Boolean result = (Boolean) value;
    }
}
