/*
 * Gson model of a geocoding response: GeoInfo results plus status.
 */
package com.norsatra.frontier.geofence

import com.google.gson.annotations.SerializedName

data class GeoQueryResultWrapper(
        @SerializedName("results")
        var results: List<GeoInfo>,
        @SerializedName("status")
        var status: String
)
