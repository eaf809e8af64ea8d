/*
 * Handles a datapoint reply by either passing its error on, or recording the reply time and then
 * reading the program back for the same day, device and type.
 */
package tw.rendalia.norsatra

import android.util.Log
import com.aylanetworks.aylasdk.AylaDatapoint
import com.norsatra.frontier.moudle.NorsaTraDevice

internal class ReqProgramWithGetProgramHandler(
    private val callback: (Exception?) -> Unit,
    private val day: Int,
    private val device: NorsaTraDevice,
    private val type: Int
) : (AylaDatapoint<Any>?, Exception?) -> Unit {
    override fun invoke(datapoint: AylaDatapoint<Any>?, e: Exception?) {
        if (e != null) {
            callback(e)
        } else {
            // A null datapoint or a missing creation time stores 0.
            ProgramHelper.lastRequestTime = datapoint?.createdAt?.time ?: 0L
            ProgramHelper.getProgram(day, device, type, 5) {
                Log.d("ProgramHelper", "reqProgramWithGetProgram: $it")
                callback(it)
            }
        }

    }
}
