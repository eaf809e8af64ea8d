/*
 * Extends the base reset-with-code screen with a cancel button, two show/hide password toggles and
 * its own reset flow. A tap on the reset button reads the code and both passwords and checks them
 * locally. It then calls resetPasswordWithToken, which shows a non-cancelable spinner and asks
 * AccountManager to reset the password. Success dismisses the spinner, shows a toast, sets a
 * static flag on the base LoginActivity and opens this package's LoginActivity. Failure dismisses
 * the spinner and shows a translated error. startActivity is overridden so that any launch of the
 * base LoginActivity is redirected to the local one.
 */
package com.norsatra.flavor.activity

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.norsatra.frontier.util.AccountManager
import com.norsatra.frontier.util.ErrorListener
import com.norsatra.frontier.util.ErrorMessageTranslator
import com.norsatra.frontier.util.SuccessListener
import com.norsatra.frontier.Util
import com.norsatra.frontier.view.SafeProgressDialog
import tw.rendalia.norsatra.AlertHelper
import tw.rendalia.orbis.R

class ResetPasswordWithCodeActivity : com.norsatra.frontier.activity.ResetPasswordWithCodeActivity() {
    /**
     * super runs first, so the reset-button listener set below replaces any listener the base put
     * on that same button.
     */
    override fun setViewListener() {
        super.setViewListener()

        findViewById<View>(R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@ResetPasswordWithCodeActivity.onBackPressed()
            }
        })

        findViewById<View>(R.id.show_password1).setOnClickListener (object: View.OnClickListener{
            override fun onClick(view: View?) {
                val imageView = view as ImageView
                val passwordEditText = edittextResetPasswordInput
                // A null transformation method means the text shows in clear. Each tap switches
                // between clear and masked text and swaps the icon to match.
                if (passwordEditText.transformationMethod == null) {
                    passwordEditText.transformationMethod = PasswordTransformationMethod()
                    imageView.setImageResource(R.drawable.eye_hide)
                } else {
                    passwordEditText.transformationMethod = null
                    imageView.setImageResource(R.drawable.eye_show)
                }
                // Moves the cursor to the end so it stays after the last character once the text
                // is redrawn with the new transformation.
                passwordEditText.setSelection(passwordEditText.text.toString().length)
            }
        })

        findViewById<View>(R.id.show_password2).setOnClickListener (object: View.OnClickListener {
            override fun onClick(view: View?) {
                val imageView = view as ImageView
                // Same toggle as above, applied to the confirmation field.
                val passwordEditText = edittextResetConfirmPasswordInput
                if (passwordEditText.transformationMethod == null) {
                    passwordEditText.transformationMethod = PasswordTransformationMethod()
                    imageView.setImageResource(R.drawable.eye_hide)
                } else {
                    passwordEditText.transformationMethod = null
                    imageView.setImageResource(R.drawable.eye_show)
                }
                passwordEditText.setSelection(passwordEditText.text.toString().length)
            }
        })

        buttonResetPassword.setOnClickListener (object: View.OnClickListener {
            override fun onClick(view: View?) {
                val password = edittextResetPasswordInput.text.toString().trim()
                val confirmPassword = edittextResetConfirmPasswordInput.text.toString().trim()
                val resetToken = edittextResetCodeInput.text.toString().trim()
                // The values are trimmed, so spaces around them are ignored. The empty alert fires
                // only when both fields are blank. If just one is blank, for example "" against
                // "abc", the mismatch check below catches it.
                if (password.isEmpty() && confirmPassword.isEmpty()) {
                    AlertHelper.showErrorAlert(this@ResetPasswordWithCodeActivity, R.string.sign_column_is_empty)
                    return
                }
                if (password != confirmPassword) {
                    AlertHelper.showErrorAlert(this@ResetPasswordWithCodeActivity, R.string.sign_password_confirm_ver_is_error)
                    return
                }
                // The code field is sent trimmed, and it gets no local check here.
                resetPasswordWithToken(password, resetToken)
            }
        })
    }

    override fun resetPasswordWithToken(password: String?, token: String?) {
        mProgress = SafeProgressDialog(this)
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        mProgress.setMessage(resources.getText(R.string.progress_loading))
        mProgress.setCancelable(false)
        mProgress.show()

        // The !! assertions throw if either argument is null. The click handler above always
        // passes non-null strings.
        AccountManager.instance.resetPassword(token!!, password!!, object : SuccessListener<Void> {
            override fun onSuccess(data: Void?) {
                this@ResetPasswordWithCodeActivity.mProgress.dismiss()
                Toast.makeText(this@ResetPasswordWithCodeActivity, R.string.forgot_confirm_success, Toast.LENGTH_LONG).show()

                // The flag is set on the base class before the navigation, so it is already true
                // when the login screen starts.
                com.norsatra.frontier.activity.LoginActivity.resetPasswordWithTokenConfirmed = true
                val intent = Intent(this@ResetPasswordWithCodeActivity, LoginActivity::class.java)
                this@ResetPasswordWithCodeActivity.startActivity(intent)
                finish()
            }
        }, object: ErrorListener {
            override fun onError(error: Exception) {
                this@ResetPasswordWithCodeActivity.mProgress.dismiss()
                // The error's detail lines are mapped to user-facing text before it is
                // shown.
                AlertHelper.showErrorAlert(this@ResetPasswordWithCodeActivity, ErrorMessageTranslator.translate(Util.detailMessage(error)))
            }
        })
    }

    /**
     * Activity's one-argument startActivity forwards here with null options. Because of this, the
     * launch in the success callback and any launches from the base class all pass through the
     * redirect.
     */
    override fun startActivity(intent: Intent?, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivity(intent, options)
    }

    private fun changeTargetActivity(intent: Intent?) {
        val targetActivityName = intent?.component?.className
        // Only an intent whose explicit component is the base LoginActivity is retargeted. An
        // implicit intent has no component and passes through unchanged.
        if (targetActivityName == com.norsatra.frontier.activity.LoginActivity::class.java.name) {
            intent?.setClass(this, LoginActivity::class.java)
        }
    }

}
