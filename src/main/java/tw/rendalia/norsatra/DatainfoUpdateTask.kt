/*
 * Logs the setClock start time kept for the device's dsn, then sends the clock unless
 * isSendSetClock says it was already sent. Check and send share one lock on SetClockHelper, so no
 * other run holding it can come between them.
 */
package tw.rendalia.norsatra

import android.util.Log
import com.norsatra.frontier.moudle.NorsaTraDevice

/**
 * Runs after the get_device_info fetch that follows setClock's sys_temp_format write, so the info
 * is fresh: sends the clock once per setClock.
 */
internal class DatainfoUpdateTask(private val device: NorsaTraDevice) : Runnable {
    override fun run() {
        Log.d(SetClockHelper.TAG, "device info updated after ${SetClockHelper.startTime[device.dsn]}")
        synchronized(SetClockHelper) {
            if (SetClockHelper.isSendSetClock(device.dsn)) {
                return
            }
            SetClockHelper.sendSetClock(device)
        }
    }
}
