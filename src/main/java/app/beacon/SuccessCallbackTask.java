/*
 * Success listener for a location-settings check that reports started with no option object; the
 * manager argument is not kept.
 */
package app.beacon;

import com.google.android.gms.tasks.OnSuccessListener;

public class SuccessCallbackTask implements OnSuccessListener {
    public final GpsManager.LocationCallback callback;

    public SuccessCallbackTask(GpsManager manager, GpsManager.LocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object object) {

        // A null callback makes success a no-op.
        if (callback != null) {
            callback.serviceStart(true, null);
        }
    }
}
