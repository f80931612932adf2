/*
 * An answer holding the reservation list; getReservationDataFromTail picks the last entry, for
 * example the third of three.
 */
package com.obtalor.tcms.tcms.network.response;

import com.obtalor.tcms.tcms.network.datas.ReservationData;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

import java.util.ArrayList;

public class ReservationsResponseDto extends ResponseDto {
    private ArrayList<ReservationData> reservationDatas;

    public ArrayList<ReservationData> getReservationDatas() {
        return reservationDatas;
    }

    /** The last reservation of the answer, or null when there is none. */
    public ReservationData getReservationDataFromTail() {
        // Covers both a missing list and an empty one, so callers need only a null check.
        if (reservationDatas == null || reservationDatas.isEmpty()) return null;
        return reservationDatas.get(reservationDatas.size() - 1);
    }
}
