/*
 * Provisions a Bluetooth LE device onto Wi-Fi through the Ayla SDK and then registers it to the
 * signed-in account. scanDevices creates the shared `setup` object that every later step uses, so
 * it must run first; until then the `setup?.` calls do nothing and their callbacks never fire. The
 * expected order is scanDevices, setDevice, scanForAccessPoints, then
 * makeDeviceConnectToHomeAccessPoints, which chains sending a token, sending credentials,
 * confirming the connection and registering. A random setup token kept on SetupManager.instance
 * ties the token, confirmation and registration steps together, and the chosen device in
 * _currentDevice is reused for registration.
 */
package tw.rendalia.norsatra

import android.content.Context
import android.util.Log
import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaDevice
import com.aylanetworks.aylasdk.AylaNetworks
import com.aylanetworks.aylasdk.error.ErrorListener
import com.aylanetworks.aylasdk.error.TimeoutError
import com.aylanetworks.aylasdk.localdevice.ble.AylaBLEDeviceManager
import com.aylanetworks.aylasdk.setup.AylaBLEWiFiSetup
import com.aylanetworks.aylasdk.setup.AylaBLEWiFiSetupDevice
import com.aylanetworks.aylasdk.setup.AylaRegistrationCandidate
import com.aylanetworks.aylasdk.setup.AylaSetup
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults
import com.aylanetworks.aylasdk.setup.ble.AylaGenericGattService
import com.aylanetworks.aylasdk.util.ObjectUtils
import com.crashlytics.android.Crashlytics
import com.norsatra.frontier.activity.SearchActivity
import com.norsatra.frontier.util.AccountManager
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class AylaBLEWifiSetupManager {

    /**
     * Wraps an SDK setup device so it can appear in the search list; displayName falls back to
     * "BLE Device" when there is no wrapped device or it has no name.
     */
    class Device() : SearchActivity.HasDisplayName {
        var aylaBLEWiFiSetupDevice: AylaBLEWiFiSetupDevice? = null

        @Suppress("USELESS_ELVIS")
        override fun displayName(): String {
            return aylaBLEWiFiSetupDevice?.deviceName ?: "BLE Device"
        }
    }

    /**
     * Null until scanDevices runs, and replaced with a new instance on every scan.
     */
    var setup: AylaBLEWiFiSetup? = null
    var _currentDevice: Device? = null

    // region AylaBLEDevice

    fun setDevice(device: Any, completion: (Exception?) -> Unit) {
        // The cast is nullable, so a null argument passes through it and reaches the error
        // completion below.
        _currentDevice = device as Device?
        if (_currentDevice == null) {
            completion(Exception("device is not Setup Device (pls screenshot to engineers)"))
            return
        }
        // If no scan has run, `setup` is null, nothing is called and completion never fires.
        setup?.connectToBLEDevice(_currentDevice!!.aylaBLEWiFiSetupDevice, Response.Listener {
            completion(null)
        }, ErrorListener {
            completion(it)
        })
    }

    // endregion

    @Suppress("UNCHECKED_CAST")
    fun scanDevices(context: Context, timeoutSecond: Int, completion: (List<SearchActivity.HasDisplayName>?, Exception?) -> Unit) {
        Log.d(TAG, "scanDevice start scan")
        val sessionManager = AylaNetworks.sharedInstance().getSessionManager(AccountManager.sessionName)
        setup = AylaBLEWiFiSetup(context, sessionManager)
        // The timeout is converted to milliseconds, e.g. 10 seconds becomes 10000, and results are
        // limited to devices advertising AylaGenericGattService.SERVICE_UUID.
        setup!!.scanDevices(timeoutSecond * 1000, AylaBLEDeviceManager.ServiceScanFilter(arrayOf<UUID>(AylaGenericGattService.SERVICE_UUID)), Response.Listener {
            Log.d(TAG, "scanDevice success: $it ${it.size}")
            // Each scanned SDK device is wrapped in a new Device so the caller only sees
            // HasDisplayName items.
            completion(it.map { bleDevice ->
                Device().also { device ->
                    device.aylaBLEWiFiSetupDevice = bleDevice
                }
            }, null)
        }, ErrorListener {
            Log.d(TAG, "scanDevice failure: $it")
            completion(null, it)
        })
    }

    fun scanForAccessPoints(timeoutSecond: Int, completion: (AylaWifiScanResults?, Exception?) -> Unit) {
        setup?.scanForAccessPoints(timeoutSecond, Response.Listener {
            completion(it, null)
        }, ErrorListener {
            // A timeout, recognised either by type or by a message containing "timed out", falls
            // back to fetching results the device has already gathered; any other error goes
            // straight to completion.
            if (it is TimeoutError || it.localizedMessage.contains("timed out")) {
                Log.d(TAG, "fetchScanResults start")
                setup?.fetchScanResults(10, 100, Response.Listener {
                    Log.d(TAG, "fetchScanResults response: $it")
                    completion(it, null)
                }, ErrorListener{
                    Log.d(TAG, "fetchScanResults error: $it")
                    completion(null, it)
                })
                // Returning here keeps completion from also being called with the original timeout
                // error.
                return@ErrorListener
            }
            completion(null, it)
        })
    }

    fun makeDeviceConnectToHomeAccessPoints(context: Context, ssid: String, password: String, completion: (Exception?) -> Unit) {
        Crashlytics.log("makeDeviceConnectToHomeAccessPoints")
        Log.d(TAG, "makeDeviceConnectToHomeAccessPoints")
        SetupManager.instance.logCurrentSSID(context)
        // A fresh token is made on every attempt and stored globally, because confirmation and
        // registration read it back from SetupManager.instance.
        SetupManager.instance.setupToken = ObjectUtils.generateRandomToken(8)
        Crashlytics.setString("setupToken", SetupManager.instance.setupToken)
        Crashlytics.log("setup token: $SetupManager.instance.setupToken")

        Log.d(TAG, "sendSetupToken")
        setup?.sendSetupToken(SetupManager.instance.setupToken, Response.Listener {
            Log.d(TAG, "connectDeviceToAP")
            // Credentials are always sent as WPA2; success moves on to confirmation.
            setup?.connectDeviceToAP(10, ssid, password, AylaSetup.WifiSecurityType.WPA2, Response.Listener {
                confirmDeviceConnected(context, completion)
            }, ErrorListener {
                Log.d(TAG, "connectDeviceToAP error: $it")
                // An error whose message contains this fragment is not reported; the flow still
                // proceeds to confirmation, which then decides the outcome.
                if (it?.localizedMessage?.contains("characteristic read erro") == true) {
                    confirmDeviceConnected(context, completion)
                    return@ErrorListener
                }
                completion(it)
            })
        }, ErrorListener {
            Log.d(TAG, "sendSetupToken error: $it")
            completion(it)
        })
    }

    private fun confirmDeviceConnected(context: Context, completion: (Exception?) -> Unit) {
        Log.d(TAG, "confirmDeviceConnected")
        // Uses the same token sent earlier; on success registration starts with a budget of 5
        // retries.
        setup?.confirmDeviceConnected(10, SetupManager.instance.setupToken, Response.Listener {
            Log.d(TAG, "registerDevice")
            registerDevice(context, 5, completion)
        }, ErrorListener {
            Log.d(TAG, "confirmDeviceConnected error: $it")
            completion(it)
        })
    }

    /**
     * On each failure a new Timer waits 1000 ms and calls again with retryCount minus one, so
     * starting at 5 gives six attempts in all, and only the sixth failure reaches callback.
     */
    private fun registerDevice(context: Context, retryCount: Int = 5, callback: (Exception?) -> Unit) {
        Crashlytics.log("registerDevice")
            Log.d(TAG, "registerDevice")
            val deviceManager = AylaNetworks.sharedInstance().getSessionManager(AccountManager.sessionName).deviceManager
            val registration = deviceManager.aylaRegistration
            // Built from the device chosen in setDevice, with the token that was sent to it and
            // AP-mode registration.
            val candidate = AylaRegistrationCandidate(_currentDevice?.aylaBLEWiFiSetupDevice)
            candidate.setupToken = SetupManager.instance.setupToken
            candidate.registrationType = AylaDevice.RegistrationType.APMode

            registration.registerCandidate(candidate, Response.Listener {
                callback(null)
            }, ErrorListener {
                if (retryCount == 0) {
                    Crashlytics.log("confirmDeviceConnected failure: $it")
                    Log.d(TAG, "confirmDeviceConnected failure")
                    callback(it)
                    return@ErrorListener
                }
                // Retry the registration after one second
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        registerDevice(context, retryCount - 1, callback)
                    }
                }, 1000)
            })
    }

    companion object {
        @JvmStatic
        val instance by lazy { AylaBLEWifiSetupManager() }
        var TAG = "AylaBLEWifiSetupManager"
    }
}
