/*
 * Extends the shared account screen so that sign-up first passes through ConfirmActivity. Launches
 * that target the shared sign-up, confirmation-code or resend-email classes are redirected to the
 * same-named classes in this package. Both startActivity and startActivityForResult rewrite the
 * intent before passing it on, so launches made by the superclass are redirected as well.
 */
package com.norsatra.flavor.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.norsatra.frontier.util.AccountManager
import tw.rendalia.orbis.R

class AccountOperationActivity : com.norsatra.frontier.activity.AccountOperationActivity() {

    /**
     * This request code ties the ConfirmActivity result back to onActivityResult.
     */
    private val REQ_CODE = 101
    override fun initView() {
        super.initView()
        findViewById<View>(R.id.button_account_change_password).setOnClickListener {
            Toast.makeText(this, "CAMBIO PASSWORD", Toast.LENGTH_SHORT).show()
        }

        findViewById<View>(R.id.btn_cancel).setOnClickListener {
            onBackPressed()
        }

        // Replaces the base sign-up handler, so the sign-up screen opens only after
        // ConfirmActivity returns RESULT_OK.
        btnSignUp.setOnClickListener {
            startActivityForResult(Intent(this, ConfirmActivity::class.java), REQ_CODE)
        }
    }

    //ConfirmActivity 确认后跳转到 SignUpActivity，并传递是否允许支持的标志
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_CODE && resultCode == Activity.RESULT_OK) {
            val intent = Intent(this, SignUpActivity::class.java)
            // If data is absent or the flag is false, the extra is left unset rather than put as
            // false.
            if (data != null && data.getBooleanExtra(AccountManager.allowSupportedKey, false)) {
                intent.putExtra(AccountManager.allowSupportedKey, true)
            }
            startActivity(intent)
        }
    }

    override fun startActivity(intent: Intent?, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivity(intent, options)
    }

    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * Targets are matched by fully qualified class name. Intents without a component, and any
     * other target, pass through unchanged.
     */
    private fun changeTargetActivity(intent: Intent?) {
        val targetName = intent?.component?.className

        if (targetName == com.norsatra.frontier.activity.SignUpActivity::class.java.name) {
            intent?.setClass(this, SignUpActivity::class.java)
        } else if (targetName == com.norsatra.frontier.activity.ConfirmationCodeActivity::class.java.name) {
            intent?.setClass(this, ConfirmationCodeActivity::class.java)
        } else if (targetName == com.norsatra.frontier.activity.ResendEmailActivity::class.java.name) {
            intent?.setClass(this, ResendEmailActivity::class.java)
        }
    }
}
