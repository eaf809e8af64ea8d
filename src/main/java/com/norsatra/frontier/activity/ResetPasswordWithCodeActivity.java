/*
 * Sets a new password with a reset code the user typed. The button handler requires a non-empty
 * password equal to its confirmation. resetPasswordWithToken then shows a non-cancelable spinner
 * and sends the code as the token. On success it sets LoginActivity's static flag, opens login and
 * finishes, and the overridden finish turns that flag into RESULT_OK for the caller. Both
 * callbacks dismiss the spinner first.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.util.ErrorMessageTranslator;
import com.norsatra.frontier.view.SafeProgressDialog;

import tw.rendalia.norsatra.AlertHelper;

public class ResetPasswordWithCodeActivity extends Activity {
    protected EditText edittextResetCodeInput;
    protected EditText edittextResetPasswordInput;
    protected EditText edittextResetConfirmPasswordInput;
    protected View buttonResetPassword;
    protected SafeProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_with_code_activity);
        Crashlytics.log("enter ResetPasswordWithCodeActivity");
        edittextResetCodeInput = findViewById(R.id.edittext_reset_code_input);
        edittextResetPasswordInput = findViewById(R.id.edittext_reset_password_input);
        edittextResetConfirmPasswordInput = findViewById(R.id.edittext_reset_confirm_password_input);
        buttonResetPassword = findViewById(R.id.button_reset_password);
        setViewListener();
    }

    protected void setViewListener() {
        buttonResetPassword.setOnClickListener(v -> {
            // Both fields are trimmed before they are compared, so a password of spaces counts as
            // empty and trailing spaces do not cause a mismatch.
            String password = edittextResetPasswordInput.getText().toString().trim();
            if (password.isEmpty()) {
                AlertHelper.showErrorAlert(this, R.string.sign_column_is_empty);
            } else if (!password.equals(edittextResetConfirmPasswordInput.getText().toString().trim())) {
                AlertHelper.showErrorAlert(this, R.string.sign_password_confirm_ver_is_error);
            } else {
                resetPasswordWithToken(password, edittextResetCodeInput.getText().toString().trim());
            }
        });
    }

    protected void resetPasswordWithToken(String password, String token) {
        mProgress = new SafeProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getText(R.string.progress_loading));
        // The spinner cannot be cancelled, so the screen stays blocked until one of the callbacks
        // dismisses it.
        mProgress.setCancelable(false);
        mProgress.show();
        AccountManager.getInstance().resetPassword(token, password, aVoid -> {
            mProgress.dismiss();
            // The flag is set before finish() so the override below sees it. It is static and is
            // not cleared in this class.
            LoginActivity.resetPasswordWithTokenConfirmed = true;
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }, error -> {
            mProgress.dismiss();
            AlertHelper.showErrorAlert(this, ErrorMessageTranslator.translate(Util.detailMessage(error)));
        });
    }

    /**
     * After a confirmed reset the screen that asked for the mail (waiting for RESULT_OK) closes too.
     */
    @Override
    public void finish() {
        if (LoginActivity.resetPasswordWithTokenConfirmed) {
            setResult(RESULT_OK);
        }
        super.finish();
    }
}
