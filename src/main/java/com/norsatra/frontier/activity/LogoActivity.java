/*
 * Runs the restart check first so it marks a normal start, optionally locks portrait, then opens
 * LoginActivity and closes itself.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

/**
 * Splash screen: always goes on to LoginActivity, which tries the cached authorization.
 */
public class LogoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks a normal start for the screens that check for a restart
        Util.restartAppIfPermissionIsRevoked(this);
        if (isPortrait()) {
            // isPortrait returns false here, so this lock is skipped unless a subclass returns
            // true.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.logo_activity);
        Crashlytics.log("enter LogoActivity");
        // The one-argument form, which the flavor hooks to swap in its LoginActivity
        startActivity(new Intent(this, LoginActivity.class));
        // Finished so back from the login screen leaves the app instead of showing the splash.
        finish();
    }

    protected boolean isPortrait() {
        return false;
    }
}
