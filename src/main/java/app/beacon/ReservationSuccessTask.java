/*
 * Handles a reservation response on BeaconManager's handler. It gives the raw response to the
 * caller first. If the response is a ReservationsResponseDto, it replaces the stored reservations
 * and pushes the current reservation into the beacon service. An empty or missing list clears both
 * the stored data and the service's reservation.
 */
package app.beacon;

import android.content.Context;
import android.util.Log;

import app.util.CommonUtils;
import app.util.SettingDataStore;
import com.obtalor.tcms.tcms.beacon.BeaconService;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.datas.ReservationData;
import com.obtalor.tcms.tcms.network.response.ReservationsResponseDto;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

import java.util.ArrayList;

public class ReservationSuccessTask implements Runnable {
    public final ReservationListener listener;
    public final ResponseDto response;

    public ReservationSuccessTask(ReservationListener listener, ResponseDto response) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        // The callback runs before storage is updated, so it cannot see the new stored list.
        if (listener.callback != null)
            listener.callback.onSuccess(response);

        BeaconManager manager = listener.manager;
        Context context = listener.context;
        // Other response types reach only the callback and change nothing stored.
        if (response != null && response instanceof ReservationsResponseDto) {
            ReservationsResponseDto reservationsResponse = (ReservationsResponseDto) response;
            Log.d("TCMSManager", "=Beacon= onNetworkResponseSuccess  " + reservationsResponse);
            if (reservationsResponse.getReservationDatas() != null && reservationsResponse.getReservationDatas().size() > 0) {
                ArrayList<ReservationData> newReservations = reservationsResponse.getReservationDatas();
                if (context != null) {
                    // Leaves the stored list null before the copy below.
                    manager.clearReservations(context);
                    // New reservations are copied into the stored list, which was just emptied.
                    if (newReservations != null && newReservations.size() > 0) {
                        SettingData data = SettingDataStore.load(context);
                        if (data != null) {
                            ArrayList<ReservationData> savedReservations = data.getReservationDatas();
                            // The copy runs only when the reloaded list is non-null; the new items
                            // go into that existing list, which is then saved.
                            if (savedReservations != null) {
                                savedReservations.clear();
                                for (ReservationData reservation : newReservations) {
                                    savedReservations.add(reservation);
                                }
                                data.setReservationDatas(savedReservations);
                                SettingDataStore.save(context, data);
                            }
                        }
                    }
                }
                // Picked from the response list, not the stored one, and passed to the service
                // even if null.
                ReservationData latestReservation = CommonUtils.getCurrentReservation(reservationsResponse.getReservationDatas());
                Log.d("TCMSManager", "=Beacon= m_BeaconService  " + manager.beaconService);
                BeaconService beaconService = manager.beaconService;
                if (beaconService != null) {
                    beaconService.insertReservation(latestReservation);
                }
            } else {
                // Context is not checked here; clearReservations returns early on null.
                manager.clearReservations(context);
                BeaconService beaconService = manager.beaconService;
                if (beaconService != null) {
                    beaconService.clearReservation();
                }
            }
        }
    }
}
