/*
 * Launch screen that sends any start of the shared frontier LoginActivity to this package's
 * LoginActivity by rewriting the intent's class first, and returns true from isPortrait to the
 * base class.
 */
package com.norsatra.flavor.activity

import android.content.Intent

class LogoActivity : com.norsatra.frontier.activity.LogoActivity() {
    override fun startActivity(intent: Intent?) {
        changeTargetActivity(intent)
        super.startActivity(intent)
    }

    private fun changeTargetActivity(intent: Intent?){
        val targetClassName = intent?.component?.className
        if (targetClassName == com.norsatra.frontier.activity.LoginActivity::class.java.name){
            intent?.setClass(this, LoginActivity::class.java)
        }
    }

    override fun isPortrait(): Boolean {
        return true
    }
}
