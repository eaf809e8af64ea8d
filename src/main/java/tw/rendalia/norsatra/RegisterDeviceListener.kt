/*
 * Passes the registered device on with a null error; RegisterDeviceErrorListener sends the
 * opposite pair.
 */
package tw.rendalia.norsatra

import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaDevice
import com.aylanetworks.aylasdk.error.AylaError

internal class RegisterDeviceListener(private val callback: (AylaDevice?, AylaError?) -> Unit) :
    Response.Listener<AylaDevice> {
    override fun onResponse(response: AylaDevice?) {
        callback(response, null)
    }
}
