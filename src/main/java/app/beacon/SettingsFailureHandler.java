package app.beacon;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

public class SettingsFailureHandler implements c.b.a.a.j.c_2 {
    public final Context context;
    public final GpsManager.LocationCallback callback;

    public SettingsFailureHandler(GpsManager manager, Context context, GpsManager.LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Turns a settings-check failure into a callback; a null exception or any status code other
     * than 6 produces no callback at all.
     */
    @Override
    public void c(Exception exception) {
        try {
            if (exception != null) {
                int statusCode = ((c.b.a.a.c.m.b_2) exception).a.f;

                // RESOLUTION_REQUIRED
                if (statusCode == 6) {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // Both GPS and network providers must be on; otherwise the failure object is
                    // handed to the caller instead of reporting success.
                    boolean isActive = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


                    if(callback != null) {
                        if(!isActive) {
                            c.b.a.a.c.m.g resolvableApiException = (c.b.a.a.c.m.g) exception;
                            callback.serviceStart(false, resolvableApiException);
                        }
                        else callback.serviceStart(true, null);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.e("GPSManager", "checkLocationSetting :" + e.getMessage());
        }
    }
}
