/*
 * Opens with the date picker on today and an hour picker from 0 to 23 whose label shows the
 * 12-hour form; confirm joins the chosen day and hour into a Calendar with minutes and seconds at
 * zero and hands it back.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norsatra.frontier.R;

import java.util.Calendar;

/**
 * Picks a day and an hour (0-23, with its 12-hour form beside it); returns RESULT_OK with the
 * extra "date", a Calendar at that hour.
 */
public class DatePickerActivity extends Activity {
    protected static final String TAG = "DatePickerActivity";
    protected DatePicker datePicker;
    protected TimePicker timePicker;
    protected NumberPicker numberPicker;
    protected TextView text12hFlag;
    protected View confirmImageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);
        datePicker = findViewById(R.id.date_picker);
        timePicker = findViewById(R.id.time_picker);
        numberPicker = findViewById(R.id.hour_number_picker);
        text12hFlag = findViewById(R.id.text_12h_flag);
        confirmImageButton = findViewById(R.id.confirm_button);
        Calendar today = Calendar.getInstance();
        datePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        // The hour picker, not the time picker, supplies the hour that confirm reads.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(23);
        setOnListener();
    }

    protected void setOnListener() {
        numberPicker.setOnValueChangedListener((picker, oldHour, hour) ->
                text12hFlag.setText((hour % 12 == 0 ? 12 : hour % 12) + (hour < 12 ? " AM" : " PM")));
        confirmImageButton.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            // DatePicker months and Calendar.MONTH both count from 0, so the month passes straight
            // through; fields not set here, such as milliseconds, keep the values from
            // getInstance.
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), numberPicker.getValue(), 0, 0);
            // Calendar is Serializable, so it travels as a Serializable extra.
            setResult(RESULT_OK, new Intent().putExtra("date", calendar));
            finish();
        });
    }
}
