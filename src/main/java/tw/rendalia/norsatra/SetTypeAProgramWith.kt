/*
 * Writes one program setting per listed day in order, reading each day back before the next; the
 * first failure goes to the optional callback, otherwise null does, at once for an empty list.
 */
package tw.rendalia.norsatra

import android.util.Log
import com.norsatra.frontier.moudle.DeviceDetail
import com.norsatra.frontier.moudle.NorsaTraDevice

internal suspend fun setTypeAProgramWith(
    days: List<Int>,
    programSetting: ProgramHelper.ProgramSetting,
    deviceDetail: DeviceDetail,
    device: NorsaTraDevice,
    callback: ProgramHelper.Callback?,
    type: Int
) {

    // write all days
    for (day in days) {
        programSetting.dayOfWeek = day
        // Non-legacy devices need a HeatCoolProgramSetting here; any other subclass throws a
        // ClassCastException.
        val value = if (deviceDetail.isLegacyProgramFormat) programSetting.toHexString() else (programSetting as ProgramHelper.HeatCoolProgramSetting).toHexString()

        // write program
        Log.d("ProgramHelper", "write value $programSetting")
        val writeError = ProgramHelper.writeProgramAsync(device, value).await()
        writeError?.let {
            callback?.invoke(it)
            // Returning here stops later days from being written.
            return
        }

        // read the program back
        val getError = ProgramHelper.getProgramAsync(day, device, type, 5).await()
        getError?.let {
            callback?.invoke(it)
            return
        }
    }
    callback?.invoke(null)
}
