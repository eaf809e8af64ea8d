/*
 * Records the success time and its distance from startTimeMillis as Crashlytics keys and a log
 * line, then calls back with null for success.
 */
package tw.rendalia.norsatra

import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaAPIRequest
import com.aylanetworks.aylasdk.error.AylaError
import com.crashlytics.android.Crashlytics

/**
 * Logs how long the phone took to rejoin its original network, then reports success.
 */
internal class ReconnectToOriginalNetworkListener(private val startTimeMillis: Long, private val callback: (AylaError?) -> Unit) :
    Response.Listener<AylaAPIRequest.EmptyResponse> {
    override fun onResponse(response: AylaAPIRequest.EmptyResponse?) {
        val successTimeMillis = System.currentTimeMillis()
        Crashlytics.setLong("reconnect_origin_network_success_time_millis", successTimeMillis)
        // Started at 10000 ms and succeeding at 13500 ms, this records 3500.
        Crashlytics.setLong("reconnect_origin_network_time_millis", successTimeMillis - startTimeMillis)
        Crashlytics.log("reconnectToOriginalNetwork success during: ${successTimeMillis - startTimeMillis}")
        callback(null)
    }
}
