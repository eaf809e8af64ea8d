/*
 * Edits one day of the weekly program. The day lives in the programMap slot at dateIndex, which
 * stays null until loadDay's device read succeeds, so every edit path checks that slot first. Row
 * taps, the seek bar and the +/- buttons change the selected Period object in place, and refresh
 * redraws the rows and re-binds the seek bar from it. The seek bar range runs from 10 minutes
 * after the previous start to 10 minutes before the next, in 10-minute steps, so the starts stay
 * in order. Save writes the day and reloads it; copy passes only day numbers, not local edits.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.moudle.NorsaTraDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import kotlin.Unit;
import tw.rendalia.norsatra.ProgramHelper;

/**
 * One day's program (extra "dateIndex", 0 = Monday): the periods are read from the device, a tapped
 * period gets its start time from the seek bar and its temperature from the +/- buttons, Save
 * writes the day, Copy copies it on the device to the checked days. Program4/6SettingActivity set
 * the layout, the device's program type and the number of periods.
 */
public abstract class ProgramSettingActivity extends Activity {
    /**
     * 1430 minutes, 23:50: the latest start allowed for the last period.
     */
    private static final int LAST_START = 23 * 60 + 50;

    /**
     * Indexed by device day minus 1; only the slot at dateIndex is read or written here.
     */
    protected ProgramHelper.ProgramSetting[] programMap = new ProgramHelper.ProgramSetting[7];
    protected int dateIndex;
    /** The selected period, 1-based. */
    protected Integer periodIndex = 1;
    /**
     * These are aliases into timeViews; they are set in initViews and stay null until then.
     */
    protected TextView period1Time;
    protected TextView period2Time;
    protected TextView period3Time;
    protected TextView period4Time;
    protected NorsaTraDevice device;
    protected boolean isCelsius;
    /** The unit shown after a temperature. */
    protected String tempUnit;

    private final int layoutId;
    private final int productType;
    protected final TextView[] timeViews;
    private final TextView[] startTempViews;
    private final TextView[] endTempViews;
    private final View[] rows;
    private final CheckBox[] copyDays = new CheckBox[7];
    private SeekBar timeSeekBar;
    /**
     * Set while refresh changes the bar's max and progress, so onProgressChanged does not write
     * those programmatic values back as a new start time.
     */
    private boolean bindingSeekBar;

    /**
     * periodCount sizes every per-period array. initViews takes that many ids from a six-entry
     * table, and refresh reads that many periods, so the count must be at most 6 and no larger
     * than the device's period array.
     */
    protected ProgramSettingActivity(int layoutId, int productType, int periodCount) {
        this.layoutId = layoutId;
        this.productType = productType;
        timeViews = new TextView[periodCount];
        startTempViews = new TextView[periodCount];
        endTempViews = new TextView[periodCount];
        rows = new View[periodCount];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = ((MyApplication) getApplication()).norsaTraDevice;
        // Read once at creation; refresh, showText and changeTemp all use this value.
        isCelsius = device.getDeviceDetail().isCelsius();
        tempUnit = getString(isCelsius ? R.string.thermostat_celsius : R.string.thermostat_fahrenheit);
        dateIndex = getIntent().getIntExtra("dateIndex", 0);
        // The layout must be set before initViews looks up views, and loadDay comes last so that
        // its refresh finds the views.
        setContentView(layoutId);
        initViews();
        loadDay();
    }

    protected void initViews() {
        String[] days = getResources().getStringArray(R.array.program_days);
        ((TextView) findViewById(R.id.program_day_text_view)).setText(days[dateIndex]);
        int[] rowIds = {R.id.period_row_1, R.id.period_row_2, R.id.period_row_3,
                R.id.period_row_4, R.id.period_row_5, R.id.period_row_6};
        for (int i = 0; i < rows.length; i++) {
            final int index = i + 1;
            rows[i] = findViewById(rowIds[i]);
            ((TextView) rows[i].findViewById(R.id.period_number_text_view))
                    .setText(getString(R.string.program_period, index));
            timeViews[i] = rows[i].findViewById(R.id.period_time_text_view);
            startTempViews[i] = rows[i].findViewById(R.id.period_start_temp_text_view);
            endTempViews[i] = rows[i].findViewById(R.id.period_end_temp_text_view);
            // A tap makes this row the selected one; refresh then redraws the highlight and
            // re-ranges the seek bar for it.
            rows[i].setOnClickListener(v -> {
                periodIndex = index;
                refresh();
            });
        }
        period1Time = timeViews[0];
        period2Time = timeViews[1];
        period3Time = timeViews[2];
        period4Time = timeViews[3];

        timeSeekBar = findViewById(R.id.program_time_seek_bar);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts 10-minute steps from earliestStart. Changes are ignored while
                // refresh is binding the bar or before the day has loaded.
                if (!bindingSeekBar && programMap[dateIndex] != null) setTime(progress * 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.temp_down_button).setOnClickListener(v -> changeTemp(-1));
        findViewById(R.id.temp_up_button).setOnClickListener(v -> changeTemp(1));
        findViewById(R.id.program_save_button).setOnClickListener(v -> save());

        ViewGroup copyBox = findViewById(R.id.program_copy_days);
        String[] shortDays = getResources().getStringArray(R.array.program_days_short);
        // Checkbox i stands for device day i + 1 when copy collects the checked days.
        for (int i = 0; i < copyDays.length; i++) {
            copyDays[i] = new CheckBox(this);
            copyDays[i].setText(shortDays[i]);
            copyBox.addView(copyDays[i]);
        }
        findViewById(R.id.program_copy_button).setOnClickListener(v -> copy());
    }

    /** The periods shown and edited; the heat/cool screens choose heat or cool ones. */
    public ProgramHelper.Period[] getPeriods() {
        // Throws if the day has not loaded; the callers check the slot before calling.
        return programMap[dateIndex].getPeriods();
    }

    /** A lenient calendar: minutes past 59 roll into the hours. */
    public Calendar getCalendar(int hour, int minute) {
        // UTC and clear() keep the result at the epoch day with no daylight-saving shift. For
        // example, (0, 610) reads back as 10:10.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    /**
     * Shows the selected period's start: minute past 00:00 for period 1, else minute past the
     * previous period's start plus 10.
     */
    public void showTime(int minute) {
        // Example: if period 2 starts at 08:00 and period 3 is selected, progress 6 gives minute
        // 60, and 60 + 490 = 550, shown as 09:10.
        Calendar c = getCalendar(0, minute + earliestStart());
        timeViews[periodIndex - 1].setText(String.format("%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
    }

    public void showText(TextView startTempCustomTextView, TextView endTempCustomTextView,
                         TextView timeCustomTextView, int startTemp, int endTemp, String time) {
        startTempCustomTextView.setText(String.valueOf(startTemp));
        // Celsius shows the tenths digit before the unit; Fahrenheit shows only the unit, so the
        // tenths are not shown.
        endTempCustomTextView.setText(isCelsius ? "." + endTemp + tempUnit : tempUnit);
        timeCustomTextView.setText(time);
    }

    /** Shows every period of the day, marks the selected one and sets the seek bar to its start. */
    public void refresh() {
        if (programMap[dateIndex] == null) return;
        ProgramHelper.Period[] periods = getPeriods();
        for (int i = 0; i < rows.length; i++) {
            showText(startTempViews[i], endTempViews[i], timeViews[i],
                    periods[i].getTempInt(), periods[i].getTempDec(), periods[i].getTime());
            // Only the selected row gets the highlight colour; the others are cleared, so an
            // earlier highlight does not remain.
            rows[i].setBackgroundColor(i == periodIndex - 1 ? 0xFFBBDEFB : Color.TRANSPARENT);
        }
        int earliest = earliestStart();
        // The last period is decided by the device array's length. For starts 06:00, 08:00 and
        // 12:00 with period 2 selected, earliest is 370 and latest is 710.
        int latest = periodIndex == periods.length ? LAST_START : startOf(periods[periodIndex]) - 10;
        // Continuing that example, max is (710 - 370) / 10 = 34. Neighbours closer than 20 minutes
        // give a negative span, which is floored to 0.
        int max = Math.max(0, (latest - earliest) / 10);
        bindingSeekBar = true;
        timeSeekBar.setMax(max);
        // In the example, progress is (480 - 370) / 10 = 11. A start outside the range is clamped
        // on the bar only, because bindingSeekBar blocks the write-back.
        timeSeekBar.setProgress(Math.max(0, Math.min(max, (startOf(periods[periodIndex - 1]) - earliest) / 10)));
        bindingSeekBar = false;
    }

    private static int startOf(ProgramHelper.Period period) {
        return period.getHour() * 60 + period.getMinute();
    }

    private int earliestStart() {
        // Period 1 may start at 00:00. Any later period must start at least 10 minutes after the
        // previous one, so 08:00 before it gives 490.
        return periodIndex == 1 ? 0 : startOf(getPeriods()[periodIndex - 2]) + 10;
    }

    private void setTime(int minute) {
        showTime(minute);
        Calendar c = getCalendar(0, minute + earliestStart());
        // Only the period and its time view change; refresh is not called, so the seek bar range
        // for the other periods is rebuilt on the next row tap.
        getPeriods()[periodIndex - 1].updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** tempDec is tenths. */
    private void changeTemp(int direction) {
        if (programMap[dateIndex] == null) return;
        ProgramHelper.Period period = getPeriods()[periodIndex - 1];
        // Works on one count of tenths, so 21.5 becomes 215 before the step.
        int tenths = Util.stepTenths(period.getTempInt() * 10 + period.getTempDec(), direction, isCelsius);
        // Splits the result back into two parts, so 216 stores 21 and 6.
        period.updateTemp(tenths / 10, tenths % 10, isCelsius);
        refresh();
    }

    private void loadDay() {
        // The device numbers days from 1, so Monday, dateIndex 0, is day 1.
        final int day = dateIndex + 1;
        ProgramHelper.Companion.reqProgramWithGetProgram(device, productType, day, err -> {
            // A request error or a null read both fall through to the failure toast. TH_1252A
            // reads six periods; any other type reads four.
            ProgramHelper.ProgramSetting setting = err != null ? null : productType == ProgramHelper.TH_1252A
                    ? ProgramHelper.readP6(device, day) : ProgramHelper.readP4(device, day);
            if (setting == null) {
                Toast.makeText(this, R.string.program_read_failed, Toast.LENGTH_LONG).show();
            } else {
                // day - 1 equals dateIndex, so the slot that the screen reads is filled.
                programMap[day - 1] = setting;
                refresh();
            }
            // The Kotlin callback type needs a Unit result.
            return Unit.INSTANCE;
        });
    }

    private void save() {
        // Without a loaded day there is nothing to send, so the tap does nothing.
        if (programMap[dateIndex] == null) return;
        ProgramHelper.Companion.setTypeAProgramWith(device, productType,
                Collections.singletonList(dateIndex + 1), programMap[dateIndex], err -> {
                    if (err != null) {
                        Toast.makeText(this, getString(R.string.program_save_failed, err.getMessage()), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.program_saved, Toast.LENGTH_SHORT).show();
                        // Rereading replaces the local copy with what the device now holds.
                        loadDay();
                    }
                });
    }

    private void copy() {
        // Day numbers run from 1 to 7. With no box checked, the list is empty and is still passed
        // on.
        List<Integer> days = new ArrayList<>();
        for (int i = 0; i < copyDays.length; i++) {
            if (copyDays[i].isChecked()) days.add(i + 1);
        }
        ProgramHelper.Companion.copyProgram(device, productType, days, dateIndex + 1, err ->
                Toast.makeText(this, err == null ? getString(R.string.program_copied)
                        : getString(R.string.program_copy_failed, err.getMessage()), Toast.LENGTH_LONG).show());
    }
}
