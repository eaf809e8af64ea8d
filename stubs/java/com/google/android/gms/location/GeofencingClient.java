/*
 * Stand-in for Google Play services' GeofencingClient (com.google.android.gms.location). It plays
 * the Play services app's part: it keeps the app's geofences, checks them against LocationManager's
 * updates while any exist, and sends each geofence's PendingIntent with the extras GeofencingEvent
 * reads. When location is switched off, the geofences are dropped and an error is sent
 * (GEOFENCE_NOT_AVAILABLE). The geofences live as long as the application object.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingClient {
    private static final String TAG = "GeofencingClient";
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private static Context app;
    /**
     * Geofences here live only in this process and have no cap; the real service keeps them across
     * app restarts until reboot and refuses more than 100 per app.
     */
    private static final List<Fence> fences = new ArrayList<>();
    private static LocationListener listener;

    private static class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside; // null until the first location after adding

        Fence(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    GeofencingClient(Context context) {
        Context appContext = context.getApplicationContext();
        if (app != appContext) {
            fences.clear();
            listener = null;
            app = appContext;
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (!FusedLocationProviderClient.granted(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
            throw new SecurityException("ACCESS_FINE_LOCATION is required to add geofences");
        }
        return onMainThread(() -> {
            for (Geofence g : request.geofences) {
                drop(g.requestId);
                fences.add(new Fence(g, pendingIntent, request.initialTrigger));
            }
            LocationManager lm = locationManager();
            listen(lm);
            Location last = FusedLocationProviderClient.newestLocation(lm);
            if (last != null) check(last);
        });
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        return onMainThread(() -> {
            for (String id : requestIds) drop(id);
            listen(locationManager());
        });
    }

    /** The work runs on the main thread, as the location updates do; the task completes after it. */
    private static Task<Void> onMainThread(Runnable work) {
        Task<Void> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            work.run();
            task.setResult(null);
        });
        return task;
    }

    private static void drop(String requestId) {
        fences.removeIf(f -> f.geofence.requestId.equals(requestId));
    }

    private static LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Listens to the GPS, network and fused providers while geofences exist. */
    @SuppressWarnings("MissingPermission")
    private static void listen(LocationManager lm) {
        if (fences.isEmpty() && listener != null) {
            lm.removeUpdates(listener);
            listener = null;
        }
        if (fences.isEmpty() || listener != null) return;
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                check(location);
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return;
                Set<PendingIntent> targets = new LinkedHashSet<>();
                for (Fence f : fences) targets.add(f.pendingIntent);
                fences.clear();
                listen(lm);
                for (PendingIntent pi : targets) send(pi, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GEOFENCE_NOT_AVAILABLE));
            }
        };
        List<String> providers = lm.getAllProviders();
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}) {
            if (providers.contains(p)) lm.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper());
        }
    }

    /** Reports the geofences whose inside/outside state changed (or, just added, the initial trigger). */
    private static void check(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        float[] distance = new float[1];
        for (Fence f : fences) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    f.geofence.latitude, f.geofence.longitude, distance);
            boolean inside = distance[0] <= f.geofence.radius;
            // Only enter and exit are ever reported here; the real service also reports dwell
            // transitions after a geofence's loitering delay.
            boolean report = f.inside == null
                    ? (f.initialTrigger & (inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT)) != 0
                    : f.inside != inside;
            f.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (report && (f.geofence.transitionTypes & transition) != 0) {
                (inside ? entered : exited).computeIfAbsent(f.pendingIntent, k -> new ArrayList<>()).add(f.geofence.requestId);
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private static void send(Map<PendingIntent, ArrayList<String>> ids, int transition, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<String>> e : ids.entrySet()) {
            send(e.getKey(), new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, e.getValue())
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
        }
    }

    private static void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(app, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "geofence target cancelled", e);
        }
    }
}
