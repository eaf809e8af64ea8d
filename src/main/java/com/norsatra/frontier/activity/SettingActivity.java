/*
 * A base settings screen. onCreate sets the shared layout, stores the device name, and then calls
 * the three empty hooks, which subclasses fill. putExtra forwards the name so that screens opened
 * from here get it too.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

/**
 * The settings screen of the current device. The hooks run in onCreate in this order:
 * findViewsById, setButtonImages, setOnListener; subclasses add their buttons there.
 */
public class SettingActivity extends Activity {
    /** The device's name, from the "deviceName" extra. */
    protected String deviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before any view is set up.
        Util.restartAppIfPermissionIsRevoked(this);
        setContentView(R.layout.activity_setting);
        Crashlytics.log("enter SettingActivity");
        Crashlytics.setString("now screen", "SettingActivity");
        // Read before the hooks run, so they can use it. It is null when the extra is absent.
        deviceName = getIntent().getStringExtra("deviceName");
        findViewsById();
        setButtonImages();
        setOnListener();
    }

    protected void findViewsById() {
    }

    protected void setButtonImages() {
    }

    protected void setOnListener() {
    }

    /** Hands the device's data on to a screen opened from here. */
    protected void putExtra(Intent intent) {
        intent.putExtra("deviceName", deviceName);
    }
}
