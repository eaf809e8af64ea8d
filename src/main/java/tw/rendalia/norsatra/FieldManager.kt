/*
 * Keeps the selected Ayla service location and saves it in private shared preferences. init must
 * run before anything else: it stores the application and the per-location settings, chooses the
 * saved location (defaulting to Europe) or the map's single key, and then calls resetLocation.
 * resetLocation saves the location, copies that location's app ID, secret and service type into
 * the application's system settings, and initializes AylaNetworks with them. The getters read the
 * map entry for the current location and throw if it is missing.
 */
package tw.rendalia.norsatra

import android.app.Application
import android.content.Context
import android.util.Log
import com.aylanetworks.aylasdk.AylaNetworks
import com.aylanetworks.aylasdk.AylaSystemSettings
import com.norsatra.frontier.MyApplication

class FieldManager {

    class ConnectionUrlSetting(val appId: String, val secret: String, val serviceType: AylaSystemSettings.ServiceType)

    companion object {

        private val TAG = "FieldManager"

        private val SHARED_PREFERENCE_KEY = "default_tih"
        private val SERVICE_LOCATION_KEY = "SERVICE_LOCATION"

        private lateinit var context: Application
        private lateinit var currentLocation: AylaSystemSettings.ServiceLocation
        private lateinit var connectionUrlSettings: Map<AylaSystemSettings.ServiceLocation, ConnectionUrlSetting>

        @JvmStatic
        fun getCurrentAppID(): String {
            return connectionUrlSettings[currentLocation]!!.appId
        }

        @JvmStatic
        fun getCurrentAppSecret(): String {
            return connectionUrlSettings[currentLocation]!!.secret
        }

        @JvmStatic
        fun getCurrentServiceType(): AylaSystemSettings.ServiceType {
            return connectionUrlSettings[currentLocation]!!.serviceType
        }

        @JvmStatic
        fun getCurrentLocation(): AylaSystemSettings.ServiceLocation {
            return currentLocation
        }

        @JvmStatic
        fun init(context: Application, connectionUrlSettings: Map<AylaSystemSettings.ServiceLocation, ConnectionUrlSetting>) {
            this.context = context
            this.connectionUrlSettings = connectionUrlSettings
            // The saved location is only used when more than one location is configured.
            if (connectionUrlSettings.size > 1) {
                // valueOf throws IllegalArgumentException if the saved name is not a
                // ServiceLocation constant. The chosen location need not be a key of the map, and
                // then the getters called by resetLocation throw.
                currentLocation = AylaSystemSettings.ServiceLocation.valueOf(
                    context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE)
                        .getString(SERVICE_LOCATION_KEY, AylaSystemSettings.ServiceLocation.Europe.name)
                )
            } else {
                // first() throws NoSuchElementException on an empty map.
                currentLocation = connectionUrlSettings.keys.first()
            }
            resetLocation(currentLocation)
        }

        @JvmStatic
        fun resetLocation(location: AylaSystemSettings.ServiceLocation) {
            Log.d(TAG, "resetLocation: ${location.name}")
            context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putString(SERVICE_LOCATION_KEY, location.name)
                .apply()
            // This must be set before the getters below run, because they look up currentLocation.
            currentLocation = location
            (context as MyApplication).systemSettings.apply {
                appId = getCurrentAppID()
                appSecret = getCurrentAppSecret()
                serviceLocation = location
                serviceType = getCurrentServiceType()
                // Runs after all four settings are assigned, on every location change.
                AylaNetworks.initialize(this)
            }
        }
    }
}
