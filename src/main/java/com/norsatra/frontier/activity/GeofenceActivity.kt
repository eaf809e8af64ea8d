/*
 * Lets the user set an address and distances for a device's leaving and returning alerts, then
 * registers or removes a geofence for that device through GeoFencingHelper. onCreate restores the
 * saved address and distances keyed by deviceId, binds three switch images to LiveData flags that
 * gray them out when off, and maps each seek bar onto a meter range offset by its minimum. Turning
 * the main switch on checks the location settings and fills the address field from the last known
 * location, trying Play services first and LocationManager second. onSubmit geocodes the typed
 * address on a coroutine, saves it, and hands the coordinates and enabled distances to the helper
 * behind a modal loading dialog. If the settings dialog comes back OK, onActivityResult asks for
 * one fresh fix and runs it through the same address lookup.
 */
package com.norsatra.frontier.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.annotation.CallSuper
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnFailureListener
import com.norsatra.frontier.MyApplication
import com.norsatra.frontier.R
import com.norsatra.frontier.Util
import com.norsatra.frontier.geofence.GeoFencingHelper
import com.tencent.mm.opensdk.utils.Log

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import tw.rendalia.norsatra.AlertHelper

/**
 * Open so that subclasses can override setButtonImages and onSubmit; onSubmit must still call the
 * base version.
 */
open class GeofenceActivity : AppCompatActivity() {
    /*
        binding
     */
    private val fenceEnable = MutableLiveData<Boolean>().apply { value = false }
    /**
     * Leave and back flags start false and onCreate sets each to true only when a distance for
     * that direction is saved, whatever its value; onSubmit sends a distance only for a flag that
     * is true.
     */
    private val fenceLeaveEnable = MutableLiveData<Boolean>().apply { value = false }
    private val fenceBackEnable = MutableLiveData<Boolean>().apply { value = false }
    /**
     * Assigned in onCreate after the saved address is written, which works because
     * setAddressEditext looks the view up by id rather than through this field.
     */
    lateinit var addressEditText: EditText


    /**
     * Set only when the layout has the seek bar; onSubmit reads both bars, so they must exist
     * before the confirm button is tapped.
     */
    lateinit var leaveSeekBar: SeekBar
    lateinit var backSeekBar: SeekBar
    lateinit var leaveDistTv: TextView
    lateinit var backDistTv: TextView
    /**
     * Meters; 0 when nothing is saved, which makes the first seek bar progress negative until the
     * bar clamps it to 0.
     */
    private var leaveDist: Int = 0
    private var backDist: Int = 0
    /**
     * Key for every GeoFencingHelper load, save and remove call on this screen.
     */
    protected var deviceId: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.restartAppIfPermissionIsRevoked(this)
        setContentView(R.layout.activity_portrait_geofence)

        // Assumes the application object is MyApplication with a device already set.
        deviceId = (application as MyApplication).norsaTraDevice.dsn

        // A missing address becomes empty, which leaves the field as the layout defines it.
        val address = GeoFencingHelper.getHelper(applicationContext).loadUserAddressString(deviceId) ?: ""

        // set address editext
        if (address.isNotEmpty()) {
            setAddressEditext(address)
        }

        addressEditText = findViewById(R.id.addressEditText)


        // load saved distances
        // if has user loc data, enable the switch
        val leaveDistance = GeoFencingHelper.getHelper(applicationContext).loadUserExitDistance(deviceId)
        if (leaveDistance != null) {
            fenceLeaveEnable.value = true
        }
        val backDistance = GeoFencingHelper.getHelper(applicationContext).loadUserEnterDistance(deviceId)
        if (backDistance != null) {
            fenceBackEnable.value = true
        }
        // Saved distances are truncated to whole meters, e.g. 1234.7 becomes 1234.
        leaveDist = leaveDistance?.toInt() ?: 0
        backDist = backDistance?.toInt() ?: 0

        // seek bar
        findViewById<TextView>(R.id.leaveMaxDist)?.apply {
            text = "10 km"
        }

        findViewById<TextView>(R.id.leaveMinDist)?.apply {
            text = "500 m"
        }

        findViewById<TextView>(R.id.backMaxDist)?.apply {
            text = "50 km"
        }

        findViewById<TextView>(R.id.backMinDist)?.apply {
            text = "1 km"
        }

        // commit and cancel
        findViewById<View>(R.id.confirm_image_button)?.setOnClickListener {
            onSubmit()
        }

        // Cancel closes the screen without saving anything.
        findViewById<View>(R.id.cancel_image_button)?.setOnClickListener {
            onBackPressed()
        }

        // geofencing switch
        findViewById<ImageView>(R.id.fenceSwitchImg).let {
            val imgView = it
            // A tap always sets true and never turns the switch off; MutableLiveData notifies
            // observers on every set, so each tap repeats the settings check and address lookup.
            // Each tap also bumps the counter, and from the sixth tap on (counter 6 > 5) every
            // further tap flips debug mode, because the counter is never reset.
            it.setOnClickListener {
                fenceEnable.value = true;
                Log.d("GeofenceActivity", "DebugModeCounter: ${this.DebugModeCounter}")

                this.DebugModeCounter++
                if (this.DebugModeCounter > DEBUG_MODE_TRIGGER_COUNT) {
                    val geoFencingHelper = GeoFencingHelper.getHelper(this)

                    if (geoFencingHelper.isDebugModeEnable()) {
                        geoFencingHelper.setDebugModeEnable(false)
                        Toast.makeText(this, "Disabled Debug Mode", Toast.LENGTH_SHORT).show()
                        geoFencingHelper.sendTestingNotification(this, "Disabled Debug Mode");
                    } else {
                        geoFencingHelper.setDebugModeEnable(true)
                        Toast.makeText(this, "Enabled Debug Mode", Toast.LENGTH_SHORT).show()
                        geoFencingHelper.sendTestingNotification(this, "Enabled Debug Mode");
                    }
                }
            }
            // Also fires once when the activity starts with the initial false value, graying the
            // image; the !! relies on the flag never holding null.
            this.fenceEnable.observe(this, Observer {
                setButtonImages(imgView, it!!)

                if (it) {
                    // The settings check and the last-location lookup run side by side; if no last
                    // location is found the field is not changed here, and a later OK from the
                    // settings dialog triggers a fresh request in onActivityResult.
                    enableDeviceLocationSetting(this)
                    getLastLocation(this) { lastLocation: Location? ->
                        lastLocation?.also { location ->
                            setLocationAddress(location)
                        }

                    }
                }
            })
        }
        // geofencing leaving switch
        findViewById<ImageView>(R.id.fenceLeaveSwitchImg).let {
            val imgView = it
            // Toggles the flag; the !! relies on its initial false value.
            it.setOnClickListener {
                @Suppress("detekt.UNNECESSARY_NOT_NULL_OPERATOR")
                this.fenceLeaveEnable.value = !this.fenceLeaveEnable.value!!
            }
            this.fenceLeaveEnable.observe(this, Observer {
                setButtonImages(imgView, it!!)
            })
        }
        // geofencing back home switch
        findViewById<ImageView>(R.id.fenceBackSwitchImg).let {
            val imgView = it
            it.setOnClickListener {
                @Suppress("detekt.UNNECESSARY_NOT_NULL_OPERATOR")
                this.fenceBackEnable.value = !this.fenceBackEnable.value!!
            }
            this.fenceBackEnable.observe(this, Observer {
                setButtonImages(imgView, it!!)
            })
        }

        // leave distance seek bar
        findViewById<SeekBar>(R.id.leaveSeekBar)?.also { seekBar ->
            this.leaveDistTv = findViewById(R.id.leaveDist)
            // The bar runs from 0 to the span of the range and progress is meters minus the
            // minimum, e.g. 9500 steps, and progress 2000 shows 2500 m as "2.5   km".
            seekBar.max = LEAVE_MAX_DIST - LEAVE_MIN_DIST
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                // Also runs for the programmatic progress set below, which shows the restored
                // distance.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    leaveDistTv.text = formatDistance(LEAVE_MIN_DIST + progress)
                }
            })
            seekBar.progress = leaveDist - LEAVE_MIN_DIST
            // When progress is already 0 the listener may not fire, so the minimum label is set
            // directly, e.g. no saved distance gives 0 - 500, clamped to 0, and shows "500   m".
            if (seekBar.progress == 0) {
                leaveDistTv.text = formatDistance(LEAVE_MIN_DIST)
            }
            this.leaveSeekBar = seekBar
        }

        // back distance seek bar
        findViewById<SeekBar>(R.id.backSeekBar)?.also { seekBar ->
            this.backDistTv = findViewById(R.id.backDist)
            // 49000 steps; progress 0 means 1000 m.
            seekBar.max = BACK_MAX_DIST - BACK_MIN_DIST
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    backDistTv.text = formatDistance(BACK_MIN_DIST + progress)
                }
            })
            seekBar.progress = backDist - BACK_MIN_DIST
            if (seekBar.progress == 0) {
                backDistTv.text = formatDistance(BACK_MIN_DIST)
            }
            this.backSeekBar = seekBar
        }
    }

    /**
     * Values of 1000 m or more show kilometers with one decimal, formatted in the default locale,
     * e.g. 999 gives "999   m", 1500 gives "1.5   km" and 10000 gives "10.0   km".
     */
    protected fun formatDistance(meter: Int): String {
        if (meter >= 1000) {
            return String.format("%.1f   km", meter / 1000.0)
        }
        return "$meter   m"
    }

    /**
     * Switch images show their own colors when on and are desaturated to gray when off.
     */
    open fun setButtonImages(
        imageView: ImageView,
        enable: Boolean
    ) {
        if (enable) {
            imageView.clearColorFilter()
        } else {
            val matrix = ColorMatrix()
            matrix.setSaturation(0f) //0 means grayscale
            imageView.colorFilter = ColorMatrixColorFilter(matrix)
        }
    }

    /**
     * Counts taps on the main switch for the debug toggle and is kept only for the life of this
     * activity instance.
     */
    private var DebugModeCounter = 0;


    /**
     * At most one loading dialog is held; showLoading closes any existing one first.
     */
    internal var loadingAlert: AlertDialog? = null
    private fun setAddressEditext(address: String?) {
        // Posted to the UI thread because the address lookup callback is reached from a coroutine
        // on the default dispatcher; when called from onCreate it runs at once.
        runOnUiThread {
            findViewById<EditText>(R.id.addressEditText).setText(address)
        }
    }

    @CallSuper
    open fun onSubmit() {
        // Without fine location permission the submit does nothing and shows no message.
        if (!checkPermission()) {
            return
        }

        // Distances are read from the bars even when their switches are off; only the flags decide
        // what is sent.
        leaveDist = leaveSeekBar.progress + LEAVE_MIN_DIST
        backDist = backSeekBar.progress + BACK_MIN_DIST


        val address = addressEditText.text.toString()
        if (address.isEmpty()) {
            Toast.makeText(this, R.string.geo_fence_enter_address, Toast.LENGTH_SHORT).show()
            return
        }
        // With both directions off, the address is still saved, the device's geofence is removed
        // and the screen closes with no geocoding.
        if (fenceBackEnable.value == false && fenceLeaveEnable.value == false) {
            GeoFencingHelper.getHelper(applicationContext).saveUserAddressString(deviceId, address)
            GeoFencingHelper.getHelper(applicationContext).removeGeofence(deviceId)
            onBackPressed()
            return
        }
        // The dialog cannot be cancelled, so only the callbacks below dismiss it.
        showLoading(getString(R.string.load))
        // The geocoding callbacks post all UI work with runOnUiThread because they are reached
        // from this coroutine.
        GlobalScope.launch {
            GeoFencingHelper.getHelper(applicationContext)
                .getCoordinate(address) { latLng: Pair<Double, Double>?, err: Exception? ->
                    if (err != null) {
                        runOnUiThread {
                            dismissLoading()
                            Toast.makeText(
                                applicationContext,
                                "error: ${err.localizedMessage}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // A geocoding error leaves the screen open so the user can edit the
                        // address.
                        return@getCoordinate
                    }
                    Log.d("GeofenceActivity", "loc: $latLng")

                    // A switched-off direction is passed as null rather than as a distance.
                    val leaveDistance = if (fenceLeaveEnable.value == true) leaveDist.toDouble() else null
                    val enterDistance = if (fenceBackEnable.value == true) backDist.toDouble() else null

                    // save the address
                    GeoFencingHelper.getHelper(applicationContext).saveUserAddressString(deviceId, address)
                    if (GeoFencingHelper.getHelper(applicationContext).isDebugModeEnable()) {
                        Log.d("GeofenceActivity", "new geo: $deviceId $latLng $enterDistance $leaveDistance");
                        GeoFencingHelper.getHelper(applicationContext)
                            .sendTestingNotification(applicationContext, "new geo: $deviceId" )
                        GeoFencingHelper.getHelper(applicationContext)
                            .sendTestingNotification(applicationContext, "new geo: $latLng $enterDistance $leaveDistance")
                    }

                    // The address is already saved at this point, so it stays saved even if this
                    // call fails; the !! assumes a coordinate whenever no error came back.
                    GeoFencingHelper.getHelper(applicationContext)
                        .setDeviceLocation(deviceId, latLng!!, enterDistance, leaveDistance) { err ->
                            runOnUiThread {
                                dismissLoading()
                                if (err != null) {
                                    Toast.makeText(
                                        applicationContext,
                                        "error: ${err.localizedMessage}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    return@runOnUiThread
                                }
                                // The screen closes only after the geofence call reports no error.
                                onBackPressed()
                            }
                        }
                }
        }

    }

    /**
     * Only fine location is checked; coarse permission alone fails.
     */
    private fun checkPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    private fun setLocationAddress(location: Location) {
        // Errors from the reverse lookup are shown as an alert on the UI thread, and a found
        // address replaces the field text.
        GlobalScope.launch(Dispatchers.Default, CoroutineStart.DEFAULT) {
            GeoFencingHelper.getHelper(applicationContext)
                .lookUpCurrentAddress(location) { address: String?, error: Exception? ->
                    error?.let {
                        runOnUiThread {
                            AlertHelper.showErrorAlert(this@GeofenceActivity, it.localizedMessage)
                        }
                        return@lookUpCurrentAddress
                    }
                    setAddressEditext(address)
                }
        }
    }

    /**
     * Play services is tried first; the LocationManager fallback runs when it yields no location
     * or fails, and cb receives null only when both have nothing.
     */
    @SuppressLint("MissingPermission")
    private fun getLastLocation(ctx: Context, cb: (Location?) -> Unit) {

        // Use Google Play services location API
        getLastLocationByGoogleAPI(ctx) { loc ->

            if (loc == null) {
                // Use native API
                cb(getLastLocationByNativeMethod(ctx))
                return@getLastLocationByGoogleAPI
            }
            cb(loc)
        }

    }

    @SuppressLint("MissingPermission")
    private fun getLastLocationByGoogleAPI(ctx: Context, cb: (Location?) -> Unit) {
        val fusedLocationClient: FusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(ctx)
        val task = fusedLocationClient.lastLocation
        // A null task is reported as no location so the native fallback still runs.
        if (task == null) {
            cb(null)
            return
        }
        // Success and failure each call cb once, so the caller sees exactly one result.
        task.addOnSuccessListener { location: Location? ->
            // Got last known location. In some rare situations this can be null.
            cb(location)
        }
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    cb(null)
                }
            })
    }

    @SuppressLint("MissingPermission")
    private fun getLastLocationByNativeMethod(ctx: Context): Location? {
        val lm: LocationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // With both providers disabled, or neither holding a fix, the result is null.
        var location: Location? = null
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }
        // the network provider, when enabled and holding a fix, takes precedence
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: location
        }

        return location

    }

    /**
     * Checks the device settings against a default LocationRequest; on a resolvable failure the
     * system dialog is shown and its answer arrives in onActivityResult with
     * LOCATION_SETTING_REQUEST_CODE, while other failures are dropped.
     */
    private fun enableDeviceLocationSetting(ctx: Context) {

        val locationRequest = LocationRequest()
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        LocationServices.getSettingsClient(ctx)
            .checkLocationSettings(builder.build())
            .addOnSuccessListener { }
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(err: Exception) {
                    if (err is ResolvableApiException) {
                        try {
                            err.startResolutionForResult(
                                this@GeofenceActivity,
                                LOCATION_SETTING_REQUEST_CODE
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            // the settings dialog could not be shown; ignore
                        }
                    }
                }
            })
    }


    /**
     * Empty provider callbacks so the anonymous listeners below only need onLocationChanged.
     */
    abstract class LocationUpdateListener : LocationListener {
        override fun onProviderDisabled(provider: String?) {
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK from the settings dialog requests a fresh fix; the network provider is
        // preferred, and GPS is used only when network is disabled.
        if (requestCode == LOCATION_SETTING_REQUEST_CODE && resultCode == AppCompatActivity.RESULT_OK) {
            if (!checkPermission()) {
                return;
            }
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // request a location update from the available provider
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Updates at most every 100 ms or 100 m; a null fix keeps the listener registered.
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    100,
                    100F,
                    object: LocationUpdateListener() {
                        override fun onLocationChanged(location: Location?) {
                            if (location == null) {
                                Log.d("GeofenceActivity", "onLocationChanged: null")
                                return
                            }
                            Log.d("GeofenceActivity", "onLocationChanged: (${location.latitude}, ${location.longitude})")
                            // The listener unregisters itself after the first real fix, so each
                            // request leads to a single address lookup.
                            lm.removeUpdates(this)

                            this@GeofenceActivity.setLocationAddress(location)

                        }
                    })

            }else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    100,
                    100F,
                    object: LocationUpdateListener() {
                        override fun onLocationChanged(location: Location?) {
                            if (location == null) {
                                Log.d("GeofenceActivity", "onLocationChanged: null")
                                return
                            }
                            Log.d("GeofenceActivity", "onLocationChanged: (${location.latitude}, ${location.longitude})")
                            // Same one-shot rule as the network listener.
                            lm.removeUpdates(this)

                            this@GeofenceActivity.setLocationAddress(location)

                        }
                    })

            }

        }
    }

    /**
     * Replaces any dialog still showing, so repeated submits never stack dialogs.
     */
    private fun showLoading(message: String) {
        if (loadingAlert != null) {
            this.dismissLoading()
        }

        loadingAlert = AlertDialog.Builder(this)
            .setMessage(message)
            .setCancelable(false)
            .show()
    }

    private fun dismissLoading() {
        // Clearing the field lets a later showLoading start fresh and makes a second dismiss a
        // no-op.
        loadingAlert?.apply {
            dismiss()
            loadingAlert = null
        }
    }

    companion object {
        const val TAG = "GeofenceActivity"
        /**
         * Distances are in meters; each seek bar spans its MAX minus MIN.
         */
        const val LEAVE_MAX_DIST = 10000
        const val LEAVE_MIN_DIST = 500
        const val BACK_MAX_DIST = 50000
        const val BACK_MIN_DIST = 1000
        const val DEBUG_MODE_TRIGGER_COUNT = 5
        /**
         * Ties the settings resolution started in enableDeviceLocationSetting to its handling in
         * onActivityResult.
         */
        private const val LOCATION_SETTING_REQUEST_CODE = 101
    }
}
