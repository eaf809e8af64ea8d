/*
 * Signs the user in, either silently from the cached authorization or from the typed address and
 * password, and on success starts the location scanning service and replaces itself with the
 * device list. A static flag skips the silent attempt once. Typed input is checked for empty
 * fields and then for a valid address before any request, and a spinner blocks the screen while
 * the request runs.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.geofence.LocationScannerService;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.util.ErrorMessageTranslator;
import com.norsatra.frontier.view.SafeProgressDialog;

import tw.rendalia.norsatra.AlertHelper;

public class LoginActivity extends Activity {
    /**
     * Set by a successful password reset: the next login screen then waits for the new password
     * instead of signing in with the cached authorization.
     */
    public static boolean resetPasswordWithTokenConfirmed = false;

    private EditText edittextLoginAccount;
    private EditText edittextLoginPassword;
    private View buttonLogin;
    private View buttonLoginForget;
    private View buttonLoginAccount;
    private SafeProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        Crashlytics.log("enter LoginActivity");
        findViews();
        setViewListener();
        if (resetPasswordWithTokenConfirmed) {
            // The flag is consumed here, so only the first login screen after a reset skips the
            // cached login.
            resetPasswordWithTokenConfirmed = false;
        } else {
            // A failed cached login is ignored, leaving the form for a manual sign-in.
            AccountManager.getInstance().loginByCache(this, aVoid -> onLoginSuccess(), error -> { });
        }
    }

    protected void findViews() {
        edittextLoginAccount = findViewById(R.id.edittext_login_account);
        edittextLoginPassword = findViewById(R.id.edittext_login_password);
        buttonLogin = findViewById(R.id.button_login);
        buttonLoginForget = findViewById(R.id.button_login_forget);
        buttonLoginAccount = findViewById(R.id.button_login_account);
    }

    protected void setViewListener() {
        buttonLogin.setOnClickListener(v -> login());
        buttonLoginForget.setOnClickListener(v -> startActivity(new Intent(this, ForgetPasswordActivity.class)));
        buttonLoginAccount.setOnClickListener(v -> startActivity(new Intent(this, AccountOperationActivity.class)));
    }

    private void login() {
        String email = edittextLoginAccount.getText().toString().trim();
        // The password is not trimmed, so spaces in it are kept; the address is trimmed.
        String password = edittextLoginPassword.getText().toString();
        // The empty check comes first, so an empty address gets the empty-field alert, not the
        // invalid-address one.
        if (email.isEmpty() || password.isEmpty()) {
            AlertHelper.showErrorAlert(this, R.string.sign_column_is_empty);
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AlertHelper.showErrorAlert(this, R.string.login_account_must_be_valid_email);
            return;
        }
        // A new non-cancelable dialog per attempt; both callbacks dismiss it.
        mProgress = new SafeProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getText(R.string.progress_loading));
        mProgress.setCancelable(false);
        mProgress.show();
        AccountManager.getInstance().login(this, email, password, aVoid -> {
            mProgress.dismiss();
            // The geofence job signs in again in the background with these
            getSharedPreferences("use_info", MODE_PRIVATE).edit()
                    .putString("user", email).putString("pps", password).apply();
            onLoginSuccess();
        }, error -> {
            mProgress.dismiss();
            AlertHelper.showErrorAlert(this, ErrorMessageTranslator.translate(Util.detailMessage(error)));
        });
    }

    private void onLoginSuccess() {
        // ContextCompat starts it as a foreground service on versions that need that, and as a
        // plain service before them.
        ContextCompat.startForegroundService(this, new Intent(this, LocationScannerService.class));
        startActivity(new Intent(this, DeviceActivity.class));
        // Finished so back from the device list does not return to the login form.
        finish();
    }
}
