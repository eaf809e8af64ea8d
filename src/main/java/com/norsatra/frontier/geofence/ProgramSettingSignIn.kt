/*
 * Continues getProgramSetting once signed in: looks up the named session's device manager and
 * hands it a ProgramSettingDeviceListener through whenReady. A missing session or device manager
 * ends the flow through the callback with an exception. helper, deviceId, callback and context
 * stay public so later steps reach them through this object, as DeviceFetchCallback does with
 * helper.
 */
package com.norsatra.frontier.geofence

import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaDeviceManager
import com.aylanetworks.aylasdk.AylaNetworks
import com.aylanetworks.aylasdk.auth.AylaAuthorization
import com.norsatra.frontier.moudle.NorsaTraDevice

/** After the sign-in, reads the device's program once its device manager is Ready. */
class ProgramSettingSignIn(
        val helper: GeoFencingHelper,
        private val sessionName: String,
        val deviceId: String,
        val callback: (Boolean, Boolean, Double, Double, NorsaTraDevice?, Exception?) -> Unit,
        val context: Context
) : Response.Listener<AylaAuthorization> {
    override fun onResponse(response: AylaAuthorization?) {
        Log.d("GeoFencingHelper", "getProgramSetting signed in")
        val deviceManager = AylaNetworks.sharedInstance().getSessionManager(sessionName)?.deviceManager
        if (deviceManager == null) {
            callback(false, false, 0.0, 0.0, null, Exception("Cannot get device manager"))
            return
        }
        deviceManager.whenReady(ProgramSettingDeviceListener(this, deviceManager))
    }
}

/** Gives [listener] a device manager that is Ready already, or registers it to wait for Ready. */
internal fun AylaDeviceManager.whenReady(listener: AylaDeviceManager.DeviceManagerListener) {
    // When already Ready the listener is called at once, with Ready as both the old and the new
    // state; otherwise it is added and hears later state changes.
    if (state == AylaDeviceManager.DeviceManagerState.Ready) listener.deviceManagerStateChanged(state, state) else addListener(listener)
}
