/*
 * Supplies this app variant's connection settings. The app id, secret and service type come from
 * the EU string resources and are registered only under the Europe service location.
 */
package com.norsatra.flavor

import android.util.ArrayMap
import com.aylanetworks.aylasdk.AylaSystemSettings
import tw.rendalia.norsatra.FieldManager
import tw.rendalia.orbis.R

class MyApplication : com.norsatra.frontier.MyApplication() {

    override fun getConnectionUrlSettings(): ArrayMap<AylaSystemSettings.ServiceLocation, FieldManager.ConnectionUrlSetting> {
        val app_id = getString(R.string.app_id_eu)
        val app_secret = getString(R.string.app_secret_eu)
        val app_service_type = getString(R.string.app_service_type_eu)

        // valueOf throws if the service type string matches no ServiceType constant.
        val settings = FieldManager.ConnectionUrlSetting(app_id, app_secret, AylaSystemSettings.ServiceType.valueOf(app_service_type))

        return ArrayMap<AylaSystemSettings.ServiceLocation, FieldManager.ConnectionUrlSetting>().also {
            it.put(AylaSystemSettings.ServiceLocation.Europe, settings)
        }
    }
}
