/*
 * Drives the beacon connection as a polling loop that runs while BeaconService.running is true,
 * reading and writing the service's fields directly. Until found is set, each pass runs a
 * two-second LE scan and then stops it. The scan is filtered by the reserved MAC when that address
 * has six parts. Once found, passes try to connect through bleManager, and when connected they
 * take one queued command per pass. Passes sleep 500, 3000 or 400 ms depending on phase, and with
 * no reservation the thread waits on workerThread's monitor.
 */
package app.beacon.ble;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.util.CommonUtils;

import com.obtalor.tcms.tcms.beacon.BeaconService;

import java.util.ArrayList;
import java.util.List;

public class BeaconThread implements Runnable {
	public final BeaconService beaconService;

	public BeaconThread(BeaconService beaconService) {
		this.beaconService = beaconService;
	}

	public void run(){
		Log.d( "BeaconService", "=Beacon= m_BeaconThread on" );
		// The flag is read once per pass, so clearing it lets the current pass finish, including
		// its sleep or wait, before the loop exits.
		while (this.beaconService.running)
		{
			// Reset every pass, so a longer or shorter interval chosen below applies only to that
			// pass.
			long SLEEP_INTERVAL = 500;
			// Without a reservation address, or with BLE unavailable, a pass only logs and sleeps.
			if(this.beaconService.reservation != null && this.beaconService.reservation.getBtAddress() != null && !CommonUtils.isBleUnavailable(this.beaconService.getApplicationContext()))
			{
				// gather bluetooth device until found target device
				if(!this.beaconService.found)
				{
					// On one manufacturer's devices at API 26 or higher, a false from
					// CommonUtils.isScanAvailable skips scanning and sets found directly, so the
					// next pass goes straight to connecting.
					if(Build.MANUFACTURER.equals("LGE") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CommonUtils.isScanAvailable(this.beaconService) == false)
					{
						this.beaconService.found = true;
					}
					else
					{
						this.beaconService.initBluetooth();

						if(this.beaconService.bluetoothAdapter.isEnabled())
						{
							Log.d( "BeaconService", "=Beacon= startBleScan isEnabled" );
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							{
								// A fresh callback is made for each scan. stopScan below uses the
								// same field, so it must still hold this instance when the scan is
								// stopped.
								this.beaconService.scanner21Callback = new BeaconScanCallback(this.beaconService);
								List<ScanFilter> filters = new ArrayList<>();

								if(this.beaconService.reservation.getBtAddress() != null && !this.beaconService.reservation.getBtAddress().equals(""))
								{
									String[] strBeacons = this.beaconService.reservation.getBtAddress().split(":");
									// Only an address that splits into exactly six parts becomes a
									// filter; otherwise the list stays empty and the scan accepts
									// every device.
									if(strBeacons != null && strBeacons.length == 6)
										filters.add(new ScanFilter.Builder().setDeviceAddress(this.beaconService.reservation.getBtAddress()).build());
								}

								ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

								try{
									Log.d( "BeaconService", "=Beacon= startScan" );
									// An IllegalArgumentException is only logged; the pass still
									// sleeps and calls stopScan.
									this.beaconService.leScanner.startScan(filters, settings, (ScanCallback) this.beaconService.scanner21Callback);
								} catch (IllegalArgumentException e) {
									Log.e("BeaconService", "=Beacon= Scan Exception : " + e);
								}
							}
							else
							{
								this.beaconService.bluetoothAdapter.startLeScan(this.beaconService.scanCallback);
							}
						}

						try {
							// This sleep is the scan window: results arrive on the callback during
							// these two seconds, then the scan is stopped.
							Thread.sleep( 2000 );
						} catch ( IllegalArgumentException e ) {
							Log.e("BeaconService", "BeaconService Thread :" + e.getMessage());
						} catch ( InterruptedException e ) {
							Log.e("BeaconService", "BeaconService Thread :" + e.getMessage());
						}

						this.beaconService.initBluetooth();
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							this.beaconService.leScanner.stopScan((ScanCallback) this.beaconService.scanner21Callback);
						else
							this.beaconService.bluetoothAdapter.stopLeScan(this.beaconService.scanCallback);
					}
				}
				else
				{
					// Once found, a pass runs every three seconds while connecting.
					SLEEP_INTERVAL = 3000;
					// States 1 and 3 skip the connect attempt; this loop sets 1 right after
					// trying, and BleCommandReceiver sets 3.
					boolean connectState = this.beaconService.bleManager.state == 1 || this.beaconService.bleManager.state == 3;
					if(connectState == false)
					{
						// After 41 counted attempts the count is cleared and found is reset,
						// sending the next pass back to scanning.
						if(this.beaconService.bleManager.retryCount > 40)
						{
							this.beaconService.bleManager.retryCount = 0;
							this.beaconService.found = false;
						}
						else
						{
							// The adapter is fetched again from the system service each pass and
							// switched on if it is off, before getBle supplies the device object.
							BluetoothManager bluetoothManager = (BluetoothManager) this.beaconService.getSystemService(Context.BLUETOOTH_SERVICE);
							this.beaconService.bluetoothAdapter = bluetoothManager.getAdapter();

							if(this.beaconService.bluetoothAdapter != null && !this.beaconService.bluetoothAdapter.isEnabled())
								this.beaconService.bluetoothAdapter.enable();

							this.beaconService.bleManager.device = this.beaconService.getBle();
							BleWriter bleManager = this.beaconService.bleManager;
							String address = this.beaconService.reservation.getBtAddress();

							// A connect is only started from state 0 with a device object present.
							if(bleManager.device != null && bleManager.state == 0)
							{
								// The literal text null is rejected too. Here at least six colon
								// parts are accepted, where the scan filter needs exactly six.
								if(address != null && address.length() != 0 && !address.equalsIgnoreCase("null"))
								{
									String[] strBeacons = address.split(":");
									if(strBeacons != null && strBeacons.length >= 6)
									{
										// A previous connection to a different address, compared
										// ignoring case, is dropped before the address is
										// replaced.
										if(bleManager.address != null && bleManager.address.length() > 0 && !bleManager.address.equalsIgnoreCase(address))
											bleManager.disconnect();

										bleManager.address = address;
										Log.d("BeaconCommand", "=Beacon= Try Connect Mac : " + address);
										bleManager.retryCount ++;
										// connect is tried twice in a row; if both return false,
										// connectRetryTask is posted for five seconds later.
										// Either way state becomes 1, which blocks further
										// attempts from this loop until state returns to 0.
										if(!bleManager.device.connect(bleManager.address))
											if(!bleManager.device.connect(bleManager.address))
												bleManager.handler.postDelayed(bleManager.connectRetryTask, 5000);
										bleManager.state = 1;
									}
								}
							}
						}
					}
					else if(this.beaconService.connected)
					{
						// While connected, passes run every 400 ms and handle at most one queued
						// entry each.
						SLEEP_INTERVAL = 400;
						if(this.beaconService.bleManager.pendingQueue.size() > 0)
						{
							if(this.beaconService.bleManager != null && this.beaconService.bleManager.pendingQueue != null && this.beaconService.bleManager.pendingQueue.size() > 0)
							{
								int connectState2 = this.beaconService.bleManager.state;
								if(connectState2 == 0)
								{
									if(!this.beaconService.bleManager.device.connect(this.beaconService.bleManager.address))
										if(!this.beaconService.bleManager.device.connect(this.beaconService.bleManager.address))
											this.beaconService.bleManager.handler.postDelayed(this.beaconService.bleManager.connectRetryTask, 5000);
									this.beaconService.bleManager.state = 1;
								}
								else if(connectState2 == 3)
								{
									// poll removes the head, so each queued request is handled
									// once even if it maps to nothing.
									Integer command = (Integer) this.beaconService.bleManager.pendingQueue.poll();
									if(command != null)
									{
										// map a queued request to the command that is sent
										switch (command) {
											case 9:
												command = 8;
												break;
											case 16:
												command = 7;
												break;
											case 17:
												command = 6;
												break;
											case 18:
												command = 9;
												break;
											case 19:
												command = 10;
												break;
											case 21:
												command = 11;
												break;
											case 22:
												command = 12;
												break;
											case 23:
												command = 13;
												break;
											case 24:
												command = 14;
												break;
											case 25:
												command = 15;
												break;
											// Any unlisted value becomes 0 and is dropped: a
											// queued 16 is sent as 7, while a queued 20 is never
											// sent.
											default:
												command = 0;
										}
										if(command != 0)
											this.beaconService.bleManager.sendCommand(command);
									}
								}
							}
						}
					}
				}
            }
			else
			{
				Log.d( "BeaconService", "=Beacon= m_ReservationData != null" );
			}

			try{
				Thread.sleep( SLEEP_INTERVAL );	
				
				// A missing reservation parks the thread on workerThread's monitor; it resumes
				// only when another thread calls notify or notifyAll on that same object.
				if(this.beaconService.reservation == null)
				{
					synchronized (this.beaconService.workerThread) {
						this.beaconService.workerThread.wait();
					}
				}
			} catch ( IllegalArgumentException e ) {
				Log.e("BeaconService", "BeaconService Thread :" + e.getMessage());
			} catch ( InterruptedException e ) {
				// An interrupt is only logged and does not end the loop; only the running flag
				// does.
				Log.e("BeaconService", "BeaconService Thread :" + e.getMessage());
			}
		}
		
		this.beaconService.workerThread = null;
	}

}
