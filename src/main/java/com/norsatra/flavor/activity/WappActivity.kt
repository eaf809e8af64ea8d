/*
 * Opens a WhatsApp chat with the number shown on the screen when the confirm button is tapped. If
 * WhatsApp is not installed, it sends the user to its store page instead. Otherwise it builds a
 * text-send intent aimed at the WhatsApp package, with a jid built from the displayed number and a
 * greeting.
 */
package com.norsatra.flavor.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.norsatra.frontier.Util

import tw.rendalia.orbis.R

class WappActivity : Activity() {

    companion object {
        const val TAG = "PortraitWappActivity"
    }

    /**
     * The lazy views are looked up on first access, which must come after setContentView; onCreate
     * only touches confirmBtn after the layout is set.
     */
    private val phoneTv by lazy { findViewById<TextView>(R.id.call) }
    private val confirmBtn by lazy { findViewById<View>(R.id.btn_confirm) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before the layout is set, so the permission check comes first on every create.
        Util.restartAppIfPermissionIsRevoked(this)
        setContentView(R.layout.activity_wapp)

        initBar(this)
        confirmBtn.setOnClickListener { call() }
    }

    private fun call() {
        if (!isInstalled("com.whatsapp")) {
            try
            {
                // The market URI needs a store app to handle it; if none does, the catch shows a
                // toast and logs a warning.
                val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.whatsapp"))
                startActivity(marketIntent)
            } catch (exception: Exception) {
                Toast.makeText(this, "Play store is not installed", Toast.LENGTH_SHORT).show()
                Log.w(TAG, "Play store is not installed")
            }

            // Returns after the store attempt, so no chat intent is built when WhatsApp is
            // missing.
            return
        }

        val packName = "com.whatsapp"
        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.type = "text/plain"
        i.setPackage(packName)
        i.putExtra("jid", phoneTv.text.toString().removePrefix("+").replace(" ", "") + "@s.whatsapp.net") //phone without "+" prefix
        i.putExtra(Intent.EXTRA_TEXT, "Hi")

        try {
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            // Covers the case where the package exists but has no activity that accepts this send
            // intent.
            Toast.makeText(this, "no whatsapp?", Toast.LENGTH_SHORT).show()
        }

    }

    private fun isInstalled(packageName: String): Boolean {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        } catch (e: Exception) {
            // Any failure, including an unknown package name, is treated as not installed.
            return false
        }
        return true
    }
}
