/*
 * Extends the base settings screen with an account button that opens PermissionActivity and a
 * geofence button that depends on fine-location permission. Without the permission, the geofence
 * icon is drawn in greyscale and a tap requests the permission. Once it is granted, the result
 * callback recolours the icon and opens GeofenceActivity. The screen also refreshes the
 * device-name label whenever a launched activity returns.
 */
package com.norsatra.flavor.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import tw.rendalia.orbis.R

class SettingActivity : com.norsatra.frontier.activity.SettingActivity() {
    companion object {
        /**
         * Checked in onRequestPermissionsResult to tell this permission request apart from any
         * other.
         */
        const val LOCATION_PERMISSION_REQ_CODE = 1234
    }

    /**
     * Assigned in findViewsById. Reading either field before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var accountImageButton: ImageView
    lateinit var geofenceImageButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBar(this);
    }

    override fun findViewsById() {
        super.findViewsById()
        accountImageButton = findViewById(R.id.account_image_button)
        geofenceImageButton = findViewById(R.id.conversion_image_button)
    }

    override fun setButtonImages() {
        super.setButtonImages()
        // The grant state is checked on every call, so the icon follows the current permission.
        if (checkPermission()) {
            geofenceImageButton.colorFilter = null
        } else {
            val matrix = ColorMatrix()
            // Zero saturation removes all colour, which gives the greyed-out look.
            matrix.setSaturation(0f)

            val filter = ColorMatrixColorFilter(matrix)
            geofenceImageButton.colorFilter = filter
        }
    }

    override fun setOnListener() {
        super.setOnListener()
        accountImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@SettingActivity, PermissionActivity::class.java)
                startActivity(intent)
            }
        })
        geofenceImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkPermission()) {
                    gotoGeofenceActivity()
                } else {
                    requestPermission()
                }
            }
        })
    }

    private fun gotoGeofenceActivity() {
        val intent = Intent(this@SettingActivity, GeofenceActivity::class.java)
        putExtra(intent)
        startActivity(intent)
    }

    /**
     * The label is refreshed for every returning activity, whatever the request code or result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // refresh the shown device name
        val deviceNametextView = findViewById<TextView>(R.id.device_name_text_view)
        deviceNametextView.text = deviceName
    }

    private fun requestPermission() {
        // Builds a one-element array that holds the fine-location permission.
        ActivityCompat.requestPermissions(this, Array(1) { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_PERMISSION_REQ_CODE)
    }

    private fun checkPermission(): Boolean {
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults means the request was interrupted, so nothing happens. A denial
        // also leaves the icon grey and keeps the user on this screen.
        if (requestCode == LOCATION_PERMISSION_REQ_CODE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setButtonImages()
                gotoGeofenceActivity()
            }
        }
    }
}
