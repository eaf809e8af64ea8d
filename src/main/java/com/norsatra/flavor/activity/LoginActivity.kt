/*
 * Extends the shared login screen with a cancel button that opens DeleteAccountActivity. It also
 * reroutes activity starts so that base-package screens open as this package's subclasses. Because
 * startActivity(intent, options) is overridden, plain startActivity(intent) calls, including any
 * made by the base class, pass through changeTargetActivity first.
 */
package com.norsatra.flavor.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.norsatra.frontier.activity.AccountOperationActivity
import com.norsatra.frontier.activity.DeviceActivity
import com.norsatra.frontier.activity.ForgetPasswordActivity
import tw.rendalia.orbis.R

class LoginActivity : com.norsatra.frontier.activity.LoginActivity() {

    private var buttonLoginCancel: View? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("LoginActivity","orbis start scanner service")

    }

    override fun findViews() {
        super.findViews()
        // If the layout lacks this id the field stays null, and no cancel listener is set.
        buttonLoginCancel = findViewById(R.id.button_login_cancel)
    }

    override fun setViewListener() {
        super.setViewListener()
        buttonLoginCancel?.setOnClickListener {
            val intent= Intent(this, DeleteAccountActivity::class.java)
            startActivity(intent);
        }
    }

    override fun startActivity(intent: Intent?, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivity(intent, options)
    }

    // Redirects intents aimed at the base activities to this flavor's subclasses
    private fun changeTargetActivity(intent: Intent?) {
        // A null intent or one without an explicit component gives a null target, matches no
        // branch and passes through unchanged. For example, an intent for frontier's
        // DeviceActivity is switched to the flavor DeviceActivity with its extras kept.
        val target = intent?.component?.className
        when (target) {
            AccountOperationActivity::class.java.name -> {
                intent?.setClass(this, com.norsatra.flavor.activity.AccountOperationActivity::class.java)
            }

            ForgetPasswordActivity::class.java.name -> {
                intent?.setClass(this, com.norsatra.flavor.activity.ForgetPasswordActivity::class.java)
            }

            DeviceActivity::class.java.name -> {
                intent?.setClass(this, com.norsatra.flavor.activity.DeviceActivity::class.java)
            }

        }

    }

}
