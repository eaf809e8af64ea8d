/*
 * Specializes the base Wi-Fi setup screen with this flavor's password dialog layout and cancel
 * buttons. It also rewrites outgoing intents so that the base search and device screens open as
 * this flavor's subclasses. Both startActivity and startActivityForResult pass the intent through
 * changeTargetActivity before handing it to the base class.
 */
package com.norsatra.flavor.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import tw.rendalia.orbis.R

class DeviceAPSettingActivity : com.norsatra.frontier.activity.DeviceAPSettingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ?. call skips the wiring when the layout has no btn_cancel view.
        findViewById<View>(R.id.btn_cancel)?.run {
            setOnClickListener { onBackPressed() }
        }
    }

    /**
     * The fullscreen black theme makes the password dialog fill the screen, with the inflated
     * layout as its only content.
     */
    override fun getWifiPasswordDialog(): AlertDialog {
        val wifiPasswordDialog = AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .create()
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        wifiPasswordDialog.setView(inflater.inflate(R.layout.device_ap_setting_password_edit, null))
        return wifiPasswordDialog
    }

    override fun setupWifiPasswordDialog(dialog: AlertDialog, ssid: String, signal: Int) {
        // The base setup runs first, and then the layout's cancel button is bound to dismiss the
        // dialog.
        super.setupWifiPasswordDialog(dialog, ssid, signal)
        dialog.findViewById<View>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
    }


    override fun startActivity(intent: Intent?, options: Bundle?) {
        changeTargetActivity(intent);
        super.startActivity(intent, options)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        changeTargetActivity(intent);
        super.startActivityForResult(intent, requestCode, options)
    }

    // Redirects intents aimed at the base activities to this flavor's subclasses.
    private fun changeTargetActivity(intent: Intent?) {
        // A null intent, or one with no explicit component, gives a null class name, so it matches
        // neither branch and is passed on unchanged.
        val className = intent?.component?.className;
        if (className == com.norsatra.frontier.activity.SearchActivity::class.java.name) {
            intent?.setClass(this, SearchActivity::class.java)
        } else if (className == com.norsatra.frontier.activity.DeviceActivity::class.java.name && intent != null) {
            intent?.setClass(this, DeviceActivity::class.java)
        }
    }

    companion object {
        const val TARGET_SSID = "TARGET_SSID"
    }
}
