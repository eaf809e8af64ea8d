/*
 * Stand-in for Google Play services' LocationServices (com.google.android.gms.location): the
 * entry point to the location clients. The stand-in clients play the Play services app's part
 * with the platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
