package c.b.a.a.g;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import c.b.a.a.c.m.Status;
import c.b.a.a.c.m.g;
import c.b.a.a.j.y;

import com.google.android.gms.location.LocationRequest;

/**
 * Stand-in for Play services' settings client (shrunk name c.b.a.a.g.f): checks whether the
 * device's location providers can serve a settings request.
 */
public class f {
    private final Context context;

    public f(Context context) {
        this.context = c.b.a.a.c.k.m(context, "Context must not be null");
    }

    /**
     * Returns a completed task: with the request as result when every location request is
     * served (high accuracy needs GPS on, others GPS or network), else with a resolvable
     * exception (status 6) whose PendingIntent opens the system location settings.
     */
    public y<b_2> b(b_2 request) {
        y<b_2> task = new y<>();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean served = true;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                served &= gps;
            } else {
                served &= gps || network;
            }
        }

        if (served) {
            task.setResult(request);
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            task.setException(new g(new Status(6, resolution)));
        }
        return task;
    }
}
