/*
 * Sends starts of the shared four- and six-period setting screens to this package's subclasses.
 * Both startActivity and startActivityForResult rewrite the intent's target class before the base
 * class launches it.
 */
package com.norsatra.flavor.activity

import android.content.Intent
import android.os.Bundle

class ProgramTypeAActivity : com.norsatra.frontier.activity.ProgramTypeAActivity() {
    override fun startActivity(intent: Intent?, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivity(intent, options)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * Intents without a component, or aimed at any other class, pass through unchanged.
     */
    private fun changeTargetActivity(intent: Intent?){
        val targetClassName = intent?.component?.className
        if (targetClassName == com.norsatra.frontier.activity.Program4SettingActivity::class.java.name){
            intent?.setClass(this, Program4SettingActivity::class.java)
        } else if (targetClassName == com.norsatra.frontier.activity.Program6SettingActivity::class.java.name) {
            intent?.setClass(this, Program6SettingActivity::class.java)
        }
    }
}
