/*
 * Reads the device from MyApplication and takes its unit and override temperature as the starting
 * value. The user steps it within the unit's range, and the chosen value is sent as a set_hold
 * temperature command; success returns RESULT_OK, failure shows a toast and leaves the screen
 * open.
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
import com.norsatra.frontier.moudle.DeviceDetail;
import com.norsatra.frontier.moudle.NorsaTraDevice;

/**
 * Holds the device at a temperature (set_hold), starting at the one it is set to now; steps of
 * 0.5 °C or 1 °F.
 */
public class HoldActivity extends Activity {
    protected TextView startTempCustomTextView, endTempCustomTextView;
    private TextView unitTextView;
    private NorsaTraDevice device;
    /**
     * Fixed at open from the device's unit; it picks the step and range for every change.
     */
    private boolean celsius;
    private int tenths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.restartAppIfPermissionIsRevoked(this);
        setContentView(R.layout.activity_hold);
        // Must be set before setDefaultTemp, which reads the device's detail.
        device = ((MyApplication) getApplication()).norsaTraDevice;
        findViewsById();
        setDefaultTemp();
    }

    protected void findViewsById() {
        startTempCustomTextView = findViewById(R.id.start_temperature_text_view);
        endTempCustomTextView = findViewById(R.id.end_temperature_text_view);
        unitTextView = findViewById(R.id.unit_text_view);
        findViewById(R.id.temp_down_button).setOnClickListener(v -> step(-1));
        findViewById(R.id.temp_up_button).setOnClickListener(v -> step(1));
        findViewById(R.id.confirm_button).setOnClickListener(v -> device.setProperty(Constants.DEVICE_PROPERTIES_KEY_SET_HOLD,
                Util.tempCommand(tenths), datapoint -> {
                    setResult(RESULT_OK);
                    finish();
                }, e -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show()));
    }

    protected void setDefaultTemp() {
        DeviceDetail detail = device.getDeviceDetail();
        celsius = detail.isCelsius();
        // Integer and tenth parts joined: start 21 and end 5 give 215, that is 21.5.
        tenths = detail.getTempOverrideStart() * 10 + detail.getTempOverrideEnd();
        // step(0) only clamps and shows, so an out-of-range start such as 0 in Celsius becomes 50.
        step(0);
    }

    private void step(int direction) {
        tenths = Util.stepTenths(tenths, direction, celsius);
        startTempCustomTextView.setText(String.valueOf(tenths / 10));
        // Only the tenth digit, such as ".5" for 215.
        endTempCustomTextView.setText("." + tenths % 10);
        unitTextView.setText(celsius ? R.string.thermostat_celsius : R.string.thermostat_fahrenheit);
    }
}
