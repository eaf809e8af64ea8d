/*
 * Adds a cancel handler to the shared confirmation-code screen. It also redirects this screen's
 * startActivity launches of the shared LoginActivity to this package's LoginActivity.
 */
package com.norsatra.flavor.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import tw.rendalia.orbis.R

class ConfirmationCodeActivity : com.norsatra.frontier.activity.ConfirmationCodeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.btn_cancel).setOnClickListener {
            onBackPressed()
        }
    }

    override fun startActivity(intent: Intent?, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivity(intent, options)
    }

    /**
     * Other targets, and intents without a component, are started unchanged.
     */
    private fun changeTargetActivity(intent: Intent?) {
        val targetName = intent?.component?.className

        if (targetName == com.norsatra.frontier.activity.LoginActivity::class.java.name) {
            intent?.setClass(this, LoginActivity::class.java)
        }
    }
}
