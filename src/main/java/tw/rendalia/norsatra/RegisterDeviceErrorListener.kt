/*
 * Failure half of the register pair: a null device with the AylaError, so callers test the error.
 */
package tw.rendalia.norsatra

import com.aylanetworks.aylasdk.AylaDevice
import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener

internal class RegisterDeviceErrorListener(private val callback: (AylaDevice?, AylaError?) -> Unit) : ErrorListener {
    override fun onErrorResponse(error: AylaError) {
        callback(null, error)
    }
}
