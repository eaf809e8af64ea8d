/*
 * Handles a device type datapoint reply by logging the device's dsn and type and reporting success
 * with a null error; the datapoint itself is not read.
 */
package tw.rendalia.norsatra

import android.util.Log
import com.aylanetworks.aylasdk.AylaDatapoint
import com.norsatra.frontier.moudle.NorsaTraDevice

internal class SetDeviceTypeDatapointHandler(
    private val device: NorsaTraDevice,
    private val type: Int,
    private val callback: (Exception?) -> Unit
) :
    ((AylaDatapoint<Any>?) -> Unit) {
    override fun invoke(datapoint: AylaDatapoint<Any>?) {
        Log.d("ProgramHelper", "set device type: ${device.dsn} $type error")
        callback(null)
    }
}
