/*
 * Drives clock setup for a device in two steps, tracked per dsn in the shared flags map. setClock
 * clears the flag, writes the temperature format, records a start time and requests device info.
 * When that info arrives, a DatainfoUpdateTask thread is started. sendSetClock sets the flag,
 * reads the device time through TimezoneHelper and writes it as the clock property.
 */
package tw.rendalia.norsatra

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.norsatra.frontier.Constants
import com.norsatra.frontier.moudle.NorsaTraDevice
import java.util.Date

class SetClockHelper {
    companion object {

        val TAG: String = "SetClockHelper"

        var flags = HashMap<String, Boolean>()
        var startTime = HashMap<String, Date>()

        fun setClock(device: NorsaTraDevice, callback: ((Exception?) -> Void?)?) {
            Log.d(TAG, "setClock")

            val dsn = device.dsn
            // Resets the flag before any request, so isSendSetClock reports false while this round
            // is under way.
            clearSetClockFlag(dsn)

            val tempFormat = device.deviceDetail.getTempFormat()

            device.setProperty(Constants.DEVICE_PROPERTIES_KEY_SYS_TEMP_FORMAT, tempFormat, {

                startTime.put(dsn, Date())

                Log.d(TAG, "sendReqDeviceInfo Success, now: " + startTime)

                Crashlytics.log("sendReqDeviceInfo Success, now: " + startTime)

                device.fetchProperties(listOf(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO),
                        {
                            onDatainfoUpdate(device)
                        },
                        {
                            Crashlytics.log("set temp format error " + it + " no retry")
                        })

                // The callback fires as soon as the temperature format write succeeds, without
                // waiting for the device-info fetch or the later clock write.
                callback?.invoke(null)

            }, { e ->
                callback?.invoke(e)
            })
        }

        fun onDatainfoUpdate(device: NorsaTraDevice) {
            Log.d(TAG, "onDatainfoUpdate")

            Thread(DatainfoUpdateTask(device)).start()
        }

        fun sendSetClock(device:NorsaTraDevice) {
            Log.d(TAG, "sendSetClock")
            setSetClockFlag(device.dsn)

            TimezoneHelper.getTimezone(device, { timeZoneValue ->
                device.setProperty(Constants.DEVICE_PROPERTIES_KEY_SET_CLOCK, timeZoneValue, {
                    Log.d(TAG, "complete set clock")
                }, {
                    Crashlytics.log("set clock error " + it + " no retry")
                })
            }, { e ->
                Log.d(TAG, "get timezone failure")
                Crashlytics.log("get timezone failure")
            })
        }

        private fun clearSetClockFlag(dsn: String) {
            Log.d(TAG, "clearSetClockFlag for " + dsn)
            flags.put(dsn, false)
        }

        private fun setSetClockFlag(dsn:String) {
            Log.d(TAG, "setSetClockFlag for " + dsn)
            flags.put(dsn, true)
        }

        internal fun isSendSetClock(dsn: String): Boolean {
            // An unknown dsn defaults to true, so only a device that went through setClock without
            // a following sendSetClock reads false.
            return flags.getOrElse(dsn, {true})
        }
    }
}
