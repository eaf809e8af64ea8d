/*
 * Turns a sign-in error into a getProgramSetting result: both flags false, both numbers 0.0, no
 * device, and the AylaError as the exception.
 */
package com.norsatra.frontier.geofence

import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener
import com.norsatra.frontier.moudle.NorsaTraDevice

/** Reports a failed sign-in through the getProgramSetting callback. */
class ProgramSettingErrorListener(
        private val callback: (Boolean, Boolean, Double, Double, NorsaTraDevice?, Exception?) -> Unit
) : ErrorListener {
    override fun onErrorResponse(error: AylaError?) {
        callback(false, false, 0.0, 0.0, null, error)
    }
}
