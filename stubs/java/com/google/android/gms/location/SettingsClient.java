/*
 * Stand-in for Google Play services' SettingsClient (com.google.android.gms.location): the
 * location settings check, against LocationManager. A request with location requests needs
 * location on and the GPS or network provider enabled; otherwise the check fails with a
 * ResolvableApiException.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Gives Task<Void> where Play services gives Task<LocationSettingsResponse>, and it ignores
     * each request's settings, looking only at whether any were added.
     */
    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean on = lm.isLocationEnabled() && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        Task<Void> task = new Task<>();
        if (request.requests.isEmpty() || on) task.setResult(null);
        else task.setException(new ResolvableApiException("Location is off"));
        return task;
    }
}
