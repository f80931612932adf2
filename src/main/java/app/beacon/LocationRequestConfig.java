/*
 * Builds once a high-accuracy location request with a 1000 ms interval and a 100 ms fastest
 * interval, and a settings request that wraps it.
 */
package app.beacon;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;

import java.util.ArrayList;

public class LocationRequestConfig {
    public LocationRequest request;
    public LocationSettingsRequest settings;

    public LocationRequestConfig() {
        ensureRequest();
        ensureSettings();
    }

    /**
     * Final and called from the constructor; it only builds the request when none exists yet.
     */
    public final void ensureRequest() {
        if (request == null) {
            request = new LocationRequest();
            request.setInterval(1000);
            request.setFastestInterval(100);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Must run after ensureRequest so the list holds the request; otherwise the settings request
     * is built from an empty list.
     */
    public final void ensureSettings() {
        if (settings == null) {
            ArrayList<LocationRequest> requestList = new ArrayList<>();
            if (request != null) {
                requestList.add(request);
            }
            settings = new LocationSettingsRequest(requestList, false, false, null);
        }
    }
}
