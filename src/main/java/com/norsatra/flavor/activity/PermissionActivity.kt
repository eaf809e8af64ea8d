/*
 * Lets the user set notification and location choices through two pairs of agree/disagree
 * checkboxes, and opens the password and account screens. A tap on a row checks that box and
 * clears its partner. Notification choices go straight into a private preference file. On API 23
 * and up, location choices go through the runtime permission request or the app's settings page
 * instead. onResume rebuilds both pairs from stored state: the preference for notification, and
 * the live permission for location on API 23 and up.
 */
package com.norsatra.flavor.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.view.View
import android.widget.CheckBox
import com.norsatra.frontier.Util
import tw.rendalia.orbis.R

class PermissionActivity : Activity() {
    /**
     * Opened on first use, which comes after onCreate, in the click listeners and in onResume.
     */
    private val sp: SharedPreferences by lazy {
        getSharedPreferences(PERMISSION, Activity.MODE_PRIVATE)
    }

    /**
     * Nullable because findViewById may find nothing; every use goes through safe calls, so a
     * missing box is skipped.
     */
    private var agreeNotificationCheckBox: CheckBox? = null
    private var disagreeNotificationCheckBox: CheckBox? = null
    private var agreeLocationCheckBox: CheckBox? = null
    private var disagreeLocationCheckBox: CheckBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.restartAppIfPermissionIsRevoked(this)
        setContentView(R.layout.activity_permission)

        // First section
        agreeNotificationCheckBox = findViewById(R.id.checkbox1)
        disagreeNotificationCheckBox = findViewById(R.id.checkbox2)

        // Second section
        agreeLocationCheckBox = findViewById(R.id.checkbox3)
        disagreeLocationCheckBox = findViewById(R.id.checkbox4)

        (agreeNotificationCheckBox?.parent as View?)?.setOnClickListener {
            agreeNotificationCheckBox?.isChecked = true
            disagreeNotificationCheckBox?.isChecked = false

            // First section
            sp.edit().putBoolean(PERMISSION_NOTIFICATION, true).apply()
        }

        (disagreeNotificationCheckBox?.parent as View?)?.setOnClickListener {
            agreeNotificationCheckBox?.isChecked = false
            disagreeNotificationCheckBox?.isChecked = true

            // First section
            sp.edit().putBoolean(PERMISSION_NOTIFICATION, false).apply()
        }

        (agreeLocationCheckBox?.parent as View?)?.setOnClickListener {
            agreeLocationCheckBox?.isChecked = true
            disagreeLocationCheckBox?.isChecked = false
            // Second section
            // If api level higher than android m, apply permission first instead of only saving pref.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // No preference is written on this path, so the checked state set above lasts only
                // until onResume reads the real permission.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_CODE)
            } else {
                sp.edit().putBoolean(PERMISSION_LOCATION, true).apply()
            }
        }

        (disagreeLocationCheckBox?.parent as View?)?.setOnClickListener {
            agreeLocationCheckBox?.isChecked = false
            disagreeLocationCheckBox?.isChecked = true
            // Jump to setting page to let user open permission manually.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // Nothing is stored here either; onResume shows whatever permission state the user
                // leaves in settings.
                openDetailSetting()
            } else {
                sp.edit().putBoolean(PERMISSION_LOCATION, false).apply()
            }
        }

        findViewById<View>(R.id.forgot_password).setOnClickListener {
            startActivity(Intent(this, ForgetPasswordActivity::class.java))
        }

        findViewById<View>(R.id.delete_account).setOnClickListener {
            startActivity(Intent(this, DeleteAccountActivity::class.java))
        }

        // Opens the same screen as forgot_password.
        findViewById<View>(R.id.change_password).setOnClickListener {
            startActivity(Intent(this, ForgetPasswordActivity::class.java))
        }

        findViewById<View>(R.id.btn_cancel).setOnClickListener {
            finish()
        }
    }

    /**
     * Any failure to start the settings page is swallowed, so the click only flips the boxes.
     */
    private fun openDetailSetting(){
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        } catch (e: Exception){
            // Ignored when the settings page can't be opened.
        }
    }

    private fun checkNotificationPermission(): Boolean {
        return sp.getBoolean(PERMISSION_NOTIFICATION, false)
    }

    private fun checkLocationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up the runtime permission wins over any stored PERMISSION_LOCATION
            // value.
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            // If api level lower than android m, only return sp.getBoolean.
            sp.getBoolean(PERMISSION_LOCATION, false)
        }
    }

    override fun onResume() {
        super.onResume()

        // First section
        val isNotificationAllowed = checkNotificationPermission()
        agreeNotificationCheckBox?.isChecked = isNotificationAllowed
        // Keep the opposite box in sync
        disagreeNotificationCheckBox?.isChecked = !isNotificationAllowed

        // Second section
        val isLocationAllowed = checkLocationPermission()
        agreeLocationCheckBox?.isChecked = isLocationAllowed
        // Keep the opposite box in sync
        disagreeLocationCheckBox?.isChecked = !isLocationAllowed

    }

    companion object {
        /**
         * Name of the preference file that holds both keys below; reads default to false when a
         * key is absent.
         */
        const val PERMISSION = "PERMISSION"

        const val PERMISSION_NOTIFICATION = "PERMISSION_NOTIFICATION"
        const val PERMISSION_LOCATION = "PERMISSION_LOC"

        /**
         * Request code passed to requestPermissions for the location request.
         */
        private const val REQ_CODE = 111
    }

}
