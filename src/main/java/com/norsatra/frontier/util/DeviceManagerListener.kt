package com.norsatra.frontier.util

import com.aylanetworks.aylasdk.AylaDeviceManager
import com.aylanetworks.aylasdk.change.ListChange
import com.aylanetworks.aylasdk.error.AylaError

/**
 * Empty implementations of every callback, so a subclass overrides only what it needs, as
 * getDeviceList does with the state change and the init failure.
 */
open class DeviceManagerListener: AylaDeviceManager.DeviceManagerListener {
    override fun deviceManagerStateChanged(oldState: AylaDeviceManager.DeviceManagerState?, newState: AylaDeviceManager.DeviceManagerState?) {
    }

    override fun deviceListChanged(change: ListChange?) {
    }

    override fun deviceManagerInitComplete(deviceFailures: MutableMap<String, AylaError>?) {
    }

    override fun deviceManagerInitFailure(error: AylaError?, failureState: AylaDeviceManager.DeviceManagerState?) {
    }

    override fun deviceManagerError(error: AylaError?) {
    }
}
