/*
 * Lets the user pick a temperature in tenths of a degree and sends it to the device as a
 * set_override property. onCreate builds the starting value from the two extras, wires the down
 * and up buttons to step, and wires confirm to setProperty. step keeps the shared tenths field and
 * both text views in agreement. The screen finishes with RESULT_OK only when the device call
 * succeeds; on failure it shows a toast and stays open.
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

/**
 * Overrides the program's temperature (set_override), starting at the extras "startTemp" and
 * "endTemp" (integer part and tenths) in the unit "isCelsius" tells.
 */
public class OverrideActivity extends Activity {
    private TextView startTextView, endTextView;
    private boolean celsius;
    private int tenths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.restartAppIfPermissionIsRevoked(this);
        setContentView(R.layout.activity_override);
        celsius = getIntent().getBooleanExtra("isCelsius", true);
        // Joins the integer part and the tenths digit into one count, so "21" and "5" give 215.
        // Both extras must hold integer text, or parseInt throws.
        tenths = Integer.parseInt(getIntent().getStringExtra("startTemp")) * 10 + Integer.parseInt(getIntent().getStringExtra("endTemp"));
        startTextView = findViewById(R.id.start_temperature_text_view);
        endTextView = findViewById(R.id.end_temperature_text_view);
        ((TextView) findViewById(R.id.unit_text_view)).setText(celsius ? R.string.thermostat_celsius : R.string.thermostat_fahrenheit);
        findViewById(R.id.temp_down_button).setOnClickListener(v -> step(-1));
        findViewById(R.id.temp_up_button).setOnClickListener(v -> step(1));
        findViewById(R.id.confirm_button).setOnClickListener(v -> ((MyApplication) getApplication()).norsaTraDevice.setProperty(
                Constants.DEVICE_PROPERTIES_KEY_SET_OVERRIDE, Util.tempCommand(tenths), datapoint -> {
                    // RESULT_OK tells the caller that the override was accepted.
                    setResult(RESULT_OK);
                    finish();
                }, e -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show()));
        // A zero step passes the starting value through the same stepTenths rule as the buttons
        // and fills both text views before any tap.
        step(0);
    }

    private void step(int direction) {
        tenths = Util.stepTenths(tenths, direction, celsius);
        // Splits the count for display, so 215 shows as "21" and ".5".
        startTextView.setText(String.valueOf(tenths / 10));
        endTextView.setText("." + tenths % 10);
    }
}
