/*
 * Stand-in for Google Play services' FusedLocationProviderClient (com.google.android.gms.location):
 * the last location, taken as the newest last known location of LocationManager's providers.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Unlike Play services, which completes the task later, this stub sets the task's result or
     * exception before returning it.
     */
    public Task<Location> getLastLocation() {
        Task<Location> task = new Task<>();
        if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION) && !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            task.setException(new SecurityException("Location permission is missing"));
            return task;
        }
        task.setResult(newestLocation((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)));
        return task;
    }

    static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** The newest fix of the enabled providers, or null. */
    @SuppressWarnings("MissingPermission")
    static Location newestLocation(LocationManager lm) {
        Location newest = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) newest = l;
        }
        return newest;
    }
}
