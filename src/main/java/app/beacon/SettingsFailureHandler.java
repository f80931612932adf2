/*
 * Failure handler for a location-settings check. It treats only status code 6 as a result: it
 * reads whether both the GPS and network providers are on and reports through the callback. Other
 * codes and a null exception produce no callback. The manager argument is not kept.
 */
package app.beacon;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

public class SettingsFailureHandler implements OnFailureListener {
    public final Context context;
    public final GpsManager.LocationCallback callback;

    public SettingsFailureHandler(GpsManager manager, Context context, GpsManager.LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onFailure(Exception exception) {
        try {
            if (exception != null) {
                // Casts without checking, so the exception is assumed to be an ApiException.
                int statusCode = ((ApiException) exception).getStatusCode();

                // RESOLUTION_REQUIRED
                if (statusCode == 6) {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // Active only when both providers are enabled; for example, GPS on and network
                    // off gives false.
                    boolean isActive = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


                    // When inactive, the resolvable exception is handed to the caller so it can
                    // start resolution; when both providers are on, it reports success with null.
                    if(callback != null) {
                        if(!isActive) {
                            ResolvableApiException resolvableApiException = (ResolvableApiException) exception;
                            callback.serviceStart(false, resolvableApiException);
                        }
                        else callback.serviceStart(true, null);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Thrown by the LocationManager query when a provider name is unknown; it is only
            // printed.
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.e("GPSManager", "checkLocationSetting :" + e.getMessage());
        }
    }
}
