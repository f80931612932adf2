/*
 * Handles broadcast intents from the BLE layer for the reserved beacon, ignoring any whose address
 * extra differs from the reservation's BT address. Connection, discovery, pairing, bonding and
 * disconnection intents update bleManager's flags and state. State 3 marks readiness and triggers
 * notifyConnected. Characteristic data is routed by UUID substring: ff8b values drive pairing and
 * the ready handshake. ffe3 frames are checked for length and checksum, then reported to
 * BeaconService as firmware versions or remote-control status. BeaconThread reads the state set
 * here to decide when to connect and when to send queued commands.
 */
package app.beacon.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.CommonUtils;
import app.beacon.BeaconManager;
import app.beacon.FirmwareResponseListener;
import app.util.SettingDataStore;

import com.obtalor.tcms.tcms.beacon.BeaconService;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.datas.ReservationData;
import com.obtalor.tcms.tcms.network.request.FwVersionRequestDto;

public class BleCommandReceiver extends BroadcastReceiver {
    public final BeaconService beaconService;
    
    public BleCommandReceiver(BeaconService bus){
    	this.beaconService = bus;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		final String address = intent.getStringExtra("com.example.ble.ADDR");
		ReservationData reservation = this.beaconService.reservation;
		// A null address extra or a missing reservation also causes the intent to be ignored.
		boolean isMac = (reservation != null && address != null && address.equals(reservation.getBtAddress()));
		if (isMac == false || intent.getAction() == null)
			return;

		BleWriter bleManager = this.beaconService.bleManager;
		if (intent.getAction() == null)
			return;

		if (intent.getAction().equals( "com.example.ble.gatt_connected" ))
        {
			// Once connected, the pending reconnect retry is cancelled and discovery is posted to
			// the handler instead of running inside this call.
			bleManager.handler.removeCallbacks(bleManager.connectRetryTask);
			bleManager.handler.post(bleManager.discoverTask);
			Log.d("BEACON_COMMAND", "CONNECT");

        }
		else if(intent.getAction().equals( "com.example.ble.service_discovered" ))
		{
			// servicesDiscovered lets the notification setup run only once, even if discovery is
			// reported again.
			if (bleManager.servicesDiscovered)
				return;

			bleManager.servicesDiscovered = true;
			bleManager.device.requestNotifyPairCode(bleManager.address, true);
			bleManager.device.requestNotifyMainBoard(bleManager.address, true);
			bleManager.device.requestPwdSate(bleManager.address);
			Log.d("BEACON_COMMAND", "DISCOVERY");

		}
		else if(intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST))
		{
			// Setting connected here means the ff8b handling below will not write the pair code.
			bleManager.connected = true;
			Log.d("BEACON_COMMAND", "PAIRING");

		}
		else if(intent.getAction().equals( "com.example.ble.operation_end" ))
		{
			
		}
		else if(intent.getAction().equals( "com.example.ble.gatt_disconnected" ))
		{
			bleManager.disconnect();
		}
		else if(intent.getAction().equals( "com.example.ble.characteristic_read" ) || 
				intent.getAction().equals( "com.example.ble.characteristic_changed" ))
		{
			Log.d("BEACON_COMMAND", "READ");

			byte[] values = intent.getByteArrayExtra("com.example.ble.VALUE");
			String uuid = intent.getStringExtra("com.example.ble.UUID") ;
			if(values == null || values.length == 0 || uuid == null)
				return;
			StringBuilder stringBuilder = new StringBuilder(values.length);
			for(byte byteChar : values)
				stringBuilder.append(String.format("%02X", byteChar));

			if(uuid.contains("ff8b"))
			{
				// A first byte of 4 while not yet connected marks the link connected and writes
				// the fixed pair code. Later 4s are ignored, because connected is then true.
				if((values[0] & 0xFF) == 4 && bleManager.connected == false)
				{
					bleManager.connected = true;
					String code = "000000";
					bleManager.device.requestWritePairCode(bleManager.address, code);
				}
				else
				{
					// A 0 while not writing is the ready signal: writing and state 3 are set and
					// the service is notified once, since later 0s find writing already true.
					if(values[0] == 0)
					{
						if(bleManager.writing == false)
						{
				            bleManager.writing = true;
				            bleManager.state = 3;

				            if(bleManager.service != null)
				            {
				            	BeaconService beaconService = (BeaconService) bleManager.service;
				            	beaconService.notifyConnected();
				            }
				            return;
				        }
					}
					else if(values[0] != 1 && values[0] != 2 && values[0] != 3)
						return;

					// A 1 before the ready signal drops the connection; once writing is true, 1, 2
					// and 3 do nothing.
					if((bleManager.writing == false) && ((values[0] & 0xFF) == 1))
			    	{
			    		bleManager.disconnect();
			        }
				}
			}
			else if(uuid.contains("ffe3"))
			{
				int length = 0;
				int indexer = 0;
				byte[] buffer = new byte[128];

				// Frames longer than the 128-byte buffer are dropped. The buffer starts zeroed, so
				// fixed offsets past the end of a short frame read as 0.
				if(values.length > buffer.length)
					return;
				
				// A frame of at least 13 bytes with the four-byte signature carries a payload
				// length; any other frame is taken as having length 0.
				if(values.length >= 13 && values[0] == 0x53 && values[1] == 0x4b && values[2] == 0x4e && values[3] == 0x00)
				{
					indexer = 0;
					
					for(byte value : values)
						buffer[indexer++] = value;

					// big-endian payload length in bytes 9..12
					length = (values[9] & 0xFF) << 24 | (values[10] & 0xFF) << 16 | (values[11] & 0xFF) << 8 | (values[12] & 0xFF);
				}
				else
				{
					indexer = 0;
					
					for(byte value : values)
						buffer[indexer++] = value;

					length = 0;
				}
				
				// The frame size must equal 14 plus the length. A length of 3 needs exactly 17
				// bytes, and a frame without the signature passes only at 14. A length with its
				// top bit set decodes as negative; any mismatch is ignored without a reply.
				if(length >= 0 && indexer == (14 + length))
				{
					byte checksum = 0;
					// The last byte must equal the XOR of every earlier byte; for a frame ending
					// 01 02 03 that byte must be 01^02=03 folded with the rest. A bad checksum
					// sends command 100 and the frame is not handled.
					for(int i = 0; i < (indexer - 1); ++i)
						checksum ^= buffer[i];
					if(checksum == buffer[indexer - 1])
					{
						if(buffer[7] == (byte)0x02)
						{
							Log.d("CONTROL", "##RESULT " + CommonUtils.byteToHex(buffer[7]) + " / " + CommonUtils.byteToHex(buffer[8]) + " / " + CommonUtils.byteToHex(buffer[13]));
						}

						// Byte 8 picks the branch; A0, A1, 60 and 80 skip the version handling,
						// but the status checks on byte 13 below still run.
						if(buffer[8] != (byte)0xA0 && buffer[8] != (byte)0xA1 && buffer[8] != (byte)0x60 && buffer[8] != (byte)0x80)
						{
							if(buffer[8] == (byte)0xA3)
							{
								// Beacon firmware version received.
						        String hw = Integer.toString(buffer[13]);
						        // The version joins byte 13 with the next length-1 bytes as signed
						        // decimals. For example, length 3 with bytes 1, 2 and 5 gives
						        // 1.2.5, and a byte of 0x80 or more prints as a negative number.
						        for(int i = 0; i < length - 1; ++i)
						            hw += "." + buffer[14 + i];

						        if(bleManager.service != null)
						        {
						        	BeaconService beaconService = (BeaconService) bleManager.service;
						        	if(beaconService.reservation != null && beaconService.host != null)
						        	{
								        final Context appContext = beaconService.getApplicationContext();
								        final String mac = beaconService.reservation.getBtAddress();
								        final BeaconManager manager = (BeaconManager) beaconService.host;

								        SettingData defaultSetting = SettingDataStore.load(appContext);

								        // The version is saved and sent to the server only when it
								        // differs from the stored one, so repeated frames make no
								        // request. With no stored settings, nothing happens.
								        if(defaultSetting != null && (defaultSetting.getBeaconFwVer() == null || !defaultSetting.getBeaconFwVer().equals(hw)))
								        {
									        defaultSetting.setBeaconFwVer(hw);
									        SettingDataStore.save(appContext, defaultSetting);

									        Log.d("TCMSManager", "Firmware Version : " + hw);
									        FwVersionRequestDto requestDto = new FwVersionRequestDto();
									        requestDto.setBtAddress(mac);
									        requestDto.setFwVersion(hw);
									        NetworkManager.getInstance().request(appContext, requestDto, null, new FirmwareResponseListener(manager));
								        }
						        	}
						        }
							}
							else if(buffer[8] == (byte)0xAD)
							{
								if(bleManager.service != null)
								{
									String FirmwareString = "";
									// Bytes 13 to 15 form the hardware version and bytes 16 to 18
									// the software version, each in unpadded lowercase hex, so
									// 0x0A prints as a. This branch passes 0 to
									// saveFirmwareVersion; the 0xAE branch passes 1.
									FirmwareString =  String.format("%x", buffer[13]) + ".";
									FirmwareString += String.format("%x", buffer[14]) + ".";
									FirmwareString += String.format("%x", buffer[15]);
									String HwFw = FirmwareString;
									FirmwareString = "";
									FirmwareString =  String.format("%x", buffer[16]) + ".";
									FirmwareString += String.format("%x", buffer[17]) + ".";
									FirmwareString += String.format("%x", buffer[18]);
									String SwFw = FirmwareString;
									BeaconService beaconService = (BeaconService) bleManager.service;
									beaconService.saveFirmwareVersion(0, HwFw, SwFw);
								}

								// The same six bytes are logged whether or not a service is set.
								String FirmwareString = "HW : ";
								FirmwareString +=  String.format("%x", buffer[13]) + ".";
								FirmwareString += String.format("%x", buffer[14]) + ".";
								FirmwareString += String.format("%x", buffer[15]) + "  SW : ";
								FirmwareString += String.format("%x", buffer[16]) + ".";
								FirmwareString += String.format("%x", buffer[17]) + ".";
								FirmwareString += String.format("%x", buffer[18]);


								Log.d("BOX-D Firmware", FirmwareString);
							}
							else if(buffer[8] == (byte)0xAE)
							{
								if(bleManager.service != null)
								{
									String FirmwareString = "";
									FirmwareString =  String.format("%x", buffer[13]) + ".";
									FirmwareString += String.format("%x", buffer[14]) + ".";
									FirmwareString += String.format("%x", buffer[15]);
									String HwFw = FirmwareString;
									FirmwareString = "";
									FirmwareString =  String.format("%x", buffer[16]) + ".";
									FirmwareString += String.format("%x", buffer[17]) + ".";
									FirmwareString += String.format("%x", buffer[18]);
									String SwFw = FirmwareString;
									BeaconService beaconService = (BeaconService) bleManager.service;
									beaconService.saveFirmwareVersion(1, HwFw, SwFw);
								}

								String FirmwareString = "HW : ";
								FirmwareString +=  String.format("%x", buffer[13]) + ".";
								FirmwareString += String.format("%x", buffer[14]) + ".";
								FirmwareString += String.format("%x", buffer[15]) + "  SW : ";
								FirmwareString += String.format("%x", buffer[16]) + ".";
								FirmwareString += String.format("%x", buffer[17]) + ".";
								FirmwareString += String.format("%x", buffer[18]);


								Log.d("BOX-R Firmware", FirmwareString);
							}
						}

						// Byte 13 is checked on every valid frame, including the version reports
						// above. A8, A9, A0 or AF, and A1 map to statuses 0, 1, -1 and 2; any
						// other value reports nothing.
						if(buffer[13] == (byte)0xA8)
		                {
		                    if(bleManager.service != null)
		                        ((BeaconService) bleManager.service).updateRemoteStatus(buffer[13], 0);
		                }
		                else if(buffer[13] == (byte)0xA9)
		                {
		                    if(bleManager.service != null)
		                        ((BeaconService) bleManager.service).updateRemoteStatus(buffer[13], 1);
		                }
		                else if(buffer[13] == (byte)0xA0 || buffer[13] == (byte)0xAF)
		                {
		                    if(bleManager.service != null)
		                        ((BeaconService) bleManager.service).updateRemoteStatus(buffer[13], -1);

		                    Log.d("CONTROL ERROR", "##ERROR : " + CommonUtils.byteToHex(buffer[13]));
		                }
		                else if(buffer[13] == (byte)0xA1)
		                {
		                    if(bleManager.service != null)
		                        ((BeaconService) bleManager.service).updateRemoteStatus(buffer[13], 2);

		                    Log.d("CONTROL SUCCESS", "##SUCCESS : " + CommonUtils.byteToHex(buffer[13]));
		                }
					}
					else
					{
						bleManager.sendCommand(100);
					}
				}
			}
			else if(uuid.contains("2a19"))
			{
				
			}
			else if(uuid.contains("ff86"))
			{
				
			}
			else if(uuid.contains("ff84"))
			{
				
			}
		}
		else if(intent.getAction().equals( BluetoothDevice.ACTION_BOND_STATE_CHANGED ))
    	{
        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	// When the device becomes bonded, connected is cleared and state 3 set, which
        	// BeaconThread requires before sending queued commands; other bond states are ignored.
        	if (device.getBondState() == BluetoothDevice.BOND_BONDED)
        	{
        		bleManager.connected = false;
                bleManager.state = 3;			
				if(bleManager.service != null)
				{
					BeaconService beaconService = (BeaconService) bleManager.service;
					beaconService.notifyConnected();
				}				
        	}
    	}
	}

}
