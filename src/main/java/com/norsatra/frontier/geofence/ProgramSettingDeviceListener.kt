/*
 * Waits for the Ayla device manager to reach Ready, finds the device whose DSN equals
 * signIn.deviceId, and fetches its get_device_info, get_program and req_program properties. On
 * success, work continues in DeviceFetchCallback, which receives this listener and the wrapped
 * device. On failure, the error goes straight to signIn.callback with both notify flags false.
 */
package com.norsatra.frontier.geofence

import android.util.Log

import com.aylanetworks.aylasdk.AylaDeviceManager
import com.aylanetworks.aylasdk.change.ListChange
import com.aylanetworks.aylasdk.error.AylaError
import com.norsatra.frontier.moudle.NorsaTraDevice

class ProgramSettingDeviceListener(val signIn: ProgramSettingSignIn, private val deviceManager: AylaDeviceManager) : AylaDeviceManager.DeviceManagerListener {
    override fun deviceManagerInitComplete(deviceFailures: MutableMap<String, AylaError>?) {
        Log.d("GeoFencingHelper", "deviceManagerInitComplete:$deviceFailures")
    }

    override fun deviceListChanged(change: ListChange?) {
        Log.d("GeoFencingHelper", "deviceListChanged:$change")
    }

    override fun deviceManagerStateChanged(oldState: AylaDeviceManager.DeviceManagerState?, newState: AylaDeviceManager.DeviceManagerState?) {
        Log.d("GeoFencingHelper", "deviceManagerStateChanged:$oldState:$newState")
        if (newState == AylaDeviceManager.DeviceManagerState.Ready) {
            val device = deviceManager.devices.firstOrNull { it.dsn == signIn.deviceId }
            Log.d("GeoFencingHelper", "found device: ${device?.productName ?: "null"}")
            // If no device matches, nothing is fetched and signIn.callback is not called for this
            // lookup.
            device ?: return
            val norsaTraDevice = NorsaTraDevice(device)
            norsaTraDevice.fetchProperties(listOf("get_device_info", "get_program", "req_program"), DeviceFetchCallback(this, norsaTraDevice), {
                Log.d("GeoFencingHelper", "fetchProperties failure $it")
                // The non-null error makes the geofence callback log it and return before reading
                // the flags or temperatures.
                signIn.callback(false, false, 0.0, 0.0, null, it)
            })
        }
    }

    override fun deviceManagerInitFailure(error: AylaError?, failureState: AylaDeviceManager.DeviceManagerState?) {
        Log.d("GeoFencingHelper", "deviceManagerInitFailure:$error:$failureState")
    }

    override fun deviceManagerError(error: AylaError?) {
        Log.d("GeoFencingHelper", "deviceManagerError:$error")
    }
}
