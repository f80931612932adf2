/*
 * A mutable holder for one location fix: latitude, longitude and speed can all be set, but only
 * the coordinates can be read back.
 */
package com.obtalor.tcms.tcms.datas;

public class GPSData {
    private double latitude;
    private double longitude;
    private float speed;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
