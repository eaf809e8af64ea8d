/*
 * Failure half of the device-time pair: all four byte slots null and the AylaError as the
 * exception.
 */
package tw.rendalia.norsatra

import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener

internal class DeviceTimeErrorListener(private val completion: (Int?, Int?, Int?, Int?, Exception?) -> Unit) : ErrorListener {
    override fun onErrorResponse(error: AylaError) {
        completion(null, null, null, null, error)
    }
}
