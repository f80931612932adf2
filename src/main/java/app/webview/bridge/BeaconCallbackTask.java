/*
 * Runnable that reports the beacon service's status to the web page by calling TcmsWeb.controlCar
 * with a JSON string whose result is Y when statusOk is set and N otherwise.
 */
package app.webview.bridge;

import app.beacon.BeaconManager;
import app.util.LogUtil;

import com.obtalor.tcms.tcms.activity.views.WebViewEx;
import com.obtalor.tcms.tcms.beacon.BeaconService;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconCallbackTask implements Runnable
{
    public final WebViewEx webView;

    public BeaconCallbackTask(WebViewEx webView)
    {
        this.webView = webView;
    }

    @Override
    public void run()
    {
        BeaconService service = BeaconManager.getInstance().beaconService;

        // Nothing is sent when there is no service or it is not connected.
        if (service == null || !service.connected) {
            return;
        }

        try {
            JSONObject res = new JSONObject();
            // The instance is read again and null-checked, so a service cleared since the first
            // read gives N.
            BeaconService current = BeaconManager.getInstance().beaconService;
            res.put("result", (current != null && current.statusOk) ? "Y" : "N");
            webView.loadUrl("javascript:TcmsWeb.controlCar('" + res.toString() + "')");
        }
        catch (JSONException ex) {
            LogUtil.logError(ex, LogUtil.newBuilder("beaconCallBack :"), "WebView");
        }
    }
}
