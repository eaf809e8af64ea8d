/*
 * Provides a screen where the user enters an emailed confirmation code and sends it to
 * AccountManager. Tapping send trims the input: empty text shows an error alert, and any other
 * text shows a spinner and then calls confirmCode with a success callback and a failure callback.
 * Both callbacks dismiss the spinner held in mProgress, so showProgress has to run before
 * sendConfirmationCode. On success, a confirmation alert's button opens LoginActivity and finishes
 * this screen. On failure, the error's detail text is translated and shown.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.util.ErrorMessageTranslator;
import com.norsatra.frontier.view.SafeProgressDialog;

import tw.rendalia.norsatra.AlertHelper;

public class ConfirmationCodeActivity extends Activity {
    private static final String LOG_TAG = "ConfirmationCodeActivity";
    private EditText editTextCodeInput;
    private View btnConfirmationSend;
    private SafeProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.restartAppIfPermissionIsRevoked(this);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.confirmation_code_activity);
        Crashlytics.log("enter ConfirmationCodeActivity");
        Crashlytics.setString("now screen", "ConfirmationCodeActivity");
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("ConfirmationCodeActivity"));
        initView();
    }

    @CallSuper
    protected void initView() {
        editTextCodeInput = findViewById(R.id.edittext_confirmation_input_code);
        btnConfirmationSend = findViewById(R.id.button_confirmation_send);
        btnConfirmationSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of trim, input of only spaces, such as "   ", becomes "" and triggers
                // the error alert with no request sent.
                String confirmCode = editTextCodeInput.getText().toString().trim();
                if (!TextUtils.isEmpty(confirmCode)) {
                    // The dialog is created before the request so that mProgress is not null when
                    // either callback dismisses it.
                    showProgress();
                    sendConfirmationCode(confirmCode);
                } else {
                    AlertHelper.showErrorAlert(ConfirmationCodeActivity.this,
                        R.string.please_enter_confirmation_code);
                }
            }
        });
    }

    /**
     * A new dialog is made on each send. It is not cancelable, so the user can't close it and tap
     * send again while a request is pending.
     */
    private void showProgress() {
        mProgress = new SafeProgressDialog(ConfirmationCodeActivity.this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getText(R.string.progress_loading));
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * The first lambda is the success callback and ignores its argument. The second receives the
     * error map.
     */
    private void sendConfirmationCode(String confirmCode) {
        Crashlytics.log("sendConfirmationCode");
        AccountManager.getInstance().confirmCode(
            confirmCode,
            aVoid -> {
                mProgress.dismiss();
                // The alert has an empty title and only the success message.
                AlertHelper.showAlert(ConfirmationCodeActivity.this
                    , ""
                    , getString(R.string.sign_confirm_success)
                    , (dialog, which) -> {
                        // Inside a lambda, this still refers to the activity, so it serves as the
                        // Intent's context, and finish closes this screen so Back doesn't return
                        // to it.
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    });
            },
            errMap -> {
                mProgress.dismiss();
                // The error's detail lines are mapped to user-facing text before display.
                AlertHelper.showErrorAlert(ConfirmationCodeActivity.this,
                    ErrorMessageTranslator.translate(Util.detailMessage(errMap)));
            }
        );
    }
}
