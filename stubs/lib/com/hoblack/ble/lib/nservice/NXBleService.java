/*
 * Gives each service instance one device object, built on the first getBle() call while holding
 * the instance lock; binding to the service returns no binder.
 */
package com.hoblack.ble.lib.nservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.hoblack.ble.lib.nfactory.NXDeviceAndroid;

/**
 * Stand-in for the BLE library's service base class: owns the device object (getBle()) and names
 * the broadcasts the library sends. The stand-in sends none; a test sends them itself.
 */
public class NXBleService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.example.ble.gatt_connected";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.ble.gatt_disconnected";
    public static final String ACTION_SERVICE_DISCOVERED = "com.example.ble.service_discovered";
    public static final String ACTION_OPERATION_END = "com.example.ble.operation_end";
    public static final String ACTION_CHARACTERISTIC_READ = "com.example.ble.characteristic_read";
    public static final String ACTION_CHARACTERISTIC_CHANGED = "com.example.ble.characteristic_changed";

    /** Device address, a String. */
    public static final String EXTRA_ADDR = "com.example.ble.ADDR";
    /** Characteristic value, a byte[]. */
    public static final String EXTRA_VALUE = "com.example.ble.VALUE";
    /** Characteristic UUID, a String. */
    public static final String EXTRA_UUID = "com.example.ble.UUID";

    private NXDeviceAndroid device;

    /** This service's device object, created on first use. */
    public synchronized NXDeviceAndroid getBle() {
        if (device == null) {
            device = new NXDeviceAndroid();
        }
        return device;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
