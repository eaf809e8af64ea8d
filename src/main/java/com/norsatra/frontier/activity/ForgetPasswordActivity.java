/*
 * Checks the typed address and asks AccountManager to send the reset mail; on success it opens the
 * code screen, on failure it shows the translated error.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.util.ErrorMessageTranslator;

import tw.rendalia.norsatra.AlertHelper;

/**
 * Asks for the reset mail, then opens the screen that takes the mailed code.
 */
public class ForgetPasswordActivity extends Activity {
    private EditText edittextForgetEmailInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password_activity);
        Crashlytics.log("enter ForgetPasswordActivity");
        initView();
    }

    protected void initView() {
        edittextForgetEmailInput = findViewById(R.id.edittext_forget_email_input);
        findViewById(R.id.button_forget_send).setOnClickListener(v -> requestReset());
    }

    private void requestReset() {
        // Trimmed, so leading or trailing spaces neither fail the check nor reach the request.
        String email = edittextForgetEmailInput.getText().toString().trim();
        // An invalid address shows an alert and sends no request.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AlertHelper.showErrorAlert(this, R.string.login_account_must_be_valid_email);
            return;
        }
        // This screen is not finished, so it stays below the code screen in the back stack.
        AccountManager.getInstance().forgotPassword(this, email,
                // startActivity, which the flavor turns into a launch for a result
                aVoid -> startActivity(new Intent(this, ResetPasswordWithCodeActivity.class)),
                error -> {
                    // The same translation of the SDK error that the login screen uses.
                    AlertHelper.showErrorAlert(this, ErrorMessageTranslator.translate(Util.detailMessage(error)));
                });
    }
}
