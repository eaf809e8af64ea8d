/*
 * Runs a foreground service that, once created, keeps asking the platform location providers for
 * updates and logs how far each new fix lies from every saved geofence setting. onCreate makes
 * sure the notification channel exists on Android O and later and moves the service to the
 * foreground. It then starts a Timer whose ticks are posted through a main-thread Handler to
 * requestLocationUpdate. That method checks permissions and registers this service as the listener
 * with the GPS and network providers, and the fixes arrive in onLocationChanged. onDestroy undoes
 * all three: the timer, the queued posts and the provider registrations.
 */
package com.norsatra.frontier.geofence

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.norsatra.frontier.R
import com.norsatra.frontier.geofence.GeoFencingHelper.Companion.CHANNEL_ID

import java.util.Timer
import kotlin.concurrent.timerTask

class LocationScannerService : Service(), LocationListener {

    /**
     * Returned from onBind; its service property yields this instance, so in-process clients that
     * bind can call the service directly.
     */
    private val mBinder = LocalBinder()
    var handler: Handler? = null
    internal var locationManager: LocationManager? = null
    var timer = Timer()
    /**
     * Minimum time between updates, in milliseconds, given to each provider in
     * requestLocationUpdate.
     */
    internal var TICK = 10000

    inner class LocalBinder : Binder() {
        internal val service: LocationScannerService
            get() = this@LocationScannerService
    }

    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null)
            notificationManager.createNotificationChannel(createNotificationChannel(CHANNEL_ID, getString(R.string.geolocation)))
        // Goes to the foreground with id 1 on CHANNEL_ID; on O and later that channel must already
        // exist, which is why the check above runs first.
        startForeground(1, NotificationCompat.Builder(this, CHANNEL_ID).build())
        // Created in onCreate, which runs on the main thread, so posts from the Timer thread run
        // requestLocationUpdate there.
        handler = Handler()
        // periodically re-request location updates on the main thread
        timer.schedule(timerTask { handler?.post { requestLocationUpdate() } }, 100, 10000)
    }

    override fun onDestroy() {
        // Stops the ticks and the updates they requested, so nothing reaches the stopped service.
        timer.cancel()
        handler?.removeCallbacksAndMessages(null)
        locationManager?.removeUpdates(this)
        super.onDestroy()
    }

    private fun requestLocationUpdate() {
        Log.d(TAG, "requestLocationUpdate")
        // Stops when neither fine nor coarse location is granted; either one alone is enough to go
        // on.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No Permission for request Location")
            return
        }
        // Every tick repeats these registrations with the same listener object; any exception is
        // logged and that tick ends without further retries.
        try {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Updates arrive at most once every TICK ms (10000 = 10 s), and only after the device
            // has moved 20 m. GPS needs the fine permission; with coarse alone only the network
            // provider is asked.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, TICK.toLong(), 20f, this)
            // allProviders lists providers whether or not they are enabled, so this only skips
            // devices that lack a network provider entirely.
            if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER))
                locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TICK.toLong(), 20f, this)
        } catch (e: Exception) {
            Log.w(TAG, "request location error: $e")
        }
    }

    /**
     * Reloads the saved settings on every fix. For each setting it builds a target Location from
     * the coordinate pair, taking first as latitude and second as longitude. It then logs the
     * distance in metres from the fix to that target, beside the setting's enter and exit
     * distances.
     */
    override fun onLocationChanged(location: Location) {
        Log.d(TAG, "Network Location Change $location")
        for (setting in GeoFencingHelper.getHelper(this).loadSettingsForBoot()) {
            val destinationLocation = Location("")
            destinationLocation.latitude = setting.location.first.toDouble()
            destinationLocation.longitude = setting.location.second.toDouble()
            Log.d(TAG, "distance to ${setting.deviceId}(${setting.location}) is ${location.distanceTo(destinationLocation)} range ${setting.enterDistance} ~ ${setting.exitDistance}")
        }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        Log.d(TAG, "Network Location onStatusChanged")
    }

    override fun onProviderEnabled(provider: String) {
        Log.d(TAG, "Network Location onProviderEnabled")
    }

    override fun onProviderDisabled(provider: String) {
        Log.d(TAG, "Network Location onProviderDisabled")
    }

    /**
     * Default importance with lights on; onCreate calls this only when no channel with the given
     * id is registered yet.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(channelId: String, channelName: String): NotificationChannel {
        return NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT).apply { enableLights(true) }
    }

    companion object {
        const val TAG = "LocationScannerService"
    }
}
