/*
 * Portrait main screen that makes the boost and override buttons clickable after the parent shows
 * their state. Back navigation opens the device list, releases the wake lock and finishes this
 * screen.
 */
package com.norsatra.frontier.activity.portrait

import android.content.Intent
import com.norsatra.frontier.activity.DeviceActivity
import com.norsatra.frontier.activity.MainActivity

open class PortraitMainActivity : MainActivity() {
    override fun showboost(hours: Int) {
        super.showboost(hours)
        boostImageButton!!.isClickable = (true)
    }

    override fun showOverride(isOn: Boolean?) {
        super.showOverride(isOn)
        overrideImageButton!!.isClickable = (true)
    }

    override fun onBackPressed() {
        val intent = Intent(this@PortraitMainActivity, DeviceActivity::class.java)
        startActivity(intent)

        // The lock is released once and the field set to null, so a later back press does not
        // release it again.
        if (m_wakeLock != null) {
            m_wakeLock!!.release()
            m_wakeLock = null
        }

        finish()

        return
    }
}
