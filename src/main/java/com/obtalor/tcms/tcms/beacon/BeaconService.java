/*
 * Keeps one current reservation and a worker thread that runs BeaconThread. The worker is woken by
 * notify on the workerThread object whenever the reservation changes, a command is queued or a
 * disconnect is wanted. onCreate registers the service as BeaconManager's beaconService and host.
 * onStartCommand then lazily builds the BleWriter, registers a BleCommandReceiver for GATT and
 * bonding broadcasts, starts the worker and loads the current reservation from stored settings.
 * The reporting methods do nothing unless a reservation is set, and onDestroy drops this state and
 * clears the shared manager singletons.
 */
package com.obtalor.tcms.tcms.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import app.util.LogUtil;
import app.util.CommonUtils;
import app.beacon.ble.BeaconThread;
import app.beacon.ble.BleCommandReceiver;
import app.beacon.ble.BleWriter;
import app.util.SettingDataStore;
import app.beacon.BeaconManager;
import app.beacon.ConnectToastTask;
import app.beacon.CoreManager;
import app.beacon.GpsManager;

import com.hoblack.ble.lib.nservice.NXBleService;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.datas.ReservationData;

import java.util.List;

public class BeaconService extends NXBleService implements BleWriter.ServiceHandle {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Only devices that report a name reach checkDeviceFound, which receives their signal strength
     * and MAC address.
     */
    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            if ((device != null) && (device.getName() != null)) {

                String name = device.getName();
                String address = device.getAddress();

                checkDeviceFound(rssi, address);
            }
        }
    };

    public BleWriter bleManager = null;
    public BroadcastReceiver receiver = null;
    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothLeScanner leScanner = null;
    public Object scanner21Callback = null;
    /**
     * Created when the service object is built, so it posts to the main thread's Looper.
     * onStartCommand uses it to delay stopSelf.
     */
    public Handler handler = new Handler();
    /**
     * Set to the BeaconManager singleton in onCreate; notifyConnected casts it back to
     * BeaconManager.
     */
    public BeaconHost host = null;

    public Thread workerThread = null;
    /**
     * Set to true just before the worker thread starts, and cleared in onDestroy.
     */
    public boolean running = false;

    public ReservationData reservation = null;
    public boolean connected = false;
    /**
     * checkDeviceFound sets this to true on the first advertisement from the reservation's
     * address. This class never sets it back to false.
     */
    public boolean found = false;
    public int errorCode = 0;

    /**
     * Becomes false when updateRemoteStatus receives status -1. It becomes true again on any other
     * status, or on sendCommand.
     */
    public boolean statusOk = true;

    /**
     * Declares no methods; the assignment in onCreate requires BeaconManager to implement it.
     */
    public interface BeaconHost {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        BeaconManager manager = BeaconManager.getInstance();
        // Back-reference that lets the manager reach this running service.
        manager.beaconService = this;
        this.host = manager;

        Log.d("BeaconService", "=Beacon= onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final PackageManager pm = this.getPackageManager();

        // Without BLE support the service shows a toast and stops itself 1000 ms later through
        // handler, but it still returns START_STICKY.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BeaconService.this.stopSelf();
                }
            }, 1000);
            Toast.makeText(this, "The device can't support ble", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("BeaconService", "=Beacon= onStartCommnad");

            // Each part is created only when missing, so repeated start commands reuse the
            // existing writer, receiver and worker thread.
            if (this.bleManager == null) {
                this.bleManager = new BleWriter(this.getBle());
                this.bleManager.service = this;
            }

            if (this.receiver == null) {
                final IntentFilter filter = new IntentFilter();

                filter.addAction("com.example.ble.gatt_connected");
                filter.addAction("com.example.ble.gatt_disconnected");
                filter.addAction("com.example.ble.service_discovered");

                filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                filter.addAction("com.example.ble.operation_end");
                filter.addAction("com.example.ble.characteristic_read");
                filter.addAction("com.example.ble.characteristic_changed");
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

                // Registered once here. onDestroy unregisters it while the field is non-null.
                this.receiver = new BleCommandReceiver(this);
                this.registerReceiver(this.receiver, filter);
            }

            if (this.workerThread == null) {
                Log.d("BeaconService", "=Beacon= startBeaconThread");
                // running is set before start, so the new thread reads it as true from its first
                // step.
                this.running = true;
                this.workerThread = new Thread(new BeaconThread(this));
                this.workerThread.start();
            }

            // Runs only when no reservation is held. getCurrentReservation picks one from the
            // stored list, and insertReservation ignores a null result or one without a Bluetooth
            // address.
            if (this.reservation == null) {
                SettingData setting = SettingDataStore.load(this.getApplicationContext());

                List<ReservationData> reservLList = setting.getReservationDatas();
                ReservationData reserve = CommonUtils.getCurrentReservation(reservLList);

                // insertReservation reads bleManager.state, so this call must come after
                // bleManager is created above.
                this.insertReservation(reserve);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; the Intent
        // argument is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BeaconService", "=Beacon= onDestroy");

        this.running = false;

        this.connected = false;
        this.host = null;
        this.reservation = null;

        // The writer disconnects before it is dropped. The receiver is unregistered only if it was
        // registered, because unregistering an unknown receiver throws IllegalArgumentException.
        if (this.bleManager != null) {
            this.bleManager.disconnect();
        }
        this.bleManager = null;
        if (this.receiver != null) {
            this.unregisterReceiver(this.receiver);
        }
        this.receiver = null;
        this.stopForeground(true);

        // Locks BeaconManager.class and then GpsManager.class, in that order. The network, GPS and
        // core managers are cleared only while a BeaconManager instance still exists, and that
        // instance is set to null in every case.
        synchronized (BeaconManager.class) {
            if (BeaconManager.instance != null) {
                NetworkManager.removeInstance();
                synchronized (GpsManager.class) {
                    if (GpsManager.instance != null) {
                        GpsManager.instance = null;
                    }
                }
                CoreManager.clear();
            }
            BeaconManager.instance = null;
        }
    }

    /**
     * Logs every scanned address, then compares it with the current reservation's address.
     */
    public final void checkDeviceFound(final int rssi, final String mac) {
        Log.d("BeaconService", "BT Device Mac : " + mac);

        if (this.reservation != null) {
            // Addresses match ignoring case, as in insertReservation. found latches on the first
            // match, so only that match is logged.
            if ((this.reservation.getBtAddress() != null) && mac.equalsIgnoreCase(this.reservation.getBtAddress())) {
                if (!this.found) {
                    this.found = true;

                    Log.d("BeaconService", "=Beacon= Found Success Rssi : "+rssi);
                }
            }
        }
    }

    /**
     * The LE scanner is fetched only on API 21 and later; on older levels leScanner stays null.
     */
    public final void initBluetooth() {
        BluetoothManager btManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);

        this.bluetoothAdapter = btManager.getAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    /**
     * notify must be called while holding the worker thread's monitor, so the synchronized block
     * is required. workerThread must already have been started by onStartCommand.
     */
    public void wakeWorker() {
        if (this.bleManager != null) {
            this.bleManager.disconnect();
        }

        synchronized (this.workerThread) {
            this.workerThread.notify();
        }
    }

    /**
     * Commands are queued only when the writer has a device and a non-null previous address; an
     * empty previous address is simply replaced. Whenever a reservation and a writer exist,
     * statusOk is reset and the worker is woken, whether or not anything was queued.
     */
    public void sendCommand(final int command) {
        if (this.reservation != null) {
            if (this.bleManager != null) {
                String address = this.reservation.getBtAddress();

                if (this.bleManager.device != null) {
                    String prevAddress = this.bleManager.address;

                    if (prevAddress != null) {
                        if (prevAddress.length() > 0) {
                            // A different reservation address, compared ignoring case, drops the
                            // current link before the new address is stored.
                            if (!prevAddress.equalsIgnoreCase(address)) {
                                this.bleManager.disconnect();
                            }
                        }
                        this.bleManager.address = address;
                        // For example, sendCommand(17) leaves 17 then 23 in the queue. Commands
                        // 16, 18 and 19 are followed by 22, 24 and 25 in the same way, and any
                        // other command is queued alone.
                        this.bleManager.pendingQueue.offer(command);
                        // queue the follow-up command for some commands
                        if (command == 17) {
                            this.bleManager.pendingQueue.offer(23);
                        }
                        if (command == 16) {
                            this.bleManager.pendingQueue.offer(22);
                        }
                        if (command == 18) {
                            this.bleManager.pendingQueue.offer(24);
                        }
                        if (command == 19) {
                            this.bleManager.pendingQueue.offer(25);
                        }
                    }
                }
                this.statusOk = true;

                synchronized (this.workerThread) {
                    this.workerThread.notify();
                }
            }
        }
    }

    /**
     * A writer in state 1 is disconnected first on every call, even for null data. If the new
     * reservation has the same address as the stored one, ignoring case, the stored object is kept
     * and the worker is only woken. A new address replaces the reservation under the worker's
     * monitor. Null data or a null address changes nothing further.
     */
    public void insertReservation(final ReservationData data) {
        Log.d("BeaconService", "=Beacon=  " + data);

        if (this.bleManager.state == 1) {
            this.bleManager.disconnect();
        }

        if ((data != null) && (data.getBtAddress() != null)) {
            if ((this.reservation != null) && (this.reservation.getBtAddress() != null)
                    && this.reservation.getBtAddress().equalsIgnoreCase(data.getBtAddress())) {
                try {
                    synchronized (this.workerThread) {
                        this.workerThread.notify();
                    }
                } catch (IllegalMonitorStateException exc) {
                    Log.e("BeaconService", LogUtil.newBuilder("insertReservationData :").append(exc.getMessage()).toString());
                }
            } else {
                synchronized (this.workerThread) {
                    try {
                        this.reservation = data;
                        if (data.getBtAddress() != null) {
                            this.workerThread.notify();
                        }
                    } catch (IllegalMonitorStateException exc) {
                        Log.e("BeaconService", "insertReservationData :" + exc.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Needs both a reservation and a writer. The reservation is cleared under the same
     * worker-thread monitor that insertReservation holds when it sets one, and no notify is sent.
     */
    public void clearReservation() {
        if ((this.reservation != null) && (this.bleManager != null)) {
            if (this.bleManager != null) {
                this.bleManager.disconnect();
            }

            synchronized (this.workerThread) {
                this.reservation = null;
            }
        }
    }

    /**
     * Status -1 sets statusOk to false and stores nothing. Any other status sets it to true, and
     * while a host exists every status except 2 is saved to settings. For example, status 2 leaves
     * the stored remote status unchanged.
     */
    public void updateRemoteStatus(final int locker, final int status) {
        if (this.reservation != null) {
            if (status == -1) {
                this.statusOk = false;
            } else {
                this.statusOk = true;

                if (this.host != null) {
                    if (status != 2) {
                        Context context = this.getApplicationContext();
                        SettingData setting = SettingDataStore.load(context);
                        if (setting != null) {
                            setting.setRemoteStatus(status);
                            SettingDataStore.save(context, setting);
                            Log.d("dev", "setRemoteStatus = " + setting.getRemoteStatus());
                        }
                    }
                }
            }
        }
    }

    /**
     * Target 0 fills the Dbox versions and target 1 the Rbox ones. Any other target saves the
     * loaded settings back unchanged.
     */
    public void saveFirmwareVersion(final int target, final String hwVer, final String fwVer) {
        if (this.reservation == null) {
            return;
        }

        SettingData setting = SettingDataStore.load(this);
        if (setting != null) {
            if (target == 0) {
                setting.setDboxHwVer(hwVer);
                setting.setDboxFwVer(fwVer);
            } else if (target == 1) {
                setting.setRboxHwVer(hwVer);
                setting.setRboxFwVer(fwVer);
            }

            SettingDataStore.save(this, setting);
        }
    }

    /**
     * With a reservation set, this resets the retry count, marks the service connected, posts a
     * ConnectToastTask to the manager's handler and sends the tcms.beacon.connected broadcast. If
     * CommonUtils.shouldDisconnect agrees, wakeWorker then drops the link and wakes the worker.
     */
    public void notifyConnected() {
        if (this.reservation != null) {
            this.bleManager.retryCount = 0;
            this.connected = true;
            if (this.host != null) {
                Context context = this.getApplicationContext();
                ((BeaconManager) this.host).handler.post(new ConnectToastTask((BeaconManager) this.host, context));
            }
            final Intent intent = new Intent("tcms.beacon.connected");
            this.sendBroadcast(intent);

            if (CommonUtils.shouldDisconnect(this.getApplicationContext())) {
                this.wakeWorker();
            }
        }
    }
}
