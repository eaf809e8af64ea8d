/*
 * Passes the device's Wi-Fi status on with a null error; the error listener sends the opposite
 * pair.
 */
package tw.rendalia.norsatra

import com.android.volley.Response
import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.setup.AylaWifiStatus

internal class MakeDeviceConnectToHomeAccessPointsListener(private val callback: (AylaWifiStatus?, AylaError?) -> Unit) :
    Response.Listener<AylaWifiStatus> {
    override fun onResponse(response: AylaWifiStatus?) {
        callback(response, null)
    }
}
