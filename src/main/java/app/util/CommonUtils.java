/*
 * Stateless helpers that read device state: location providers, Bluetooth, running services, su
 * files, the lock screen and foreground status. They also pick the current reservation, format hex
 * and launch a few intents. Each helper fetches the system service it needs from the given Context
 * on every call, so nothing is cached between calls. The only shared mutable state is the static
 * wakeLock field.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;

import app.client.common.core.ServerConfig;

import com.obtalor.tcms.tcms.beacon.NnService;
import com.obtalor.tcms.tcms.network.datas.ReservationData;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CommonUtils {
    /** Wake lock taken by the push service to turn the screen on; each new one replaces the last. */
    public static PowerManager.WakeLock wakeLock = null;

    /** Places where an su binary shows a rooted device. */
    static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    /**
     * Delegates to ServerConfig, so every type gives the tcms.server property or its default.
     */
    public static String getServerUrl(int serverType) {
        return ServerConfig.getBaseUrl(serverType);
    }

    /**
     * The first reservation whose resEndTime (yyyy-MM-dd HH:mm:ss) has not passed. An unreadable
     * end time counts as not passed. Null for a null or empty list, or when all have ended.
     */
    public static ReservationData getCurrentReservation(List<ReservationData> reservations) {
        if (reservations == null) return null;
        // A new SimpleDateFormat is made on every call because instances aren't thread-safe to
        // share; it parses in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        for (ReservationData reservation : reservations) {
            try {
                // Only end times strictly before now are skipped, so an end time equal to the
                // current second still counts as current; the list order decides which current
                // reservation wins.
                if (!format.parse(reservation.getResEndTime()).before(now)) return reservation;
            } catch (ParseException | NullPointerException e) {
                return reservation;
            }
        }
        return null;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts here; isScanAvailable also accepts network location.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isScanAvailable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names exactly; on recent Android versions
        // getRunningServices lists only the caller's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) return true;
        }
        return false;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string, not null, signals that the version could not be read.
            return "";
        }
    }

    public static boolean isRooted(Context context) {
        // Checks only whether a file exists, returning true at the first su path found.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    public static void startNnService(Context context) {
        context.startService(new Intent(context, NnService.class));
    }

    public static void dial(Activity activity, String telUri) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(telUri)));
    }

    public static boolean isBleUnavailable(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service or adapter counts as unavailable, just as a switched-off
        // adapter does.
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter == null || !adapter.isEnabled();
    }

    public static String byteToHex(byte value) {
        // Masking with 0xFF keeps a negative byte to two digits: (byte) -1 becomes 255 and prints
        // as FF, not as a sign-extended value.
        return String.format("%02X", value & 0xFF);
    }

    public static int hexCharToNibble(char c) {
        // Accepts both cases, so 'a' and 'A' both give 10; any non-hex character returns -1.
        return Character.digit(c, 16);
    }

    public static boolean isLockScreenEnabled(Context context) {
        // isKeyguardSecure is true only for a PIN, pattern or password lock, not for a plain
        // swipe.
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    /**
     * True while this app's process is not in the foreground, so the beacon link is dropped.
     */
    public static boolean shouldDisconnect(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in the info for this process only; any importance other than
        // foreground, such as visible or service, gives true.
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
