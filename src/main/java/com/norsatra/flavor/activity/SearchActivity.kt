/*
 * Reuses the portrait search screen and rewrites outgoing explicit intents, so launches of the
 * base DeviceAPSettingActivity and DeviceActivity open this package's subclasses instead.
 */
package com.norsatra.flavor.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import com.norsatra.frontier.activity.portrait.PortraitSearchActivity

class SearchActivity : PortraitSearchActivity() {
    override fun startActivity(intent: Intent?, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivity(intent, options)
    }

    /**
     * Activity's two-argument startActivityForResult forwards to this three-argument form, so
     * launches that expect a result are redirected too.
     */
    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * An intent naming any other class, or with no component, is left as it is.
     */
    private fun changeTargetActivity(intent: Intent?) {
        val targetActivityName = intent?.component?.className
        if (targetActivityName == com.norsatra.frontier.activity.DeviceAPSettingActivity::class.java.name) {
            intent?.setClass(this, DeviceAPSettingActivity::class.java)
        } else if (targetActivityName == com.norsatra.frontier.activity.DeviceActivity::class.java.name) {
            intent?.setClass(this, DeviceActivity::class.java)
        }
    }
}
