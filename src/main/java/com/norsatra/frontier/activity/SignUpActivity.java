/*
 * Registers an account from email, password with confirmation, first name, last name and country.
 * onSignUpButtonClick validates in a fixed order (any empty field, then the email format, then the
 * password match) and shows only the first failure. Only after all checks pass does it open a
 * non-cancelable spinner and call userSignUp, which reads the fields again and sends them. Success
 * leads through an alert to login; failure shows the translated error. The steps are protected so
 * that subclasses can replace them.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.util.ErrorMessageTranslator;
import com.norsatra.frontier.view.SafeProgressDialog;

import tw.rendalia.norsatra.AlertHelper;

public class SignUpActivity extends Activity {
    protected EditText edittextSignupAccountInput;
    protected EditText edittextSignupPasswordInput;
    protected EditText edittextSignupConfirmPasswordInput;
    protected EditText edittextSignupFirstNameInput;
    protected EditText edittextSignupLastNameInput;
    protected EditText edittextSignupCountryInput;
    protected View buttonSignUp;
    protected SafeProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);
        Crashlytics.log("enter SignUpActivity");
        edittextSignupAccountInput = findViewById(R.id.edittext_signup_account_input);
        edittextSignupPasswordInput = findViewById(R.id.edittext_signup_password_input);
        edittextSignupConfirmPasswordInput = findViewById(R.id.edittext_signup_confirm_password_input);
        edittextSignupFirstNameInput = findViewById(R.id.edittext_signup_first_name_input);
        edittextSignupLastNameInput = findViewById(R.id.edittext_signup_last_name_input);
        edittextSignupCountryInput = findViewById(R.id.edittext_signup_country_input);
        buttonSignUp = findViewById(R.id.button_signup);
        setViewListener();
    }

    protected void setViewListener() {
        buttonSignUp.setOnClickListener(v -> onSignUpButtonClick());
    }

    protected void onSignUpButtonClick() {
        String account = text(edittextSignupAccountInput);
        String password = text(edittextSignupPasswordInput);
        // Every field is trimmed, so a field holding only spaces counts as empty.
        if (account.isEmpty() || password.isEmpty() || text(edittextSignupFirstNameInput).isEmpty()
                || text(edittextSignupLastNameInput).isEmpty() || text(edittextSignupCountryInput).isEmpty()) {
            AlertHelper.showErrorAlert(this, R.string.sign_column_is_empty);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
            AlertHelper.showErrorAlert(this, R.string.sign_account_ver_is_not_email);
        } else if (!password.equals(text(edittextSignupConfirmPasswordInput))) {
            AlertHelper.showErrorAlert(this, R.string.sign_password_confirm_ver_is_error);
        } else {
            // A new dialog is made for each attempt, and the callbacks dismiss the one stored in
            // this field.
            mProgress = new SafeProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage(getResources().getText(R.string.progress_loading));
            mProgress.setCancelable(false);
            mProgress.show();
            userSignUp();
        }
    }

    protected void userSignUp() {
        // The fields are read again at send time through the same trimming helper, so the values
        // sent match the ones that were checked.
        AccountManager.getInstance().signUp(this, text(edittextSignupAccountInput), text(edittextSignupPasswordInput),
                text(edittextSignupFirstNameInput), text(edittextSignupLastNameInput), text(edittextSignupCountryInput),
                user -> {
                    mProgress.dismiss();
                    onSignUpSuccess();
                }, error -> {
                    mProgress.dismiss();
                    AlertHelper.showErrorAlert(this, ErrorMessageTranslator.translate(Util.detailMessage(error)));
                });
    }

    protected void onSignUpSuccess() {
        // Login opens only when the user taps the alert's button.
        AlertHelper.showAlert(this, "", getString(R.string.sign_success), (dialog, which) -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }
}
