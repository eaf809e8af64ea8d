/*
 * Failure half of the home-network connect pair: a null Wi-Fi status with the AylaError, so the
 * error alone signals failure.
 */
package tw.rendalia.norsatra

import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener
import com.aylanetworks.aylasdk.setup.AylaWifiStatus

internal class MakeDeviceConnectToHomeAccessPointsErrorListener(private val callback: (AylaWifiStatus?, AylaError?) -> Unit) :
    ErrorListener {
    override fun onErrorResponse(error: AylaError) {
        callback(null, error)
    }
}
