package tw.rendalia.norsatra

import com.android.volley.Response
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults
import com.crashlytics.android.Crashlytics

internal class ScanForHomeAccessPointsResultListener<T>(private val scanListener: ScanForHomeAccessPointsListener) : Response.Listener<T> {
    override fun onResponse(response: T) {
        Crashlytics.log("scanForHomeAccessPoints success")
        // Reports success with no error. response must be AylaWifiScanResults and scanListener.callback
        // must be set.
        scanListener.callback!!.invoke(response as AylaWifiScanResults?, null)
    }
}
