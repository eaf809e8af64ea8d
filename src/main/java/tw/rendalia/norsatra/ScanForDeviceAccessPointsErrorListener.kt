/*
 * Failure half of the access-point scan: a null list with the AylaError, so an empty list never
 * signals an error.
 */
package tw.rendalia.norsatra

import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener
import com.norsatra.frontier.activity.SearchActivity

internal class ScanForDeviceAccessPointsErrorListener(private val callback: (List<SearchActivity.HasDisplayName>?, AylaError?) -> Unit) :
    ErrorListener {
    override fun onErrorResponse(error: AylaError) {
        callback(null, error)
    }
}
