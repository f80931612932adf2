package com.hoblack.ble.lib.nfactory;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the BLE library's device object. The car's BLE box is a device, so each call is
 * only recorded, in order, in calls as "method address [value]" (byte values in upper-case hex);
 * main-board writes are also kept in written. The box's answers are broadcasts a test sends.
 */
public class NXDeviceAndroid {
    /** Every call, e.g. "requestWriteMainBoard AA:BB:CC:DD:EE:FF 534B4E00...". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Copies of the bytes passed to requestWriteMainBoard, in order. */
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());

    /** Returns whether address is a valid Bluetooth address. */
    public boolean connect(String address) {
        record("connect " + address);
        return BluetoothAdapter.checkBluetoothAddress(address);
    }

    public boolean discoverServices(String address) {
        record("discoverServices " + address);
        return true;
    }

    public boolean requestNotifyPairCode(String address, boolean enable) {
        record("requestNotifyPairCode " + address + " " + enable);
        return true;
    }

    public boolean requestNotifyMainBoard(String address, boolean enable) {
        record("requestNotifyMainBoard " + address + " " + enable);
        return true;
    }

    public boolean requestPwdSate(String address) {
        record("requestPwdSate " + address);
        return true;
    }

    public boolean requestWritePairCode(String address, String code) {
        record("requestWritePairCode " + address + " " + code);
        return true;
    }

    public boolean requestWriteMainBoard(String address, byte[] data) {
        synchronized (calls) {
            written.add(data == null ? null : data.clone());
            record("requestWriteMainBoard " + address + " " + hex(data));
        }
        return true;
    }

    public void close(String address) {
        record("close " + address);
    }

    public void disconnect(String address) {
        record("disconnect " + address);
    }

    private void record(String call) {
        calls.add(call);
    }

    private static String hex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte value : data) {
            builder.append(String.format("%02X", value));
        }
        return builder.toString();
    }
}
