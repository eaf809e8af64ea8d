/*
 * Provides an account hub screen with three buttons that open the confirmation-code, resend-email
 * and sign-up screens. onCreate first checks permissions, shows the status bar, inflates the
 * layout and records the screen with Crashlytics and Answers, then calls initView. initView finds
 * the buttons and registers the activity itself as their click listener, and onClick picks the
 * target screen by view id.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

public class AccountOperationActivity extends Activity implements View.OnClickListener{
    protected View btnSignUp;
    protected View btnEnterCode;
    protected View btnResendEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.restartAppIfPermissionIsRevoked(this);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.account_operation_activity);
        Crashlytics.log("enter AccountOperationActivity");
        Crashlytics.setString("now screen", "AccountOperationActivity");
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("AccountOperationActivity"));
        // This must run after setContentView, because findViewById only finds views in the
        // inflated layout.
        initView();
    }

    /**
     * Overrides must call super, otherwise the three button fields stay null and no clicks reach
     * onClick.
     */
    @CallSuper
    protected void initView() {
        btnSignUp = findViewById(R.id.button_account_sign_up);
        btnEnterCode = findViewById(R.id.button_account_enter_code);
        btnResendEmail = findViewById(R.id.button_account_resend_email);
        btnResendEmail.setOnClickListener(this);
        btnEnterCode.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // An id that matches none of the cases does nothing. The activity never calls finish, so
        // it stays on the back stack beneath the screen it opens.
        switch (v.getId()) {
            case R.id.button_account_enter_code:
                startActivity(new Intent(this, ConfirmationCodeActivity.class));
                break;
            case R.id.button_account_resend_email:
                startActivity(new Intent(this, ResendEmailActivity.class));

                break;
            case R.id.button_account_sign_up:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
        }
    }


}
