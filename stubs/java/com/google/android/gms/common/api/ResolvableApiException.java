/*
 * Stand-in for Google Play services' ResolvableApiException (com.google.android.gms.common.api):
 * a failure the user can fix. Here it is the location settings check failing because location
 * is off; the resolution opens the system's location settings for a result.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class ResolvableApiException extends Exception {
    public ResolvableApiException(String message) {
        super(message);
    }

    /**
     * The real method launches its resolution PendingIntent through startIntentSenderForResult
     * instead.
     */
    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
