/*
 * Sends the sign-in error to both Logcat and the Crashlytics log; the override flow ends here with
 * no callback and no retry.
 */
package com.norsatra.frontier.geofence

import android.util.Log

import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener
import com.crashlytics.android.Crashlytics

/** A failed sign-in for the override is only logged. */
class SetOverrideErrorListener : ErrorListener {
    override fun onErrorResponse(error: AylaError?) {
        Log.d("GeoFencingHelper", "setDeviceOverride sign-in error: $error")
        Crashlytics.log("setDeviceOverride sign-in error $error")
    }
}
