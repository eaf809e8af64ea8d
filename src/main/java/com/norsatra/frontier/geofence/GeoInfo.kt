/*
 * Gson model of one geocoding result: its address parts, the formatted address and the
 * coordinates.
 */
package com.norsatra.frontier.geofence

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName ties a Kotlin property to a snake_case JSON key. Gson fills fields by
 * reflection, so a key missing from the JSON can leave a non-null property holding null.
 */
data class GeoInfo(
        @SerializedName("address_components")
        var addressComponents: List<AddressComponents>,
        @SerializedName("formatted_address")
        var formattedAddress: String,
        @SerializedName("geometry")
        var geometry: Geometry
) {
    data class AddressComponents(
            @SerializedName("long_name")
            var longName: String,
            @SerializedName("short_name")
            var shortName: String
    )

    data class Geometry(
            @SerializedName("location")
            var location: Location,
            @SerializedName("location_type")
            var locationType: String
    ) {
        data class Location(
                @SerializedName("lat")
                var lat: Double,
                @SerializedName("lng")
                var lng: Double
        )
    }
}
