/*
 * Wraps each scan result, in order, in a new SetupManager.Device; an empty scan gives an empty
 * list, not null, with a null error.
 */
package tw.rendalia.norsatra

import android.net.wifi.ScanResult
import com.android.volley.Response
import com.aylanetworks.aylasdk.error.AylaError
import com.norsatra.frontier.activity.SearchActivity

/**
 * Reports each device access point found as a SetupManager.Device.
 */
internal class ScanForDeviceAccessPointsListener(private val callback: (List<SearchActivity.HasDisplayName>?, AylaError?) -> Unit) :
    Response.Listener<Array<ScanResult>> {
    override fun onResponse(response: Array<ScanResult>) {
        callback(response.map { SetupManager.Device().apply { scanResult = it } }, null)
    }
}
