/*
 * Continues setDeviceOverride once signed in: finds the named session's device manager and hands
 * it a DeviceOverrideListener through whenReady, which runs it at once if already Ready. A missing
 * session or device manager ends the flow with just a Crashlytics log line; override travels with
 * this object for that listener.
 */
package com.norsatra.frontier.geofence

import android.util.Log

import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaNetworks
import com.aylanetworks.aylasdk.auth.AylaAuthorization
import com.crashlytics.android.Crashlytics

/** After the sign-in, writes the override once the device manager is Ready. */
class SetOverrideSignIn(
        val helper: GeoFencingHelper,
        private val sessionName: String,
        val deviceId: String,
        val override: Double
) : Response.Listener<AylaAuthorization> {
    override fun onResponse(response: AylaAuthorization?) {
        Log.d("GeoFencingHelper", "setDeviceOverride signed in")
        val deviceManager = AylaNetworks.sharedInstance().getSessionManager(sessionName)?.deviceManager
        if (deviceManager == null) {
            Crashlytics.log("setDeviceOverride no device manager")
            return
        }
        deviceManager.whenReady(DeviceOverrideListener(this, deviceManager))
    }
}
