/*
 * Background job that waits for a location provider matching the given criteria and then registers
 * GpsManager's listener for updates on the main thread.
 */
package app.beacon;

import android.location.Criteria;
import android.util.Log;

public class ProviderLookupTask implements Runnable {
    public final GpsManager manager;
    public final Criteria criteria;

    public ProviderLookupTask(GpsManager manager, Criteria criteria) {
        this.manager = manager;
        this.criteria = criteria;
    }

    @Override
    public void run() {
        // poll until a provider matching the criteria is available
        do {
        // getBestProvider with enabledOnly true returns null until a matching provider is enabled.
        // The loop polls it every 100 ms.
        GpsManager.bestProvider = GpsManager.locationManager.getBestProvider(criteria, true);

            try{
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                Log.i("=DEBUG=", "GpsService startLocation :" + e.getMessage());
                // An interrupt, as from stopLocation, ends polling; if no provider was found by
                // then, no updates are registered.
                break;
            }
        } while(GpsManager.bestProvider == null );

        if(GpsManager.bestProvider != null) {

            // Registration is posted to the main handler because requestLocationUpdates without a
            // looper needs the calling thread to have one, and this worker thread has none.
            manager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        // A SecurityException is swallowed, so missing location permission leaves
                        // updates silently unregistered.
                        GpsManager.locationManager.requestLocationUpdates(GpsManager.bestProvider, 1000, 0, manager.locationListener);
                    }
                    catch (SecurityException e) {
                    }
                }
            });
        }
    }
}
