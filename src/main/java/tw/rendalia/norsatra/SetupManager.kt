/*
 * Drives phone-assisted Wi-Fi onboarding of a device through the AylaSetup SDK, with each step
 * logged to Log and Crashlytics. The steps are: scan for device access points whose SSID matches
 * DEVICE_SSID_REGEX, join one, have the device scan for home networks, send it the home
 * credentials with a new setup token and location, rejoin the phone's original network, confirm
 * the device reached the service, register it, and exit. Every step returns its result or
 * AylaError through a callback, except that failing guards in scanForDeviceAccessPoints return
 * early. State is shared across the steps: connectToNewDevice sets setupDevice,
 * makeDeviceConnectToHomeAccessPoints sets setupToken, and confirmDeviceConnected and
 * registerDevice read both, so those steps must run in that order. complete clears this state and
 * the cached AylaSetup.
 */
package tw.rendalia.norsatra

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.support.v4.content.ContextCompat
import android.util.Log

import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaAPIRequest
import com.aylanetworks.aylasdk.AylaDevice
import com.aylanetworks.aylasdk.AylaNetworks
import com.aylanetworks.aylasdk.error.AppPermissionError
import com.aylanetworks.aylasdk.error.AylaError
import com.aylanetworks.aylasdk.error.ErrorListener
import com.aylanetworks.aylasdk.error.InternalError
import com.aylanetworks.aylasdk.setup.AylaRegistrationCandidate
import com.aylanetworks.aylasdk.setup.AylaSetup
import com.aylanetworks.aylasdk.setup.AylaSetupDevice
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults
import com.aylanetworks.aylasdk.setup.AylaWifiStatus
import com.aylanetworks.aylasdk.util.ObjectUtils
import com.crashlytics.android.Crashlytics
import com.norsatra.frontier.activity.SearchActivity
import com.norsatra.frontier.util.AccountManager

import kotlin.jvm.JvmStatic

/**
 * Callers reach one shared object through instance; setupDevice, setupToken and the cached
 * AylaSetup live on that object, so every step must use the same one to see what earlier steps
 * stored.
 */
class SetupManager {
    /**
     * Wraps a ScanResult so it can be listed through HasDisplayName; the shown name is the SSID,
     * or an empty string while scanResult is unset.
     */
    class Device: SearchActivity.HasDisplayName {
        var scanResult: ScanResult? = null
        override fun displayName(): String {
            return scanResult?.SSID ?: ""
        }
    }

    companion object {
        @JvmStatic
        val instance: SetupManager by lazy { SetupManager() }
        var TAG : String = "SetupManager"
        /**
         * matches() needs the whole SSID to fit: "NorsaTra-" then exactly 12 hex digits, for example
         * NorsaTra-0123456789AB.
         */
        var DEVICE_SSID_REGEX = "^KingI-[0-9A-Fa-f]{12}"
    }

    /**
     * Timeouts in seconds, passed to the matching AylaSetup calls below.
     */
    private val scanDeviceAPTimeoutSecond: Int = 15
    private val connectToNewDeviceAPTimeoutSecond: Int = 10
    private val connectToServiceTimeoutSecond: Int = 60
    private val reconnectToOriginalNetworkTimeoutSecond: Int = 30
    private val confirmDeviceConnectedTimeoutSecond: Int = 10
    /**
     * Written only by isDeviceWiFi, with the quotes removed from the SSID, whenever the SSID
     * checked does not match the device pattern.
     */
    var lastHomeWifi: String = ""
    /**
     * Cached setup object, set to null by both outcomes of complete so that the next getAylaSetup
     * builds a new one.
     */
    var _aylaSetup: AylaSetup? = null
    /**
     * Builds the AylaSetup on first use from the session manager named AccountManager.sessionName
     * and returns the cached one after that, so the context of the first call is the one kept
     * until complete clears the cache.
     */
    fun getAylaSetup(context: Context): AylaSetup {
        Crashlytics.log("getAylaSetup")
        if (_aylaSetup == null) {
            Crashlytics.log("getAylaSetup create new")
            val sessionManager = AylaNetworks.sharedInstance().getSessionManager(AccountManager.sessionName)
            _aylaSetup = AylaSetup(context, sessionManager)
        }
        Crashlytics.log("getAylaSetup return")
        return _aylaSetup!!
    }

    /**
     * Guards run in this order: coarse location, fine location, then an active Wi-Fi network. The
     * first guard that fails calls callback once with null and an error, and no scan starts.
     */
    fun scanForDeviceAccessPoints(context: Context, callback: (devices: List<SearchActivity.HasDisplayName>?, error: AylaError?) -> Unit) {
        Crashlytics.log("scanForDeviceAccessPoints")

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Crashlytics.log("no ACCESS_COARSE_LOCATION permission")
            callback(null, AppPermissionError(Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Crashlytics.log("no ACCESS_FINE_LOCATION permission")
            callback(null, AppPermissionError(Manifest.permission.ACCESS_FINE_LOCATION))
            return
        }

        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connManager.activeNetworkInfo
        Log.d(TAG, "networkInfo: $networkInfo")
        logCurrentSSID(context)
        // activeNetworkInfo is null when nothing is connected; a phone on mobile data alone has a
        // non-Wi-Fi type and is rejected here as well.
        if (networkInfo == null || networkInfo.type != ConnectivityManager.TYPE_WIFI) {
            Crashlytics.log("not connect on Wi-Fi")
            callback(null, AppPermissionError("Please connect on home Wi-Fi."))
            return
        }

        // An InternalError thrown synchronously when the scan starts goes to the same callback, so
        // the caller handles every failure in one place.
        try {
            getAylaSetup(context).scanAPsWithRegex(scanDeviceAPTimeoutSecond, DEVICE_SSID_REGEX, ScanForDeviceAccessPointsListener(callback), ScanForDeviceAccessPointsErrorListener(callback))
        } catch (e: InternalError) {
            callback(null, e)
        }
    }

    /**
     * Asks the device, whose access point the phone is expected to be joined to by now, to scan
     * for networks. The success listener also gets this manager and the context. No permission or
     * network checks run here.
     */
    fun scanForHomeAccessPoints(context: Context, callback: (result: AylaWifiScanResults?, error: AylaError?) -> Unit) {
        Crashlytics.log("scanForHomeAccessPoints")
        getAylaSetup(context).startDeviceScanForAccessPoints(ScanForHomeAccessPointsListener(this, context, callback), ScanForHomeAccessPointsErrorListener(callback))
    }

    /**
     * Requires setupDevice from a successful connectToNewDevice; without it, the callback gets an
     * InvalidArgument error and nothing is sent.
     */
    fun makeDeviceConnectToHomeAccessPoints(context: Context, ssid: String, password: String, callback: (result: AylaWifiStatus?, error: AylaError?) -> Unit) {
        Crashlytics.log("makeDeviceConnectToHomeAccessPoints")
        Log.d(TAG, "makeDeviceConnectToHomeAccessPoints")
        logCurrentSSID(context)
        if (setupDevice == null) {
            Crashlytics.log("setup device is null when setup")
            Crashlytics.logException(Exception("setup device is null when setup"))
            callback(null, AylaError(AylaError.ErrorType.InvalidArgument, "setup device is null when setup"))
            return
        }
        // Location may be null, and then null latitude and longitude are passed on to
        // connectDeviceToService.
        val location = getLocation(context)
        // A new token is made on every call and replaces the old one, so confirmDeviceConnected
        // and registerDevice always use the token from the last call.
        setupToken = ObjectUtils.generateRandomToken(8)
        Crashlytics.setString("setupToken", setupToken)
        Crashlytics.log("setup token: $setupToken")
        Log.d(TAG, "setup token:$setupToken")
        getAylaSetup(context).connectDeviceToService(ssid, password, setupToken, location?.latitude, location?.longitude, connectToServiceTimeoutSecond, MakeDeviceConnectToHomeAccessPointsListener(callback), MakeDeviceConnectToHomeAccessPointsErrorListener(callback))
    }

    var isBLE = false
    /**
     * setupToken and setupDevice carry state from one step to the next and are reset by complete.
     */
    var setupToken: String? = null
    var setupDevice: AylaSetupDevice? = null
    /**
     * Starts with a retry count of 5, so up to six attempts in all: counts 5, 4, 3, 2, 1 and 0,
     * with the error reported only when the attempt at 0 fails.
     */
    fun connectToNewDevice(context: Context, ssid: String, callback: (device: AylaSetupDevice?, error: AylaError?) -> Unit) {
        connectToNewDeviceInner(context, ssid, 5, callback)
    }

    private fun connectToNewDeviceInner(context: Context, ssid: String, retryCount: Int, callback: (device: AylaSetupDevice?, error: AylaError?) -> Unit) {
        Crashlytics.log("connectToNewDevice $ssid")
        Log.d(TAG, "connectToNewDevice $ssid")
        logCurrentSSID(context)
        // Taken on each attempt, so the durations recorded below cover only the current attempt,
        // not the whole retry chain.
        val startTimeMillis = System.currentTimeMillis()
        Crashlytics.setLong("connect_new_device_network_start_time_millis", startTimeMillis)
        getAylaSetup(context).connectToNewDevice(ssid, connectToNewDeviceAPTimeoutSecond,
                Response.Listener<AylaSetupDevice> {
                    Log.d(TAG, "connect device success")
                    logCurrentSSID(context)
                    val successTimeMillis = System.currentTimeMillis()
                    Crashlytics.setLong("connect_new_device_network_success_time_millis", successTimeMillis)
                    Crashlytics.setLong("connect_new_device_network_time_millis", successTimeMillis - startTimeMillis)
                    Crashlytics.log("connectToNewDevice success during: ${successTimeMillis - startTimeMillis}")
                    Crashlytics.log("connectToNewDevice success")
                    Log.d(TAG, "connectToNewDevice success")
                    // Stored for the later steps that need the device's dsn and registration data.
                    this.setupDevice = it
                    callback(it, null)
                },
                ErrorListener {
                    Log.d(TAG, "connect device failure")
                    logCurrentSSID(context)
                    val failureTimeMillis = System.currentTimeMillis()
                    Crashlytics.setLong("connect_new_device_network_failure_time_millis", failureTimeMillis)
                    Crashlytics.setLong("connect_new_device_network_time_millis", failureTimeMillis - startTimeMillis)
                    Crashlytics.log("connectToNewDevice failure during: ${failureTimeMillis - startTimeMillis}")
                    Crashlytics.log("connectToNewDevice failure: $it")
                    Log.d(TAG, "connectToNewDevice failure: $it")
                    // Retries run at once with no delay. After the last failure setupDevice is
                    // cleared, so the later steps fail their null checks rather than use a device
                    // from an earlier run.
                    if (retryCount == 0) {
                        setupDevice = null
                        callback(null, it)
                        return@ErrorListener
                    }
                    Log.d(TAG, "retry count: $retryCount")
                    connectToNewDeviceInner(context, ssid, retryCount-1, callback)
                })
    }

    /**
     * Puts the phone back on the network it used before setup. The start time is handed to the
     * success listener, and the wait is capped at 30 seconds.
     */
    fun reconnectToOriginalNetwork(context: Context, callback: (error: AylaError?) -> Unit) {
        Crashlytics.log("reconnectToOriginAP")
        Log.d(TAG, "reconnectToOriginAP")
        logCurrentSSID(context)
        val startTimeMillis = System.currentTimeMillis()
        Crashlytics.setLong("reconnect_origin_network_start_time_millis", startTimeMillis)
        getAylaSetup(context).reconnectToOriginalNetwork(reconnectToOriginalNetworkTimeoutSecond, ReconnectToOriginalNetworkListener(startTimeMillis, callback), ReconnectToOriginalNetworkErrorListener(callback))
    }

    fun confirmDeviceConnected(context: Context, callback: (result: AylaSetupDevice?, error: AylaError?) -> Unit) {
        Crashlytics.log("confirmDeviceConnected")
        Log.d(TAG, "confirmDeviceConnected")
        val aylaSetup = getAylaSetup(context)
        // Copying the field into a local lets the null check smart-cast it and keeps the value
        // fixed between the check and its use.
        val setupDevice = this.setupDevice
        if (setupDevice == null) {
            Log.w(TAG, "setupDevice is null")
            Crashlytics.logException(Exception("setupDevice is null"))
            callback(null, AylaError(AylaError.ErrorType.InvalidArgument, "setupDevice is null"))
            return
        }
        // setupToken is null here if makeDeviceConnectToHomeAccessPoints never ran in this setup
        // session.
        aylaSetup.confirmDeviceConnected(confirmDeviceConnectedTimeoutSecond, setupDevice.dsn, setupToken, ConfirmDeviceConnectedListener(callback), ConfirmDeviceConnectedErrorListener(callback))
    }

    /**
     * Registers in AP mode using the stored setupDevice and setupToken. If no device is stored,
     * the callback gets an error and the elvis branch returns its Unit result.
     */
    fun registerDevice(context: Context, callback: (result: AylaDevice?, error: AylaError?) -> Unit) {
        Crashlytics.log("registerDevice")
        Log.d(TAG, "registerDevice")
        val sessionManager = AylaNetworks.sharedInstance().getSessionManager(AccountManager.sessionName)
        val deviceManager = sessionManager.deviceManager
        val deviceRegistration = deviceManager.aylaRegistration
        val setupDevice = this.setupDevice ?: return callback(null, AylaError(AylaError.ErrorType.AylaError, "setup device is null"))
        val registrationCandidate = AylaRegistrationCandidate(setupDevice)
        registrationCandidate.setupToken = setupToken
        registrationCandidate.registrationType = AylaDevice.RegistrationType.APMode
        val location = getLocation(context)
        // A string template turns a null value into the text null, so with no location both fields
        // hold that word.
        registrationCandidate.latitude = "${location?.latitude}"
        registrationCandidate.longitude = "${location?.longitude}"
        deviceRegistration.registerCandidate(registrationCandidate, RegisterDeviceListener(callback), RegisterDeviceErrorListener(callback))
    }

    /**
     * Clears the token and device first, removes saved device networks, then asks the SDK to exit
     * setup. Both outcomes drop the cached AylaSetup before the callback, which gets null on
     * success or the error.
     */
    fun complete(context: Context, callback: (error: AylaError?) -> Unit) {
        Crashlytics.log("exit setup")
        setupToken = null
        setupDevice = null
        clearDeviceWiFiProfile(context)
        getAylaSetup(context).exitSetup(Response.Listener<AylaAPIRequest.EmptyResponse> {
            Crashlytics.log("exit setup success")
            Log.d(TAG, "exit setup success")
            _aylaSetup = null
            callback(null)
        }, ErrorListener {
            Crashlytics.log("exit setup failure: $it")
            Log.d(TAG, "exit setup failure")
            _aylaSetup = null
            callback(it)
        })
    }

    /**
     * Picks the best enabled provider under empty Criteria and returns its last known fix, which
     * may be null. A SecurityException, thrown when location permission is missing, also yields
     * null.
     */
    private fun getLocation(context: Context): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // No enabled provider means no location is available
            val provider = lm.getBestProvider(Criteria(), true) ?: return null
            @SuppressLint("MissingPermission")
            val location = lm.getLastKnownLocation(provider)
            Log.d(TAG, "got location")
            return location
        } catch (e: SecurityException) {
            Log.d(TAG, "user no permit location permission.")
            Crashlytics.log("user no permit location permission.")
            return null
        }
    }

    /**
     * Same as complete.
     */
    fun exitSetup(context: Context, callback: (error: AylaError?) -> Unit) {
        complete(context, callback)
    }

    /**
     * Records the current SSID for diagnostics; WifiInfo usually returns it wrapped in double
     * quotes.
     */
    fun logCurrentSSID(context: Context) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        Log.d(TAG, "now ssid: ${wifiInfo.ssid}")
        Crashlytics.setString("now_ssid", wifiInfo.ssid)
        Crashlytics.log("now ssid: ${wifiInfo.ssid}")
    }

    /**
     * Returns false when WifiInfo reports no SSID. Otherwise the check also updates lastHomeWifi
     * as a side effect.
     */
    fun isUnderDeviceWiFi(context: Context): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        logCurrentSSID(context)
        if (wifiInfo.ssid == null) {
            Crashlytics.log("wifiInfo.ssid is null")
            return false
        }
        return isDeviceWiFi(context, wifiInfo.ssid)
    }

    // Any SSID that is not a device AP is remembered as the last home Wi-Fi
    private fun isDeviceWiFi(context: Context, input: String): Boolean {
        // Quotes are stripped because matches needs the whole string to fit. For example
        // "KingI-0123456789AB" becomes KingI-0123456789AB and matches, while KingI-0123456789ABC
        // has 13 hex digits and does not.
        val ssid = input.replace("\"", "")
        val result = DEVICE_SSID_REGEX.toRegex().matches(ssid)
        Log.d(TAG, "isUnderDeviceWiFi: now ssid: $ssid,  result: $result")
        if (result) {
            Crashlytics.setString("last_device_wifi", ssid)
        } else {
            lastHomeWifi = ssid
            Crashlytics.setString("last_home_wifi", ssid)
        }
        return result
    }

    /**
     * configuredNetworks can be null, and then nothing is changed. Each saved network whose
     * unquoted SSID fits the device pattern is disabled and then removed, so the phone does not
     * rejoin a device access point later.
     */
    fun clearDeviceWiFiProfile(context: Context) {
        Log.d(TAG, "clearNorsaTraWifiProfile")
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiConfigList = wifiManager.configuredNetworks
        if (wifiConfigList != null) {
            for (config in wifiConfigList) {
                Log.d(TAG, "config: $config")
                // Matched here without isDeviceWiFi, which would take each saved network for the
                // home network.
                val isDevice = DEVICE_SSID_REGEX.toRegex().matches(config.SSID.replace("\"", ""))
                Log.d(TAG, "testing ${config.SSID} result: $isDevice")
                if (isDevice) {
                    Log.d(TAG, "remove: ${config.SSID}")
                    wifiManager.disableNetwork(config.networkId)
                    wifiManager.removeNetwork(config.networkId)
                }
                wifiManager.updateNetwork(config)
            }
        }
    }

}
