/*
 * Asks the account service to send the confirmation mail again for an address the user typed. The
 * address is trimmed and checked against Android's email pattern before any request. Success shows
 * an alert whose button closes the screen; failure shows the translated error and leaves the
 * screen open for another try.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.util.ErrorMessageTranslator;

import tw.rendalia.norsatra.AlertHelper;

public class ResendEmailActivity extends Activity {
    private EditText edittextResendEmailInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resend_email_activity);
        Crashlytics.log("enter ResendEmailActivity");
        initView();
    }

    protected void initView() {
        edittextResendEmailInput = findViewById(R.id.edittext_resend_email_input);
        findViewById(R.id.button_resend_email_send).setOnClickListener(v -> resendEmail());
    }

    private void resendEmail() {
        String email = edittextResendEmailInput.getText().toString().trim();
        // An empty or malformed address stops here, and no request is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AlertHelper.showErrorAlert(this, R.string.login_account_must_be_valid_email);
            return;
        }
        AccountManager.getInstance().resendConfirmationEmail(this, email,
                aVoid -> AlertHelper.showAlert(this, "", getString(R.string.account_resend_email_success), (dialog, which) -> finish()),
                error -> {
                    // The error's detail text is translated before it is shown.
                    AlertHelper.showErrorAlert(this, ErrorMessageTranslator.translate(Util.detailMessage(error)));
                });
    }
}
