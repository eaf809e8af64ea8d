/*
 * Turns the time-zone reply into local seconds for the completion.
 */
package tw.rendalia.norsatra

import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaTimeZone

/**
 * The device's local time (seconds since 1970 plus its time zone's UTC offset "+HH:MM") as four
 * bytes, passed as (highest, lowest, second lowest, second highest): getTimezone joins them as
 * first, fourth, third, second, highest first.
 */
internal class DeviceTimeListener(private val completion: (Int?, Int?, Int?, Int?, Exception?) -> Unit) :
    Response.Listener<AylaTimeZone> {
    override fun onResponse(response: AylaTimeZone) {
        // Reads sign, hours and minutes from the offset: "+08:00" gives 28800 s, "-05:30" gives
        // -19800 s; a null or unmatched offset counts as 0.
        val offset = Regex("([+-])(\\d{1,2}):?(\\d{2})").find(response.utcOffset ?: "")?.destructured
            ?.let { (sign, h, m) -> (if (sign == "-") -1 else 1) * (h.toInt() * 3600 + m.toInt() * 60) } ?: 0
        val local = (System.currentTimeMillis() / 1000 + offset).toInt()
        // With local = 0x12345678 the completion gets 0x12, 0x78, 0x56, 0x34.
        completion(local ushr 24 and 0xff, local and 0xff, local ushr 8 and 0xff, local ushr 16 and 0xff, null)
    }
}
