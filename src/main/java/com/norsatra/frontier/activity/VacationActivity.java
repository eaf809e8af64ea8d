/*
 * Collects a vacation end and a holding temperature and sends them to the device as one value.
 * onCreate seeds the temperature from the device detail's override parts. It seeds the end with
 * tomorrow at the current hour, minute zero, and the picker's result replaces it. confirm reads
 * the end back from the text with the same pattern and default locale, so formatting and parsing
 * must both keep using PATTERN. The screen closes only after the device accepts the value; an
 * error shows its message and the screen stays.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.norsatra.frontier.Constants;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.moudle.DeviceDetail;
import com.norsatra.frontier.moudle.NorsaTraDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A vacation (set_vacation): the end, picked with DatePickerActivity and kept as the text
 * formatCalenderToString writes (read back with getDate), and the temperature until then.
 */
public class VacationActivity extends Activity {
    protected static final String TAG = "VacationActivity";
    private static final int END_DATE = 1;
    private static final String PATTERN = "yyyy/MM/dd HH:mm";
    private TextView endTextView, startTextView, decimalTextView;
    private NorsaTraDevice device;
    private boolean celsius;
    /**
     * Temperature in tenths of a degree: an override of 21 and 5 tenths gives 215, shown as "21"
     * and ".5".
     */
    private int tenths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.restartAppIfPermissionIsRevoked(this);
        setContentView(R.layout.activity_vacation);
        device = ((MyApplication) getApplication()).norsaTraDevice;
        DeviceDetail detail = device.getDeviceDetail();
        celsius = detail.isCelsius();
        tenths = detail.getTempOverrideStart() * 10 + detail.getTempOverrideEnd();
        endTextView = findViewById(R.id.vacation_end_text_view);
        startTextView = findViewById(R.id.start_temperature_text_view);
        decimalTextView = findViewById(R.id.end_temperature_text_view);
        ((TextView) findViewById(R.id.unit_text_view)).setText(celsius ? R.string.thermostat_celsius : R.string.thermostat_fahrenheit);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 1);
        // Seconds are not cleared, but PATTERN stops at minutes, so they vanish once the text is
        // parsed back.
        end.set(Calendar.MINUTE, 0);
        endTextView.setText(formatCalenderToString(end));
        endTextView.setOnClickListener(v -> goDatePickerActivity(END_DATE));
        findViewById(R.id.temp_down_button).setOnClickListener(v -> step(-1));
        findViewById(R.id.temp_up_button).setOnClickListener(v -> step(1));
        findViewById(R.id.confirm_button).setOnClickListener(v -> confirm());
        // Runs the seeded value through Util.stepTenths with no direction and fills both
        // temperature views before any button is pressed.
        step(0);
    }

    private void step(int direction) {
        tenths = Util.stepTenths(tenths, direction, celsius);
        startTextView.setText(String.valueOf(tenths / 10));
        decimalTextView.setText("." + tenths % 10);
    }

    private void confirm() {
        Date end = getDate(endTextView.getText().toString());
        // An end that does not parse gives 0 ms and is refused below, like an end in the past.
        long ms = end == null ? 0 : end.getTime() - System.currentTimeMillis();
        // whole hours until the end, rounded up; the device counts at most 9999
        long hours = (ms + 3599999) / 3600000;
        // 5400000 ms ahead (1.5 h) rounds up to 2 hours; exactly 3600000 ms stays 1.
        if (ms <= 0 || hours > 9999) {
            Toast.makeText(this, R.string.vacation_end_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // hours goes in the upper 16 bits and the temperature command is added below. 2 hours
        // gives 131072 plus the command; 9999 hours, the most allowed, gives 655294464, within int
        // range.
        device.setProperty(Constants.DEVICE_PROPERTIES_KEY_SET_VACATION, (int) hours * 65536 + Util.tempCommand(tenths),
                datapoint -> {
                    setResult(RESULT_OK);
                    finish();
                }, e -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    protected String formatCalenderToString(Calendar calendar) {
        return new SimpleDateFormat(PATTERN, Locale.getDefault()).format(calendar.getTime());
    }

    protected Date getDate(String date) {
        try {
            return new SimpleDateFormat(PATTERN, Locale.getDefault()).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    protected void goDatePickerActivity(int type) {
        startActivityForResult(new Intent(this, DatePickerActivity.class), type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == END_DATE && resultCode == RESULT_OK && data != null) {
            endTextView.setText(formatCalenderToString((Calendar) data.getSerializableExtra("date")));
        }
    }
}
