/*
 * Blocks until the reply, so it belongs off the main thread, and reports every outcome in the pair
 * instead of throwing. A URL under the maps base has that base swapped for the configured one;
 * other URLs pass unchanged.
 */
package com.norsatra.frontier.geofence

import okhttp3.OkHttpClient
import okhttp3.Request

enum class Method { GET }

private const val GOOGLE_MAPS_URL = "https://maps.googleapis.com"

/**
 * Blocking HTTP call over IPv4 (CustomDNS). Gives (body, null), or (null, error): a
 * ServerException for a non-2xx status. The system property "geocoding.url" replaces the
 * https://maps.googleapis.com base, e.g. with the local geocoding stand-in.
 */
fun request(method: Method, url: String): Pair<String?, Exception?> {
    // Trailing slashes are trimmed so a configured base ending in '/' doesn't double the slash
    // that begins the remaining path.
    val base = System.getProperty("geocoding.url", GOOGLE_MAPS_URL).trimEnd('/')
    val target = if (url.startsWith(GOOGLE_MAPS_URL)) base + url.substring(GOOGLE_MAPS_URL.length) else url
    return try {
        val client = OkHttpClient.Builder().dns(CustomDNS()).build()
        client.newCall(Request.Builder().url(target).method(method.name, null).build()).execute().use { response ->
            val body = response.body()?.string()
            if (response.isSuccessful) Pair(body, null)
            else Pair(null, ServerException(response.code(), body ?: response.message()))
        }
    } catch (e: Exception) {
        Pair(null, e)
    }
}
