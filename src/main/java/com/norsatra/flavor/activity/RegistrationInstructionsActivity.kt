/*
 * Shows a fixed registration-instructions layout beneath the status bar set up by Util, with one
 * exit button that leads to the login screen.
 */
package com.norsatra.flavor.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.norsatra.frontier.Util
import tw.rendalia.orbis.R

class RegistrationInstructionsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.displayStatusBar(window)
        setContentView(R.layout.activity_registration_instructions)

        //component setting
        val backToLoginButton = findViewById<View>(R.id.btn_exit);
        // The safe call skips wiring the listener if the layout has no view with this id.
        backToLoginButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@RegistrationInstructionsActivity, LoginActivity::class.java)
                this@RegistrationInstructionsActivity.startActivity(intent)
                // Finishing after the launch drops this screen from the back stack, so back on the
                // login screen does not return here.
                finish()
            }
        })
    }
}
