/*
 * Success half of the pair: the set-up device arrives with a null error, the reverse of
 * ConfirmDeviceConnectedErrorListener.
 */
package tw.rendalia.norsatra

import com.android.volley.Response
import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.setup.AylaSetupDevice

internal class ConfirmDeviceConnectedListener(private val callback: (AylaSetupDevice?, AylaError?) -> Unit) :
    Response.Listener<AylaSetupDevice> {
    override fun onResponse(response: AylaSetupDevice?) {
        callback(response, null)
    }
}
