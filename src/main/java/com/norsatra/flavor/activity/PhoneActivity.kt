/*
 * Shows a phone number and, on confirm, opens the dialer with the TextView's current text as a
 * tel: URI, so the user still places the call.
 */
package com.norsatra.flavor.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.norsatra.frontier.Util
import tw.rendalia.orbis.R

class PhoneActivity : Activity() {
    /**
     * Looked up lazily on first use, which comes after setContentView in onCreate.
     */
    private val phoneTv: TextView by lazy { findViewById<TextView>(R.id.call) }
    private val confirmBtn: View by lazy { findViewById<View>(R.id.btn_confirm) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.restartAppIfPermissionIsRevoked(this)
        setContentView(R.layout.activity_phone)
        initBar(this)

        confirmBtn.setOnClickListener {
            call()
        }
    }

    private fun call() {
        val number = phoneTv.text.toString()
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)))
    }
}
