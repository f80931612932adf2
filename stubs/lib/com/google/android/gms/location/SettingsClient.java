package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskImpl;

/**
 * Stand-in for Play services' SettingsClient: checks whether the device's location providers can
 * serve a settings request.
 */
public class SettingsClient {
    private final Context context;

    public SettingsClient(Context context) {
        this.context = Preconditions.checkNotNull(context, "Context must not be null");
    }

    /**
     * Returns a completed task: with the request as result when every location request is
     * served (high accuracy needs GPS on, others GPS or network), else with a resolvable
     * exception (status 6) whose PendingIntent opens the system location settings.
     */
    public Task<LocationSettingsRequest> checkLocationSettings(LocationSettingsRequest request) {
        TaskImpl<LocationSettingsRequest> task = new TaskImpl<>();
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
            // This opens only the system location settings screen, whereas Play services'
            // resolution shows its own dialog that turns location on in place.
            PendingIntent resolution = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            task.setException(new ResolvableApiException(new Status(6, resolution)));
        }
        return task;
    }
}
