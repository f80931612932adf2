/*
 * Links a BeaconService to the server and to location code. It forwards numbered commands to the
 * service and follows command 17 with a delayed remote-status upload. It also fetches reservations
 * and returns a best-effort GPS position. The lazily created singleton creates the NetworkManager,
 * CoreManager and GpsManager singletons once, on first use. Network results come back through
 * listener classes that post onto the shared handler field, and the toast tasks cast listener to
 * MainActivity. Server calls are skipped when no user auth key is stored in SettingData.
 */
package app.beacon;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import app.util.CommonUtils;
import app.util.SettingDataStore;
import com.obtalor.tcms.tcms.beacon.BeaconService;
import com.obtalor.tcms.tcms.datas.GPSData;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.datas.ReservationData;
import com.obtalor.tcms.tcms.network.request.RemoteStatusRequestDto;
import com.obtalor.tcms.tcms.network.request.ReservationsRequestDto;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

import java.util.ArrayList;

public class BeaconManager implements BeaconService.BeaconHost {
    /**
     * Volatile, so a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed manager.
     */
    public static volatile BeaconManager instance = null;
    public BeaconService beaconService = null;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * manager. RemoteStatusListener and ReservationListener post their results through it.
     */
    public Handler handler = new Handler();

    /**
     * Declares no methods. ConnectToastTask and DisconnectToastTask cast listener to MainActivity,
     * so only that activity can be assigned without a ClassCastException.
     */
    public interface BeaconEventListener {
    }

    public BeaconEventListener listener = null;

    public boolean connected = false;

    /**
     * Given to requestReservations. ReservationListener posts its calls through handler, so they
     * run on that looper rather than on the network thread.
     */
    public interface BeaconResultCallback {
        void onSuccess(ResponseDto data);
        void onFailure(int code, String message);
    }

    public BeaconManager() { }

    /**
     * Double-checked locking: the other three singletons are touched only inside the lock, on the
     * call that creates the manager.
     */
    public static BeaconManager getInstance() {
        if (instance == null) {
            synchronized (BeaconManager.class) {
                if (instance == null) {
                    instance = new BeaconManager();
                    NetworkManager.getInstance();
                    CoreManager.getInstance();
                    GpsManager.getInstance();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false and sends nothing when context is null or the service is missing or not
     * connected. Otherwise it sends id and returns true, whatever the delayed upload later does.
     */
    public boolean handleBeaconEvent(final Context context, int id) {
        if(context == null || beaconService == null || !beaconService.connected)
            return false;

        beaconService.sendCommand(id);

        // command 17: report the remote status after a delay
        if(id == 17) {
            // Runs 3000 ms later and reloads settings at that point, so it reports the state
            // current then. It uploads only when an auth key exists and at least one reservation
            // is stored. If getCurrentReservation finds none, the request goes out without a
            // reservation id.
            handler.postDelayed(new Runnable() {
                public void run() {
                    SettingData data = SettingDataStore.load(context);

                    if(data != null && !SettingDataStore.isEmpty(data.getUserAuthKey())) {
                        RemoteStatusRequestDto remoteStatusRequestDto = new RemoteStatusRequestDto();

                        ArrayList<ReservationData> arrReservationData = data.getReservationDatas();

                        ReservationData reservationData = null;
                        if(arrReservationData != null && arrReservationData.size() > 0) {
                            reservationData = CommonUtils.getCurrentReservation(arrReservationData);
                            if(reservationData != null) remoteStatusRequestDto.setReservId(reservationData.getReservId());

                            // Sent as a decimal string; for example, a remote status of 1 becomes
                            // "1".
                            remoteStatusRequestDto.setState("" + data.getRemoteStatus());
                            remoteStatusRequestDto.setDboxHwVer(data.getDboxHwVer());
                            remoteStatusRequestDto.setDboxFwVer(data.getDboxFwVer());
                            remoteStatusRequestDto.setRboxHwVer(data.getRboxHwVer());
                            remoteStatusRequestDto.setRboxFwVer(data.getRboxFwVer());


                            NetworkManager.getInstance().request(context, remoteStatusRequestDto, null, new RemoteStatusListener(BeaconManager.this));
                        }
                    }
                }
            }, 3000);
        }

        return true;
    }

    /**
     * No-op unless the service is connected. It only calls wakeWorker and does not change
     * connected here.
     */
    public void disconnect() {
        if(beaconService != null && beaconService.connected)
            beaconService.wakeWorker();
    }

    /**
     * Each call replaces GpsManager's static locationManager and starts a new provider-lookup
     * thread. The result does not wait for that thread, so it comes from the cached or last known
     * fix.
     */
    public GPSData currentGpsData(Context context)
    {
        GpsManager gpsManager = GpsManager.getInstance();
        GpsManager.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // look up the best provider in the background, then start location updates
        (gpsManager.locationThread = new Thread(new ProviderLookupTask(gpsManager, criteria))).start();

        GPSData curPos = new GPSData();
        Location location = GpsManager.getInstance().getLastLocation();

        // A zero latitude or longitude is treated the same as having no fix.
        if(location == null || location.getLatitude() == 0 || location.getLongitude() == 0 ) {

            SettingData settingData = SettingDataStore.load(context);

            if(settingData != null && settingData.getGpsData() != null) {
                curPos = settingData.getGpsData();
                // A stored position is accepted only when both coordinates are positive. A stored
                // (0, 0) falls through, and the fixed values below are written onto the loaded
                // object before it is returned.
                if(curPos != null && curPos.getLatitude() > 0 && curPos.getLongitude() > 0) {
                    return curPos;
                }
            }

            // Fixed coordinates used when neither a live nor a stored position is usable.
            curPos.setLatitude(37.5630681);
            curPos.setLongitude(127.0059104);
        }
        else {

            // Speed is copied only for a live fix; the fallback paths leave it at whatever GPSData
            // holds.
            curPos.setLatitude(location.getLatitude());
            curPos.setLongitude(location.getLongitude());
            curPos.setSpeed(location.getSpeed());
        }

        return curPos;
    }

    /**
     * Sets the list to null rather than empty, then saves. Does nothing for a null context or
     * missing settings.
     */
    public void clearReservations(Context context) {
        if (context == null) return;
        SettingData data = SettingDataStore.load(context);
        if (data == null) return;
        data.setReservationDatas(null);
        SettingDataStore.save(context, data);
    }

    /**
     * Returns without calling callback when settings or the auth key are missing. The cache flag
     * is only carried into ReservationListener.
     */
    public void requestReservations(Context context, boolean cache, BeaconResultCallback callback) {
        SettingData data = SettingDataStore.load(context);
        if(data == null || SettingDataStore.isEmpty(data.getUserAuthKey())) return;
        Log.d("TCMSManager", "=Beacon= requestReservations");
        ReservationsRequestDto reservationsDto = new ReservationsRequestDto();
        NetworkManager.getInstance().request(context, reservationsDto, null, new ReservationListener(this, callback, context, cache));
    }
}
