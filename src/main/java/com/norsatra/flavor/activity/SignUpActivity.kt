/*
 * Handles sign-up for this flavor on top of the frontier sign-up screen. onCreate reads an
 * allow-support flag from the launching intent. setViewListener adds show/hide toggles for both
 * password fields and a cancel button. onSignUpButtonClick validates the form, then shows a
 * blocking spinner and calls userSignUp. onSignUpSuccess stores the flag under a per-account key
 * and moves on to the registration instructions, and startActivity sends any launch of the
 * frontier LoginActivity to the flavor LoginActivity instead.
 */
package com.norsatra.flavor.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.ImageView

import com.norsatra.frontier.util.AccountManager
import com.norsatra.frontier.view.SafeProgressDialog

import tw.rendalia.norsatra.AlertHelper
import tw.rendalia.orbis.R

class SignUpActivity : com.norsatra.frontier.activity.SignUpActivity() {

    /**
     * Starts as false and is overwritten in onCreate from the launching intent; onSignUpSuccess
     * later saves whatever value it holds.
     */
    var allowSupport = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra gives false, so support stays off unless the caller sets it.
        allowSupport = intent.getBooleanExtra(AccountManager.allowSupportedKey, false)
    }

    override fun setViewListener() {
        super.setViewListener()
        // A null transformation means the password is currently visible, so the first branch hides
        // it and shows the eye_hide icon; the other branch reveals the text.
        findViewById<View>(R.id.show_password1).setOnClickListener { view ->
            val button = view as ImageView
            val editText = edittextSignupPasswordInput

            if (editText.transformationMethod == null) {
                editText.transformationMethod = PasswordTransformationMethod()
                button.setImageResource(R.drawable.eye_hide)
            } else {
                editText.transformationMethod = null
                button.setImageResource(R.drawable.eye_show)
            }
            // Puts the cursor after the last character, so typing continues at the end after the
            // toggle.
            editText.setSelection(editText.text.toString().length)
        }
        // Same toggle as above, applied to the confirmation field with its own button.
        findViewById<View>(R.id.show_password2).setOnClickListener { view ->
            val button = view as ImageView
            val editText = edittextSignupConfirmPasswordInput
            if (editText.transformationMethod == null) {
                editText.transformationMethod = PasswordTransformationMethod()
                button.setImageResource(R.drawable.eye_hide)
            } else {
                editText.transformationMethod = null
                button.setImageResource(R.drawable.eye_show)
            }
            editText.setSelection(editText.text.toString().length)
        }

        // Cancel acts exactly like the back key.
        findViewById<View>(R.id.btn_cancel).setOnClickListener { onBackPressed() }
    }

    override fun onSignUpButtonClick() {

        // Every field is trimmed, so input of only spaces counts as empty and surrounding spaces
        // are ignored when the passwords are compared.
        val account = edittextSignupAccountInput.text.toString().trim()
        val password = edittextSignupPasswordInput.text.toString().trim()
        val confirmPassword = edittextSignupConfirmPasswordInput.text.toString().trim()
        val lastname = edittextSignupLastNameInput.text.toString().trim()
        val firstname = edittextSignupFirstNameInput.text.toString().trim()
        val country = edittextSignupCountryInput.text.toString().trim()

        // The checks run in order: empty fields, then e-mail format, then password match. The
        // first failure shows its alert and returns, so each tap reports at most one error.
        if (account.isEmpty() || password.isEmpty() || confirmPassword.isEmpty() || lastname.isEmpty() || firstname.isEmpty() || country.isEmpty()) {
            AlertHelper.showErrorAlert(this@SignUpActivity, R.string.sign_column_is_empty)
            return
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
            AlertHelper.showErrorAlert(this@SignUpActivity, R.string.sign_account_ver_is_not_email)
            edittextSignupAccountInput.requestFocus()
            return
        }

        if (password != confirmPassword) {
            AlertHelper.showErrorAlert(this@SignUpActivity, R.string.sign_password_confirm_ver_is_error)
            edittextSignupConfirmPasswordInput.requestFocus()
            return
        }

        // The spinner cannot be cancelled by the user and is stored in the base-class field
        // mProgress.
        mProgress = SafeProgressDialog(this@SignUpActivity)
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        mProgress.setMessage(resources.getText(R.string.progress_loading))
        mProgress.setCancelable(false)
        mProgress.show()
        // userSignUp is reached only after all three checks pass and the spinner is showing.
        userSignUp()
    }

    override fun onSignUpSuccess() {
        // The account is read again from the field, so the preference key uses whatever the field
        // holds at this moment.
        val account = edittextSignupAccountInput.text.toString().trim()

        getSharedPreferences(PermissionActivity.PERMISSION, Context.MODE_PRIVATE)?.edit()?.putBoolean("${AccountManager.allowSupportedKey}_$account", allowSupport)?.apply()
        val message = getString(R.string.sign_success)
        // The alert has an empty title, and its button callback opens
        // RegistrationInstructionsActivity and then finishes this screen.
        AlertHelper.showAlert(this@SignUpActivity, "", message) { _, _ ->
            val intent = Intent(this@SignUpActivity, RegistrationInstructionsActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Calls through this overload pass through the redirect before launching, including
     * startActivity(intent), which Activity delegates here.
     */
    override fun startActivity(intent: Intent?, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivity(intent, options)
    }

    /**
     * Only an intent aimed at the frontier LoginActivity is retargeted, and its extras and flags
     * stay on the same intent. A null intent, a missing component or any other target is left as
     * it is.
     */
    private fun changeTargetActivity(intent: Intent?) {
        if (intent?.component?.className == com.norsatra.frontier.activity.LoginActivity::class.java.name) {
            intent?.setClass(this, com.norsatra.flavor.activity.LoginActivity::class.java)
        }
    }
}
