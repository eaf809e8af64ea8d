/*
 * Singleton that reads devices from the Ayla SDK device manager, wrapping each one in
 * NorsaTraDevice, and removes a device from the account. The list is delivered at once when the
 * manager is Ready. Otherwise a one-shot listener waits for Ready or for an init failure and then
 * detaches itself. Deletion starts a factory reset and an unregister together, and only the
 * unregister result reaches the caller.
 */
package com.norsatra.frontier.util

import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaAPIRequest
import com.aylanetworks.aylasdk.AylaDeviceManager
import com.aylanetworks.aylasdk.AylaNetworks
import com.aylanetworks.aylasdk.error.AylaError
import com.norsatra.frontier.moudle.NorsaTraDevice
import com.aylanetworks.aylasdk.error.ErrorListener as AylaErrorListener

class DeviceManager private constructor() {
    companion object {
        private const val TAG = "DeviceManager"
        private const val sessionName = "xxx"
        @JvmStatic
        val instance: DeviceManager by lazy { DeviceManager() }
    }

    /**
     * Null when there is no session under AccountManager.sessionName or the session has no device
     * manager; getDeviceList reports that case as an error.
     */
    private fun getDeviceManager(): AylaDeviceManager? =
            AylaNetworks.sharedInstance().getSessionManager(AccountManager.sessionName)?.deviceManager

    fun getDeviceList(
            successListener: SuccessListener<List<NorsaTraDevice>>?,
            errorListener: ErrorListener?
    ) {
        val deviceManager = getDeviceManager()
        if (deviceManager == null) {
            errorListener?.onError(Exception("Cannot get device manager"))
            return
        }

        if (deviceManager.state == AylaDeviceManager.DeviceManagerState.Ready) {
            successListener?.onSuccess(deviceManager.devices.map { NorsaTraDevice(it) })
            return
        }

        // Otherwise success is deferred until the state becomes Ready, and a failed
        // initialization goes to the error listener. Other states are ignored.
        deviceManager.addListener(object: DeviceManagerListener() {
            override fun deviceManagerInitFailure(error: AylaError?, failureState: AylaDeviceManager.DeviceManagerState?) {
                // Detaching before reporting keeps this listener from firing again on later
                // events.
                deviceManager.removeListener(this)
                errorListener?.onError(error ?: Exception("Cannot get device manager"))
            }

            override fun deviceManagerStateChanged(oldState: AylaDeviceManager.DeviceManagerState?,
                                                   newState: AylaDeviceManager.DeviceManagerState?) {
                if (newState == AylaDeviceManager.DeviceManagerState.Ready) {
                    successListener?.onSuccess(deviceManager.devices.map { NorsaTraDevice(it) })
                    deviceManager.removeListener(this)
                }
            }
        })
    }

    fun deleteDevice(device: NorsaTraDevice,
                     successListener: SuccessListener<Void>?,
                     errorListener: ErrorListener?) {

        device.aylaDevice.run {
            // Both requests are sent without waiting on each other, and the factory reset's
            // success and error are both discarded.
            factoryReset(Response.Listener<AylaAPIRequest.EmptyResponse> {

            }, AylaErrorListener {

            })

            unregister(Response.Listener<AylaAPIRequest.EmptyResponse> {
                // Called with no argument, so the Void listener receives the default null.
                successListener?.onSuccess()
            }, AylaErrorListener {
                errorListener?.onError(it)
            })
        }
    }
}
