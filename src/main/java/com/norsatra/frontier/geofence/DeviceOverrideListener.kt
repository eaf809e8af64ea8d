/*
 * Waits for the Ayla device manager of a signed-in session to reach Ready. It then finds the
 * device whose DSN equals signIn.deviceId and writes the converted override temperature to that
 * device's set_override property. The other listener callbacks only log. The write's success or
 * error is only logged to Crashlytics, so nothing is reported back to the code that started the
 * sign-in.
 */
package com.norsatra.frontier.geofence

import android.util.Log

import com.aylanetworks.aylasdk.AylaDeviceManager
import com.aylanetworks.aylasdk.change.ListChange
import com.aylanetworks.aylasdk.error.AylaError
import com.crashlytics.android.Crashlytics
import com.norsatra.frontier.moudle.NorsaTraDevice

class DeviceOverrideListener(val signIn: SetOverrideSignIn, val deviceManager: AylaDeviceManager) : AylaDeviceManager.DeviceManagerListener {
    override fun deviceManagerInitComplete(deviceFailures: MutableMap<String, AylaError>?) {
        Log.d("GeoFencingHelper", "deviceManagerInitComplete:$deviceFailures")
    }

    override fun deviceListChanged(change: ListChange?) {
        Log.d("GeoFencingHelper", "deviceListChanged:$change")
    }

    override fun deviceManagerStateChanged(oldState: AylaDeviceManager.DeviceManagerState?, newState: AylaDeviceManager.DeviceManagerState?) {
        Log.d("GeoFencingHelper", "deviceManagerStateChanged:$oldState:$newState")
        if (newState == AylaDeviceManager.DeviceManagerState.Ready) {
            // The list is searched only once the manager reports Ready. If no device matches, the
            // method returns after the log line and no property is written.
            val device = deviceManager.devices.firstOrNull { it.dsn == signIn.deviceId }
            Log.d("GeoFencingHelper", "found device: ${device?.productName ?: "null"}")
            device ?: return
            val norsaTraDevice = NorsaTraDevice(device)
            // getTempCommand packs the Double into one integer, so an override such as 21.5 is
            // sent as that packed integer rather than as a decimal.
            norsaTraDevice.setProperty("set_override", signIn.helper.getTempCommand(signIn.override), {
                Crashlytics.log("setDeviceOverride set override success")
            }, {
                Crashlytics.log("setDeviceOverride set override error $it")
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
