/*
 * Lets the user pick a boost length and sends it to the application's current device as set_boost;
 * on success it returns RESULT_OK and closes, on failure it shows the error and stays open for
 * another try.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.norsatra.frontier.Constants;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

/** Boosts the device for 1 to 12 hours (set_boost). */
public class BoostActivity extends Activity {
    private TextView hoursTextView;
    private int hours = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.restartAppIfPermissionIsRevoked(this);
        setContentView(R.layout.activity_boost);
        hoursTextView = findViewById(R.id.boost_hours_text_view);
        findViewById(R.id.hours_down_button).setOnClickListener(v -> step(-1));
        findViewById(R.id.hours_up_button).setOnClickListener(v -> step(1));
        findViewById(R.id.confirm_button).setOnClickListener(v -> ((MyApplication) getApplication()).norsaTraDevice.setProperty(
                Constants.DEVICE_PROPERTIES_KEY_SET_BOOST, hours, datapoint -> {
                    setResult(RESULT_OK);
                    finish();
                }, e -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show()));
        // Shows the starting value of 1 without changing it.
        step(0);
    }

    private void step(int direction) {
        // Clamped to 1..12: at 12, up still gives 12, and at 1, down still gives 1.
        hours = Math.max(1, Math.min(12, hours + direction));
        hoursTextView.setText(String.valueOf(hours));
    }
}
