/*
 * Failure half of the home-network scan: null results with the AylaError, the pair callers read as
 * a failed scan.
 */
package tw.rendalia.norsatra

import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults

internal class ScanForHomeAccessPointsErrorListener(private val callback: (AylaWifiScanResults?, AylaError?) -> Unit) :
    ErrorListener {
    override fun onErrorResponse(error: AylaError) {
        callback(null, error)
    }
}
