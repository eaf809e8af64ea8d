/*
 * Keeps per-device geofences and turns their transitions into notifications. setDeviceLocation
 * stores the setting for reboot and stores the distances, then replaces the device's entry and
 * exit geofences, which all fire one shared broadcast PendingIntent; onBoot replays the stored
 * settings. onGeofenceEvent maps each triggering geofence id back to a device and event type. It
 * then signs in through getProgramSetting and posts a notification whose OK action carries the
 * next program temperature. setDeviceOverride signs in the same way to push an override. All state
 * lives in the singleton from getHelper, whose lateinit fields must be set before any other call.
 */
package com.norsatra.frontier.geofence

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.annotation.RequiresPermission
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.aylanetworks.aylasdk.AylaNetworks
import com.aylanetworks.aylasdk.auth.UsernameAuthProvider
import com.crashlytics.android.Crashlytics
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.norsatra.frontier.MyApplication
import com.norsatra.frontier.R
import com.norsatra.frontier.Util
import com.norsatra.frontier.activity.OverrideBroadcastReceiver
import com.norsatra.frontier.moudle.NorsaTraDevice

import java.io.IOException
import java.net.URLEncoder
import java.util.Calendar
import java.util.Date

import tw.rendalia.norsatra.FieldManager

/**
 * Only getHelper sets the lateinit fields, so an instance made with the bare constructor throws on
 * its first access to sp, the client or the other fields.
 */
class GeoFencingHelper {
    private lateinit var geofencingClient: GeofencingClient
    private lateinit var pendingIntent: PendingIntent
    private lateinit var locationManager: LocationManager
    private lateinit var sp: SharedPreferences
    private lateinit var useInfoSharedPreferences: SharedPreferences


    /**
     * Read from the GoogleMapApiKey manifest meta-data in getHelper and appended to each geocoding
     * URL.
     */
    private var mapApiKey = ""
    /**
     * One entry of the JSON list stored under settings_for_boot. location holds latitude first and
     * longitude second, and a null distance means that direction gets no geofence.
     */
    class Setting(var deviceId: String, var location: Pair<Double, Double>, var enterDistance: Double?, var exitDistance: Double?)

    /**
     * The two distance keys and the boot setting are removed. The saved address string is left in
     * place.
     */
    fun clearDeviceLocation(deviceId: String) {
        saveUserEnterDistance(deviceId, null)
        saveUserExitDistance(deviceId, null)
        /**
         * Rewrites the boot list without this device so onBoot does not register it again; other
         * devices keep their order.
         */
        sp.edit().putString("settings_for_boot", Gson().toJson(loadSettingsForBoot().filter { it.deviceId != deviceId })).apply()
    }

    fun removeGeofence(deviceId: String) {
        // Ids follow the pattern deviceId_entry and deviceId_exit, the same ones setDeviceLocation
        // registers and onGeofenceEvent splits.
        val enterGeofenceId = "${deviceId}_$EVENT_TYPE_ENTER"
        val exitGeofenceId = "${deviceId}_$EVENT_TYPE_EXIT"
        // Both ids are removed even if only one was registered. The returned task is not awaited,
        // so the stored data is cleared before removal finishes.
        geofencingClient.removeGeofences(listOf(enterGeofenceId, exitGeofenceId))
        clearDeviceLocation(deviceId)
    }

    /**
     * Saves the boot setting and the distances before any platform call, so they persist even if
     * adding fails. callback receives null on success or the exception on failure.
     */
    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_FINE_LOCATION])
    fun setDeviceLocation(
            deviceId: String,
            location: Pair<Double, Double>,
            enterDistance: Double?,
            exitDistance: Double?,
            callback: ((Exception?) -> Unit)?
    ) {
        Crashlytics.log("setDeviceLocation:$deviceId, location: $location, enter: $enterDistance, exit: $exitDistance")
        Log.d(TAG, "setDeviceLocation:$deviceId, location: $location, enter: $enterDistance, exit: $exitDistance")
        saveSettingForBoot(deviceId, location, enterDistance, exitDistance)
        val enterGeofenceId = "${deviceId}_$EVENT_TYPE_ENTER"
        val exitGeofenceId = "${deviceId}_$EVENT_TYPE_EXIT"
        // A null distance skips that geofence: with enterDistance 200.0 and exitDistance null,
        // only deviceId_entry is built.
        val enterRegion = enterDistance?.let {
            createGeofence(enterGeofenceId, location, it, Geofence.GEOFENCE_TRANSITION_ENTER)
        }
        val exitRegion = exitDistance?.let {
            createGeofence(exitGeofenceId, location, it, Geofence.GEOFENCE_TRANSITION_EXIT)
        }
        Log.d(TAG, "enterRegion setting: $enterRegion exitRegion setting: $exitRegion")

        saveUserEnterDistance(deviceId, enterDistance)
        saveUserExitDistance(deviceId, exitDistance)

        // Build new request
        val builder = GeofencingRequest.Builder()
        // With both initial triggers, an entry event fires at once if the device is already inside
        // the enter circle, and an exit event fires at once if it is already outside the exit
        // circle.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT)
        enterRegion?.let { builder.addGeofence(it) }
        exitRegion?.let { builder.addGeofence(it) }
        val request = builder.build()

        // Only a SecurityException thrown while starting removal is caught here; failures inside
        // the tasks reach callback only through the add listeners.
        try {
            // Re-create geofencing for this device.
            geofencingClient.removeGeofences(listOf(enterGeofenceId, exitGeofenceId))
                    .addOnCompleteListener {
                        Log.d(TAG, "remove geofencing complete.")

                        // Adding runs in the removal's complete listener, so it runs only after
                        // the removal task has finished, whether it succeeded, failed or was
                        // canceled.
                        geofencingClient.addGeofences(request, pendingIntent).addOnCompleteListener {
                            Log.d(TAG, "add geofencing complete.")
                        }
                                .addOnSuccessListener {
                                    // callback is invoked once, on the add task's success or
                                    // failure; a removal failure alone never reaches it.
                                    callback?.invoke(null)
                                    Log.d(TAG, "add geofencing success.")
                                }
                                .addOnFailureListener {
                                    callback?.invoke(it)
                                    Log.d(TAG, "add geofencing failure.")
                                }
                    }
                    .addOnCanceledListener { Log.d(TAG, "remove geofencing onCanceled.") }
                    .addOnFailureListener { Log.d(TAG, "remove geofencing onFailure.") }
                    .addOnSuccessListener { Log.d(TAG, "remove geofencing onSuccess.") }
        } catch (securityException: SecurityException) {
            securityException.printStackTrace()
            callback?.invoke(securityException)
        }
    }

    /**
     * radius is in meters and narrowed to Float. The geofence never expires, and the service may
     * delay its alert by up to 1000 ms.
     */
    private fun createGeofence(reqId: String, location: Pair<Double, Double>, radius: Double, transitionType: Int): Geofence {
        val builder = Geofence.Builder()
                .setRequestId(reqId)
                .setCircularRegion(location.first, location.second, radius.toFloat())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionType)
                .setNotificationResponsiveness(1000)
        return builder.build()

    }

    /**
     * Null removes the key, so loadUserAddressString then returns null rather than a string.
     */
    fun saveUserAddressString(deviceId: String, addressString: String?) {
        val key = "geofencing_$deviceId"
        if (addressString == null) {
            sp.edit().remove(key).apply()
        } else {
            sp.edit().putString(key, addressString).apply()
        }
    }


    /**
     * Stored as Float, so a value such as 150.3 comes back from loadUserEnterDistance as the
     * nearest Float widened to Double, not exactly 150.3.
     */
    fun saveUserEnterDistance(deviceId: String, enterDistance: Double?) {
        val key = "geofencing_entry_distance_$deviceId"
        if (enterDistance == null) {
            sp.edit().remove(key).apply()
        } else {
            sp.edit().putFloat(key, enterDistance.toFloat()).apply()
        }
    }

    fun saveUserExitDistance(deviceId: String, exitDistance: Double?) {
        val key = "geofencing_exit_distance_$deviceId"
        if (exitDistance == null) {
            sp.edit().remove(key).apply()
        } else {
            sp.edit().putFloat(key, exitDistance.toFloat()).apply()
        }
    }


    /**
     * The contains check lets a missing key give null, while any saved string, even an empty one,
     * is returned as it is.
     */
    fun loadUserAddressString(deviceId: String): String? {
        val key = "geofencing_$deviceId"
        return if (sp.contains(key)) sp.getString(key, "") else null
    }

    /**
     * Null means no distance was saved; the 0F default is never used, since the key is known to
     * exist.
     */
    fun loadUserEnterDistance(deviceId: String): Double? {
        val key = "geofencing_entry_distance_$deviceId"
        return if (sp.contains(key)) sp.getFloat(key, 0F).toDouble() else null
    }

    fun loadUserExitDistance(deviceId: String): Double? {
        val key = "geofencing_exit_distance_$deviceId"
        return if (sp.contains(key)) sp.getFloat(key, 0F).toDouble() else null
    }

    /**
     * Reverse-geocodes the location through the Google Geocoding web service and passes the first
     * result's formatted address to completionHandler. request returns its result directly and the
     * handler runs before this method returns, so the caller waits for the whole round trip.
     */
    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    @Throws(IOException::class)
    fun lookUpCurrentAddress(location: Location, completionHandler: (String?, Exception?) -> Unit) {
        val apiUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng=${location.latitude},${location.longitude}&key=$mapApiKey"

        val (response, error) = request(Method.GET, apiUrl)
        if (error != null) {
            Log.d(TAG, "lookUpCurrentLocation request error: ${error.localizedMessage} , $error")
            completionHandler(null, error)
            return
        }
        try {
            val gson = Gson()

            val converted = gson.fromJson(response, GeoQueryResultWrapper::class.java)
            // A status other than OK, or an empty result list, is reported as an Exception
            // carrying the raw response text.
            if (converted.status == "OK" && !converted.results.isEmpty()) {
                completionHandler(converted.results[0].formattedAddress, null)
            } else {
                completionHandler(null, Exception("lookUpCurrentLocation error: {$response}"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "got response: $response")
            completionHandler(null, e)
        }
    }

    /**
     * Forward-geocodes a free-text address to the latitude and longitude of the first result,
     * calling completionHandler before returning, as lookUpCurrentAddress does.
     */
    @Throws(IOException::class)
    fun getCoordinate(address: String, completionHandler: (Pair<Double, Double>?, Exception?) -> Unit ) {
        // URL-encoding turns spaces into plus signs and escapes characters such as & so the
        // address cannot break the query string.
        val fullAddress = URLEncoder.encode(address, "UTF-8")
        val apiUrl =
                "https://maps.googleapis.com/maps/api/geocode/json?address=$fullAddress&key=$mapApiKey"

        val (response, error) = request(Method.GET, apiUrl)
        if (error != null) {
            Log.d(TAG, "lookUpCurrentLocation request error: ${error.localizedMessage} , $error")
            completionHandler(null, error)
            return
        }
        try {
            val gson = Gson()

            val converted = gson.fromJson(response, GeoQueryResultWrapper::class.java)
            if (converted.status == "OK" && !converted.results.isEmpty()) {
                val coordinate = converted.results[0].geometry.location
                completionHandler(Pair(coordinate.lat, coordinate.lng), null)
            } else {
                completionHandler(null, Exception("google api error: {$response}"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            completionHandler(null, e)
        }
    }

    /**
     * Logs every provider's last known location, then handles each triggering geofence on its own.
     * A notification is sent only when three checks pass: the geofence's type matches the event's
     * transition, the program lookup succeeds, and that lookup allows this direction.
     */
    @SuppressLint("MissingPermission")
    fun onGeofenceEvent(context: Context, event: GeofencingEvent) {
        Log.d(TAG, "onGeofenceEvent: $event triggeringLocation: ${event.triggeringLocation} geofenceTransition: ${event.geofenceTransition} triggeringGeofences: ${event.triggeringGeofences}")
        val providers = locationManager.allProviders
        for (provider in providers) {
            Log.d(TAG, " $provider location: ${locationManager.getLastKnownLocation(provider)}")
        }
        // A null list names no geofence to act on, so the event is dropped after a Crashlytics
        // note.
        if (event.triggeringGeofences == null) {
            Crashlytics.log("event.triggeringGeofences == null")
            return
        }
        if (isDebugModeEnable()) {
            sendTestingNotification(context, "onGeofenceEvent: $event")
            // Only this debug summary uses the first geofence; the loop below handles every one.
            val eventType = if (event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) EVENT_TYPE_EXIT else EVENT_TYPE_ENTER
            val firstGeofence = event.triggeringGeofences[0]
            sendTestingNotification(context, "onGeo Now: ${event.triggeringLocation.latitude}, ${event.triggeringLocation.longitude}")
            sendTestingNotification(context, "onGeofenceEvent: $eventType")
            sendTestingNotification(context, "onGeofenceEvent: ${firstGeofence.requestId}")
            sendTestingNotification(context, "onGeofenceEvent:\n ${event.triggeringGeofences}")
            Log.d(TAG, "send geofence event: $eventType")
        }

        for (geofence in event.triggeringGeofences) {
            // The id deviceId_entry splits into the device id and entry, reversing the ids built
            // in setDeviceLocation.
            val id = geofence.requestId.split("_")
            Log.d(TAG, "id: ${id[0]} type: ${id[1]}")
            val deviceId = id[0]
            val eventType = id[1]
            // An entry geofence reporting any other transition is skipped; the exit check below
            // mirrors this.
            if (eventType == EVENT_TYPE_ENTER &&
                    event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER) {
                Log.d(TAG, "exit, eventType == EVENT_TYPE_ENTER && event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER")
                if (isDebugModeEnable()) {
                    sendTestingNotification(context, "enter event, but geofenceTransition not enter")
                }
                continue
            }

            if (eventType == EVENT_TYPE_EXIT &&
                    event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.d(TAG, "exit, eventType == EVENT_TYPE_EXIT && event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT")
                if (isDebugModeEnable()) {
                    sendTestingNotification(context, "exit event, but geofenceTransition not exit")
                }
                continue
            }

            // this function will check device settings, notify or not based on results.
            getProgramSetting(context, deviceId) { shouldNotifyEnter, shouldNotifyExit, nowTemp, nextTemp, norsaTraDevice, error ->
                Log.d(TAG, "getProgramSetting $deviceId $nextTemp")
                // The lookup finishes later, so this lambda runs after onGeofenceEvent has
                // returned. On error it only logs, and no notification is sent.
                if (error != null) {
                    Crashlytics.logException(error)
                    Log.d(TAG, "err $error")
                    return@getProgramSetting
                }
                // && binds tighter than ||, so this reads (notify enter and entry event) or
                // (notify exit and exit event). For example, an exit event with shouldNotifyExit
                // false sends nothing even if shouldNotifyEnter is true.
                if (shouldNotifyEnter && eventType == EVENT_TYPE_ENTER || shouldNotifyExit && eventType == EVENT_TYPE_EXIT) {
                    // A missing device or product name leaves an empty name at the start of the
                    // message.
                    val model = norsaTraDevice?.aylaDevice?.productName ?: ""
                    Log.d(TAG, "success: $model")

                    // send geofence event
                    if (isDebugModeEnable()) {
                        sendTestingNotification(context, "send result successful")
                    }

                    sendNotification(context, deviceId, model, nowTemp, nextTemp)
                }
            }
        }
    }

    /**
     * Default importance with blue lights and a badge. Callers create the channel only when
     * getNotificationChannel returns null, so these settings are not reapplied once it exists.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(channelId: String, channelName: String): NotificationChannel {
        return NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
            enableLights(true)
            lightColor = Color.BLUE
            setShowBadge(true)
        }
    }

    /**
     * Posts a notification offering to move to the next program temperature, with OK and SKIP
     * actions aimed at OverrideBroadcastReceiver.
     */
    fun sendNotification(context: Context, deviceId: String, deviceName: String,
                         nowTemp: Double, nextTemp: Double) {
        Log.d(TAG, "sendNotification")
        // nowTemp 21.5 and nextTemp 17.0 pick the first text, which reports an early departure and
        // offers Comfort to Risparmio. Equal or rising temperatures pick the second, which reports
        // an early return and offers Risparmio to Comfort.
        val message = if (nowTemp > nextTemp) {
            "$deviceName “ – Il sistema ha rilevato un tua uscita anticipata vuoi abbassare la temperatura da Comfort a Risparmio?”"
        } else {
            "$deviceName “ – Il sistema ha rilevato un tuo rientro anticipato vuoi alzare la temperatura da Risparmio a Comfort?”"
        }
        Log.d(TAG, "send Notification: $message")

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The clock in milliseconds cut to its low 32 bits, so the id can be negative. It is used
        // as the notify id and the PendingIntent request code, and is put in both intents as
        // notification_id.
        val notificationId = System.currentTimeMillis().toInt()

        // Channels exist only from API 26; on older versions the builder's channel id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(
                        createNotificationChannel(CHANNEL_ID,
                                context.applicationContext.getString(R.string.geolocation)))
            }
        }

        val confirmIntent = Intent(context.applicationContext, OverrideBroadcastReceiver::class.java).apply {
            action = "CONFIRM_ACTION"
            putExtra("device_id", deviceId)
            putExtra("notification_id", notificationId)
            // The OK intent carries the next period's temperature as override_temperature; the
            // SKIP intent carries only the notification id.
            putExtra("override_temperature", nextTemp)
        }

        val noIntent = Intent(context.applicationContext, OverrideBroadcastReceiver::class.java).apply {
            action = "NO_ACTION"
            putExtra("notification_id", notificationId)
        }

        // The two intents differ in action, and the notification id as request code keeps each
        // notification's PendingIntents, with their extras, apart from another's.
        val confirmAction = NotificationCompat.Action(android.R.drawable.btn_default_small, "OK", PendingIntent.getBroadcast(context.applicationContext, notificationId, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        val skipAction = NotificationCompat.Action(android.R.drawable.btn_default_small, "SKIP", PendingIntent.getBroadcast(context.applicationContext, notificationId, noIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        val bigText = NotificationCompat.BigTextStyle().setBigContentTitle("AVVISO").setSummaryText(message).bigText(message)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("AVVISO")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(getRingSound())
                .addAction(confirmAction)
                .addAction(skipAction)
                .setStyle(bigText)

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Debug variant of sendNotification: same channel and sound, no actions, and the message is
     * also shown as sub text.
     */
    fun sendTestingNotification(context: Context, message: String) {
        Log.d(TAG, "sendNotification")
        Log.d(TAG, "send Notification: $message")

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationId = System.currentTimeMillis().toInt()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(
                        createNotificationChannel(CHANNEL_ID,
                                context.applicationContext.getString(R.string.geolocation)))
            }
        }

        val bigText = NotificationCompat.BigTextStyle().setBigContentTitle("AVVISO TEST").setSummaryText(message).bigText(message)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("AVVISO TEST")
                .setContentText(message)
                .setSubText(message)
                .setAutoCancel(true)
                .setSound(getRingSound())
                .setStyle(bigText)

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Falls back from the default notification sound to the ringtone, then to the alarm sound,
     * when a default is not set.
     */
    private fun getRingSound(): Uri {
        var soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (soundUri == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            }
        }
        return soundUri
    }

    // program value are 2 number string, convert them to Int.
    fun periodStringtoInt(input: String): Int {
        // Only "02" to "06" map to their number; any other input, including "01" or "07", gives 1.
        return when (input) {
            "02" -> 2
            "03" -> 3
            "04" -> 4
            "05" -> 5
            "06" -> 6
            else -> 1
        }
    }

    // Get P6 or P4 program from the device, use SignIn to do this.
    private fun getProgramSetting(
            context: Context,
            deviceId: String,
            callback: (Boolean, Boolean, Double, Double, NorsaTraDevice?, Exception?) -> Unit
    ) {
        // Credentials come from the use_info preferences under user and pps. Missing entries
        // become empty strings, and the sign-in is still attempted.
        Crashlytics.log("getProgramSetting deviceId: $deviceId")
        val username = useInfoSharedPreferences.getString("user", "")
        val password = useInfoSharedPreferences.getString("pps", "")
        val provider = UsernameAuthProvider(username, password)
        Log.d(TAG, "APP ID: ${FieldManager.getCurrentAppID()}")
        // When no shared SDK instance exists, it is initialized here from FieldManager's current
        // values so that loginManager below can be read.
        if (AylaNetworks.sharedInstance() == null) {
            initAylaNetworks(context)
        }
        val loginManager = AylaNetworks.sharedInstance().loginManager
        // ProgramSettingSignIn holds deviceId and callback, which ProgramSettingDeviceListener and
        // ProgramPeriodCallback later read from it. Sign-in errors go to
        // ProgramSettingErrorListener with the same callback.
        loginManager.signIn(
                provider,
                "geo_get_program_setting",
                ProgramSettingSignIn(this, "geo_get_program_setting", deviceId, callback, context),
                ProgramSettingErrorListener(callback)
        )
    }

    /**
     * Casts the application to MyApplication and fills its system settings with app id, secret,
     * service location and type before initializing. The cast throws if the application is another
     * class.
     */
    private fun initAylaNetworks(context: Context) {
        val systemSettings = (context.applicationContext as MyApplication).systemSettings
        systemSettings.appId = FieldManager.getCurrentAppID()
        systemSettings.appSecret = FieldManager.getCurrentAppSecret()
        systemSettings.serviceLocation = FieldManager.getCurrentLocation()
        systemSettings.serviceType = FieldManager.getCurrentServiceType()
        AylaNetworks.initialize(systemSettings)
    }

    /**
     * Same sign-in path as getProgramSetting, but SetOverrideSignIn carries the override, which
     * DeviceOverrideListener reads once the device manager is ready.
     */
    fun setDeviceOverride(context: Context, deviceId: String, override: Double) {
        Crashlytics.log("setDeviceOverride deviceId: $deviceId, override: $override")
        Log.d(TAG, "setDeviceOverride deviceId: $deviceId, override: $override")
        val username = useInfoSharedPreferences.getString("user", "")
        val password = useInfoSharedPreferences.getString("pps", "")
        val provider = UsernameAuthProvider(username, password)
        if (AylaNetworks.sharedInstance() == null) {
            initAylaNetworks(context)
        }
        val loginManager = AylaNetworks.sharedInstance().loginManager
        loginManager.signIn(
                provider,
                "geofencing_session_id_set_override",
                SetOverrideSignIn(this, "geofencing_session_id_set_override", deviceId, override),
                SetOverrideErrorListener()
        )
    }

    /**
     * Re-registers every saved geofence, as geofence registrations do not survive a reboot.
     * Without fine location permission, nothing is registered.
     */
    fun onBoot(context: Context, intent: Intent) {
        if (isDebugModeEnable()) {
            sendTestingNotification(context, "on boot")
        }

        Log.d(TAG, "gencing list: $geofencingClient")
        if (!checkPermission(context)) {
            return
        }

        // Each setDeviceLocation call saves its entry again, dropping it and appending it. For [A,
        // B, C], A moves to the end, then B, then C, so the list ends as it started.
        val settings = loadSettingsForBoot()
        for (setting in settings) {
            setDeviceLocation(setting.deviceId, setting.location, setting.enterDistance, setting.exitDistance) {
                Log.d(TAG, "recovery geofencing error: $it")
            }
        }
    }

    /**
     * Checks only fine location, the permission setDeviceLocation requires.
     */
    private fun checkPermission(context: Context): Boolean {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A null distance stays null, so after a reboot that direction stays off.
     */
    fun saveSettingForBoot(deviceId: String, location: Pair<Double, Double>, enterDistance: Double?, exitDistance: Double?) {
        Log.d(TAG, "new setting: $deviceId, $location, $enterDistance, $exitDistance")
        val newSetting = Setting(deviceId, location, enterDistance, exitDistance)
        // Any earlier entry for the device is dropped and the new one appended, so each device
        // appears at most once and the latest save is last.
        val settings = loadSettingsForBoot().filter { it.deviceId != deviceId}.let {
            it + newSetting
        }

        val gson = Gson()
        val content = gson.toJson(settings)
        Log.d(TAG, "save setting: $content")
        sp.edit().putString("settings_for_boot", content).apply()
    }

    fun loadSettingsForBoot(): List<Setting> {
        // A missing key reads as "[]", which gives an empty list on first run.
        val raw = sp.getString("settings_for_boot", "[]")
        Log.d(TAG, "load setting: $raw")
        val gson = Gson()
        return gson.fromJson(raw, Array<Setting>::class.java).toList()
    }

    // Builds the override command from the integer and the decimal part of the temperature
    fun getTempCommand(temp:Double):Int {
        // For example, 21.5 gives 21 and 5. Each is formatted to two characters, and the joined
        // string is parsed as base 16. The tenth is rounded, as 21.7 - 21 falls just below 0.7.
        var inttemp = temp.toInt()
        // decpart * 10 is rounded, so only one decimal place reaches the command: 21.46 gives 21
        // and 5, the same as 21.5.
        var decpart = temp - inttemp
        var tempcmdString = Util.decimal2hex(inttemp)
        var deccmdString = Util.decimal2hex(Math.round(decpart * 10).toInt())
        if (tempcmdString.length != 2) {
            tempcmdString = Util.getFormat2String(tempcmdString)
        }
        if (deccmdString.length != 2) {
            deccmdString = Util.getFormat2String(deccmdString)
        }
        return ((tempcmdString + deccmdString).toInt(16))
    }

    // =========================================================================================== //
    // Debug helpers
    // =========================================================================================== //
    fun isDebugModeEnable() = sp.getBoolean("DEBUG_MODE", false)

    /**
     * The calls to sendTestingNotification in this class and in ProgramPeriodCallback all check
     * this flag first.
     */
    fun setDebugModeEnable(value: Boolean) {
        sp.edit().putBoolean("DEBUG_MODE", value).apply()
    }

    // =========================================================================================== //
    // Class/Method static
    // =========================================================================================== //
    companion object {
        private const val TAG = "GeoFencingHelper"
        const val CHANNEL_ID = "channel_geofencing"

        private const val GEOFENCE_EXPIRATION_IN_HOURS = 8760L
        /**
         * 8760 hours are 365 days, so this is 8760 * 3,600,000 = 31,536,000,000 ms, computed in
         * Long because the hours constant is a Long.
         */
        const val GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60 * 1000

        /**
         * Second half of each geofence request id, after the underscore.
         */
        const val EVENT_TYPE_ENTER = "entry"
        const val EVENT_TYPE_EXIT = "exit"

        private const val USE_INFO_SHARED_PREFERENCES_KEY = "use_info"
        private const val SHARED_PREFERENCES_KEY = "geo_fencing_sp_key"

        /**
         * Set on the first getHelper call and returned by every later one.
         */
        private var instance: GeoFencingHelper? = null

        fun getHelper(context: Context): GeoFencingHelper {
            // A later call only rebinds sp from the new context; locationManager, the geofencing
            // client, the PendingIntent and the map key keep the values from the first context.
            if (instance != null) {
                instance!!.let {
                    it.sp = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                    return it
                }
            }
            val helper = GeoFencingHelper()
            helper.locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            helper.sp = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            helper.useInfoSharedPreferences = context.getSharedPreferences(USE_INFO_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            helper.geofencingClient = LocationServices.getGeofencingClient(context.applicationContext)
            // Request code 0 and a fixed target give one PendingIntent shared by all geofences.
            // FLAG_UPDATE_CURRENT reuses it across calls instead of making another.
            helper.pendingIntent = PendingIntent.getBroadcast(context.applicationContext, 0,
                    Intent(context.applicationContext, GeofenceBroadcastReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT)
            helper.mapApiKey = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData.getString("GoogleMapApiKey")
            Log.d(TAG, "MapApiKey loaded")
            instance = helper
            return instance!!
        }

        /**
         * Maps Calendar's Sunday-first numbering to Monday = 1 through Sunday = 7, using the
         * current date and default time zone. For example, Wednesday (4 in Calendar) gives 3, and
         * Sunday (1) becomes 8 and then 7.
         */
        fun dayNumberOfWeek(): Int {
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            var day = calendar.get(Calendar.DAY_OF_WEEK)
            // turn Sunday from 1 to 8
            if (day == 1) {
                day = 8
            }
            // turn 2~7 to 1~6, 8 to 7
            return day - 1
        }
    }
}
