/*
 * Handles the scan request's success, which carries no data, by fetching the access points the
 * device found; the result listener gets this object to reach callback.
 */
package tw.rendalia.norsatra

import android.content.Context
import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaAPIRequest
import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults

/**
 * Once the device has scanned, fetches the home networks it found.
 */
internal class ScanForHomeAccessPointsListener(
    private val setupManager: SetupManager,
    private val context: Context,
    val callback: ((AylaWifiScanResults?, AylaError?) -> Unit)?
) : Response.Listener<AylaAPIRequest.EmptyResponse> {
    override fun onResponse(response: AylaAPIRequest.EmptyResponse?) {
        // A fetch error reaches callback with null results; with no callback it is dropped.
        setupManager.getAylaSetup(context).fetchDeviceAccessPoints(null,
            ScanForHomeAccessPointsResultListener<AylaWifiScanResults>(this),
            ErrorListener { callback?.invoke(null, it) })
    }
}
