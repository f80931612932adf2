/*
 * Drives writes to one Bluetooth LE device address through an NXDeviceAndroid. Short commands are
 * fixed byte frames whose last byte is an XOR checksum of the frame. Long hex payloads are cut
 * into 40-character chunks, and writeChunkTask writes one chunk every 50 ms by re-posting itself
 * on the handler. disconnect clears the local flags, closes and then disconnects the device on a
 * delayed sequence, and resets the owning service's connection fields; state is 4 while that
 * teardown runs.
 */
package app.beacon.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.beacon.BeaconManager;
import app.beacon.DisconnectToastTask;
import app.util.CommonUtils;

import com.hoblack.ble.lib.nfactory.NXDeviceAndroid;
import com.obtalor.tcms.tcms.beacon.BeaconService;

import java.util.LinkedList;
import java.util.Queue;

public class BleWriter
{
  public NXDeviceAndroid device = null;
  public String address = null;
  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that creates
   * the BleWriter.
   */
  public Handler handler = new Handler();
  public Queue pendingQueue = new LinkedList();
  public ServiceHandle service = null;
  /**
   * Only 0 and 4 are assigned here: disconnect sets 4 and a delayed step returns it to 0.
   */
  public int state = 0;
  public int retryCount = 0;
  public boolean servicesDiscovered = false;
  public boolean connected = false;
  public boolean writing = false;
  public int chunkIndex = 0;
  public int chunkTotal = 0;
  public int chunkStart = 0;
  public int chunkEnd = 40;
  public String currentChunk = "";
  public String payload = "";
  public Runnable connectRetryTask = new Runnable() {
    public void run() {
      // Skipped while state is above 1, which covers the teardown state 4, so a retry cannot
      // reopen a link that is closing.
      if (BleWriter.this.state > 1){ return;}
      if ((BleWriter.this.device != null) && (!BleWriter.this.device.connect(BleWriter.this.address))) {
        BleWriter.this.disconnect();
      }
      BleWriter.this.handler.removeCallbacks(BleWriter.this.connectRetryTask);
    }
  };
  public Runnable discoverTask = new Runnable() {
    public void run() {
      if (!(BleWriter.this.connected || BleWriter.this.servicesDiscovered)) {
        BleWriter.this.device.discoverServices(BleWriter.this.address);
      }
    }
  };
  public Runnable writeChunkTask = new Runnable()
  {
    @Override
    public void run()
    {
      // chunkTotal is the last chunk index, so chunkTotal + 1 chunks are written. For a
      // 100-character payload with chunkTotal 2: chunk 0 is 0..40, chunk 1 is 40..80, and chunk 2
      // starts at 80 and ends at 100, since 120 is not below 100.
      if (BleWriter.this.chunkIndex <= BleWriter.this.chunkTotal) {
        if (BleWriter.this.chunkIndex == 0) {
          BleWriter.this.chunkIndex = 0;
          BleWriter.this.chunkStart = 0;
          // the hex payload is sent in chunks of 40 characters (20 bytes)
          if(BleWriter.this.chunkTotal > 0) {
            BleWriter.this.chunkEnd = 40;
          } else {
            // With chunkTotal 0 the whole payload goes out in one write, whatever its length.
            BleWriter.this.chunkEnd = BleWriter.this.payload.length();
          }
        } else {
          BleWriter.this.chunkStart = BleWriter.this.chunkEnd;
          if (BleWriter.this.chunkEnd + 40 < BleWriter.this.payload.length()) {
            BleWriter.this.chunkEnd += 40;
          } else {
            BleWriter.this.chunkEnd = BleWriter.this.payload.length();
          }
        }
        BleWriter.this.currentChunk = BleWriter.this.payload.substring(BleWriter.this.chunkStart, BleWriter.this.chunkEnd);
        // convert the hex string chunk to bytes
        String chunk = BleWriter.this.currentChunk;
        byte[] bytes;
        // A chunk of 0 or 1 characters yields an empty write; for longer chunks an odd trailing
        // character is dropped, because size is length / 2.
        if (chunk.length() < 2) {
          bytes = new byte[0];
        } else {
          String upper = chunk.toUpperCase();
          int size = upper.length() / 2;
          char[] chars = upper.toCharArray();
          bytes = new byte[size];
          for (int i = 0; i < size; i++) {
            // Each pair of characters becomes one byte, with the first character's nibble value in
            // the high four bits and the second's in the low four.
            int high = CommonUtils.hexCharToNibble(chars[i * 2]) << 4;
            bytes[i] = (byte) (CommonUtils.hexCharToNibble(chars[i * 2 + 1]) | high);
          }
        }
        BleWriter.this.device.requestWriteMainBoard(BleWriter.this.address, bytes);
        BleWriter.this.chunkIndex += 1;
        // Re-posting itself paces the writes 50 ms apart; the chain ends only through the else
        // branch below.
        BleWriter.this.handler.postDelayed(BleWriter.this.writeChunkTask, 50L);
      } else {
        // Past the last chunk, the chunk fields and payload return to their initial values and
        // nothing is re-posted.
        BleWriter.this.chunkTotal = 0;
        BleWriter.this.chunkIndex = 0;
        BleWriter.this.chunkStart = 0;
        BleWriter.this.chunkEnd = 40;
        BleWriter.this.payload = "";
        BleWriter.this.currentChunk = "";
      }
    }
  };
  
  public BleWriter(NXDeviceAndroid device) {
    this.device = device;
  }
  
  /**
   * Unknown command codes write nothing. Each frame keeps a zero in its last slot, which the
   * checksum then overwrites; a zero does not change the XOR.
   */
  public void sendCommand(int cmd) {
    byte[] data;
    switch (cmd) {
      case 100:   
      data = new byte[] { 83, 75, 78, 0, 1, 0, 1, 2, -96, 0, 0, 0, 0, 0 };
      data[13] = checksum(data);
      this.device.requestWriteMainBoard(this.address, data);
      break;
      case 14: 
      data = new byte[] { 83, 75, 78, 0, 1, 0, 1, 1, -96, 0, 0, 0, 0, 0 };
      data[13] = checksum(data);
      this.device.requestWriteMainBoard(this.address, data);
      break;
      case 15:  
      data = new byte[] { 83, 75, 78, 0, 1, 0, 1, 1, -80, 0, 0, 0, 0, 0 };
      data[13] = checksum(data);
      this.device.requestWriteMainBoard(this.address, data);
      break;
      case 6:  
      data = new byte[] { 83, 75, 78, 0, 1, 0, 1, 17, 1, 0, 0, 0, 0, 0 };
      data[13] = checksum(data);
      this.device.requestWriteMainBoard(this.address, data);
      break;
      case 7:  
      data = new byte[] { 83, 75, 78, 0, 1, 0, 1, 17, 2, 0, 0, 0, 0, 0 };
      data[13] = checksum(data);
      this.device.requestWriteMainBoard(this.address, data);
      break;
      case 9:   
      data = new byte[] { 83, 75, 78, 0, 1, 0, 1, 17, 3, 0, 0, 0, 0, 0 };
      data[13] = checksum(data);
      this.device.requestWriteMainBoard(this.address, data);
      break;
      case 10:  
      data = new byte[] { 83, 75, 78, 0, 1, 0, 1, 17, 4, 0, 0, 0, 0, 0 };
      data[13] = checksum(data);
      this.device.requestWriteMainBoard(this.address, data);
      break;
      // This frame is 17 bytes long, so its checksum goes to index 16 instead of 13.
      case 8: 
      data = new byte[] { 83, 75, 78, 0, 1, 0, 1, 17, 0, 0, 0, 0, 3, -85, -51, -17, 0 };
      // -85 0xAB, -51 0xCD, -17 0xEF 
      data[16] = checksum(data);
      this.device.requestWriteMainBoard(this.address, data);
      break;
      case 12: 
      data = new byte[] {83,75,78,0,1,0,1,1,32,0,0,0,0,0};
      data[13] = this.checksum(data);
      this.device.requestWriteMainBoard(this.address,data);
      break;
      case 13: 
      data = new byte[] {83,75,78,0,1,0,1,1,16,0,0,0,0,0};
      data[13] = this.checksum(data);
      this.device.requestWriteMainBoard(this.address,data);
      break;
      case 11:  
      data = new byte[] {83,75,78,0,1,0,1,1,2,0,0,0,0,0};
      data[13] = this.checksum(data);
      this.device.requestWriteMainBoard(this.address,data);
      break;
      default:
      break;
    }
  }
  
  /**
   * The queue and flags are cleared on every call, but device teardown and the service reset run
   * only when state is neither 4 nor 0, so a repeat call during teardown does nothing more.
   */
  public final void disconnect() {
    this.pendingQueue.clear();
    this.connected = false;
    this.servicesDiscovered = false;
    this.writing = false;
    if ((this.state != 4) && (this.state != 0)){
      this.state = 4;
      if (this.device != null) {
        // Close comes first, and the device disconnect follows 300 ms later. State returns to 0 a
        // further 200 ms after that, so for about half a second state 4 blocks retries and repeat
        // teardowns.
        this.device.close(this.address);
        this.handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            BleWriter.this.device.disconnect(BleWriter.this.address);
            BleWriter.this.handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                BleWriter.this.state = 0;
              }
            }, 200L);
          }
        }, 300L);
      }
      if (this.service != null) {
        BeaconService beaconService = (BeaconService)this.service;
        if (beaconService.bleManager != null) {
          BeaconService.BeaconHost listener = beaconService.host;
          if (listener != null) {
            // The toast and the disconnected broadcast happen only if the service was connected.
            // Retry count, flags and statusOk are reset either way.
            if (beaconService.connected) {
              Context applicationContext = beaconService.getApplicationContext();
              BeaconManager manager = (BeaconManager) listener;
              manager.handler.post(new DisconnectToastTask(manager, applicationContext));
              beaconService.bleManager.retryCount = 0;
              beaconService.connected = false;
              beaconService.found = false;
              beaconService.statusOk = true;
              beaconService.sendBroadcast(new Intent("tcms.beacon.disconnected"));
            } else {
              beaconService.bleManager.retryCount = 0;
              beaconService.connected = false;
              beaconService.found = false;
              beaconService.statusOk = true;
            }
          }
        }
      }
    }
  }
  
  /**
   * XOR of every byte in data, including the last slot; for {1, 2, 3, 0} it gives 1^2 = 3, then
   * 3^3 = 0, then 0^0 = 0.
   */
  public final byte checksum(byte[] data) {
    byte sum = 0;
    for (int i = 0; i < data.length; i++) {
      sum = (byte)(sum ^ data[i]);
    }
    return sum;
  }

  /**
   * Empty marker type for the service field; disconnect casts it to BeaconService.
   */
  public static interface ServiceHandle {}
}
