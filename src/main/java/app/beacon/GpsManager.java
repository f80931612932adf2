/*
 * Holds the location state shared by the beacon code. This is a static LocationManager and
 * best-provider name written from outside by BeaconManager.currentGpsData and ProviderLookupTask,
 * plus the latest fix and the listener that keeps updates coming. getLastLocation serves the
 * cached fix or falls back to the GPS, then the network provider's last known location.
 * stopLocation and release remove updates and interrupt the lookup thread.
 */
package app.beacon;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.SettingsClient;

public class GpsManager {
    public static volatile GpsManager instance = null;

    public SettingsClient settingsClient;
    public LocationRequestConfig requestConfig;

    /**
     * Static and assigned by BeaconManager.currentGpsData. After stopLocation nulls it,
     * getLastLocation only returns the cached fix.
     */
    public static LocationManager locationManager = null;
    public static String bestProvider = null;

    /**
     * Bound to the main looper so ProviderLookupTask can register for updates from a thread that
     * has a looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so release keeps it; a new instance still sees the previous fix.
     */
    public static Location lastLocation = null;

    /**
     * Set by BeaconManager.currentGpsData; only the most recent thread is tracked and interrupted.
     */
    public Thread locationThread = null;

    public interface LocationCallback {

        /**
         * SettingsFailureHandler passes false with a ResolvableApiException, and success paths
         * pass true with null.
         */
        void serviceStart(boolean success, Object resOption);
    }

    public GpsManager() { }

    public static GpsManager getInstance()
    {
        if (instance == null) {
            synchronized (CoreManager.class) {
                if (instance == null) {
                    instance = new GpsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stops updates on the old instance before clearing it, so the next getInstance builds a fresh
     * manager.
     */
    public static void release() {
        synchronized (GpsManager.class) {
            if (instance != null) {
                instance.stopLocation();
            }
            instance = null;
        }
    }

    public LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // A null location leaves the previous fix in place. Each fix then registers the
            // listener again with bestProvider at 1000 ms and 0 m.
            if(location != null ) lastLocation = location;

            if(locationManager != null) {
                try{


                    locationManager.requestLocationUpdates(bestProvider, 1000, 0, locationListener);
                }
                catch (SecurityException e) {
                    Log.e("GPSManager", "onLocationChanged :" + e.getMessage());
                }
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public Location getLastLocation(){
        if(locationManager != null) {
            // Queries the system only when there is no cached fix or it has a zero coordinate,
            // matching BeaconManager's rule.
            if (lastLocation == null || lastLocation.getLatitude() == 0 || lastLocation.getLongitude() == 0) {
                try {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if(lastLocation == null || lastLocation.getLatitude() == 0 || lastLocation.getLongitude() == 0) {
                        // The network provider is tried only when GPS gives nothing usable, and
                        // its result may still be null.
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                } catch (SecurityException e) {
                    Log.e("GPSManager", "getLastKnownLocation :" + e.getMessage());
                } catch (IllegalArgumentException e) {
                    Log.e("GPSManager", "getLastKnownLocation :" + e.getMessage());
                }
            }
        }

        return lastLocation;
    }

    public void stopLocation() {
        try {
            if(locationManager != null ) locationManager.removeUpdates(locationListener);
            // Nulled after removing updates, so later fixes and getLastLocation stop touching the
            // system service.
            locationManager = null;

            if(locationThread != null && locationThread.isAlive()) locationThread.interrupt();

        }
        catch (SecurityException e) {
            Log.e("GPSManager", "stopLocation :" + e.getMessage());
        }
        catch (IllegalArgumentException e) {
            Log.e("GPSManager", "stopLocation :" + e.getMessage());
        }
    }
}
