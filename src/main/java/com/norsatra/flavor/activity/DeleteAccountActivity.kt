/*
 * Collects an email and password, checks the email's format locally, and asks AccountManager to
 * delete the matching account while a spinner is shown. The confirm button feeds deleteAccount,
 * which either shows a format error or opens the progress dialog through showLoading and passes
 * success and error listeners to AccountManager. Both listeners dismiss that dialog before showing
 * their alert, and only the success alert's button closes the activity. The other buttons open
 * password reset, close the screen, or toggle whether the password is masked.
 */
package com.norsatra.flavor.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.aylanetworks.aylasdk.error.AylaError
import com.norsatra.frontier.Util
import com.norsatra.frontier.util.AccountManager
import com.norsatra.frontier.util.ErrorListener
import com.norsatra.frontier.util.ErrorMessageTranslator
import com.norsatra.frontier.util.SuccessListener
import com.norsatra.frontier.view.SafeProgressDialog
import tw.rendalia.norsatra.AlertHelper
import tw.rendalia.orbis.R

class DeleteAccountActivity : Activity() {

    /**
     * Holds the dialog most recently made by showLoading so the asynchronous listeners can dismiss
     * it; it stays null until the first request starts.
     */
    var mProgress: SafeProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView, so the check happens before any view of this screen is
        // built.
        Util.restartAppIfPermissionIsRevoked(this)

        setContentView(R.layout.activity_delete_account)
        // Both fields are read at click time, so the values sent are whatever the fields hold when
        // confirm is pressed.
        findViewById<View>(R.id.btn_confirm).setOnClickListener { v ->
            val account = (findViewById<View>(R.id.edittext_login_account) as EditText).text.toString()
            val password = (findViewById<View>(R.id.edittext_login_password) as EditText).text.toString()

            deleteAccount(account, password)

        }

        findViewById<View>(R.id.button_login_forget).setOnClickListener { v ->
            val intent = Intent(
                    this@DeleteAccountActivity, ResetPasswordWithCodeActivity::class.java)
            startActivity(intent)
        }

        findViewById<View>(R.id.btn_cancel).setOnClickListener { finish() }
        findViewById<View>(R.id.show_password).setOnClickListener { v ->
            val imageView = v as ImageView
            val passwordEditText = findViewById<View>(R.id.edittext_login_password) as EditText
            // A null transformation means the password is currently shown as plain text, so this
            // branch masks it and shows eye_hide; the other branch unmasks it and shows eye_show.
            if (passwordEditText.transformationMethod == null) {
                passwordEditText.transformationMethod = PasswordTransformationMethod()
                imageView.setImageResource(R.drawable.eye_hide)
            } else {
                passwordEditText.transformationMethod = null
                imageView.setImageResource(R.drawable.eye_show)
            }
            // Puts the cursor after the last character after the masking change, for example at
            // position 8 for an eight-character password.
            passwordEditText.setSelection(passwordEditText.text.toString().length)
        }
    }

    private fun deleteAccount(account: String, password: String) {
        when {
            // An address that fails the platform email pattern shows an error, and no request is
            // sent and no spinner is opened.
            !Patterns.EMAIL_ADDRESS.matcher(account).matches() ->
                AlertHelper.showErrorAlert(this, R.string.login_account_must_be_valid_email)
            else -> {
                showLoading()
                AccountManager.instance.deleteAccount(account, password, object : SuccessListener<Void> {
                    override fun onSuccess(data: Void?) {
                        mProgress?.dismiss()
                        // The alert's button finishes the activity, so the screen stays open until
                        // the user acknowledges the deletion.
                        AlertHelper.showAlert(this@DeleteAccountActivity, "", getString(R.string.you_have_delete_your_account),
                                DialogInterface.OnClickListener { _, _ -> finish() })
                    }
                }, object : ErrorListener {
                    override fun onError(error: Exception) {
                        mProgress?.dismiss()
                        when {
                            // An authentication failure shows the input-error message directly,
                            // and any other error shows the translated form of its own message.
                            error is AylaError && error.errorType == AylaError.ErrorType.AuthError ->
                                AlertHelper.showErrorAlert(this@DeleteAccountActivity, R.string.login_input_error)
                            else ->
                                AlertHelper.showErrorAlert(this@DeleteAccountActivity, ErrorMessageTranslator.translate(Util.detailMessage(error)))
                        }
                    }
                })
            }
        }
    }

    private fun showLoading() {
        mProgress = SafeProgressDialog(this@DeleteAccountActivity)
        mProgress?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        mProgress?.setMessage(resources.getText(R.string.progress_loading))
        // The user cannot cancel the dialog, so it stays until one of the two listeners dismisses
        // it.
        mProgress?.setCancelable(false)
        mProgress?.show()
    }

    companion object {
        const val TAG = "DeleteAccountActivity"
    }
}
