/*
 * Handles a successful program write by recording the datapoint's creation time, or 0 if there is
 * none, and reporting a null error to the callback.
 */
package tw.rendalia.norsatra

import android.util.Log
import com.aylanetworks.aylasdk.AylaDatapoint

internal class WriteProgramDatapointHandler(private val callback: (Exception?) -> Unit) :
    ((AylaDatapoint<Any>?) -> Unit) {
    override fun invoke(datapoint: AylaDatapoint<Any>?) {
        ProgramHelper.lastRequestTime = datapoint?.createdAt?.time ?: 0L
        Log.d("ProgramHelper", "callback")
        callback(null)
    }
}
