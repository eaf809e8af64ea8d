/*
 * Passes the reconnect error on; a null argument, sent by the success listener, means the phone
 * rejoined.
 */
package tw.rendalia.norsatra

import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener

internal class ReconnectToOriginalNetworkErrorListener(private val callback: (AylaError?) -> Unit) : ErrorListener {
    override fun onErrorResponse(error: AylaError) {
        callback(error)
    }
}
