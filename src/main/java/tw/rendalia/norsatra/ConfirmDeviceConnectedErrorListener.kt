/*
 * Adapts the confirm-connected callback to an ErrorListener: an error arrives with a null device,
 * so callers tell failure by the non-null error.
 */
package tw.rendalia.norsatra

import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener
import com.aylanetworks.aylasdk.setup.AylaSetupDevice

internal class ConfirmDeviceConnectedErrorListener(private val callback: (AylaSetupDevice?, AylaError?) -> Unit) :
    ErrorListener {
    override fun onErrorResponse(error: AylaError) {
        callback(null, error)
    }
}
