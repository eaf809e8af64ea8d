/*
 * Shows and controls one thermostat. onCreate takes the device from MyApplication, binds the
 * views, wires the buttons and runs a first refresh. While the screen is resumed, a self-reposting
 * task refreshes every 10 seconds and a wake lock keeps the screen bright, and onPause stops both.
 * Each refresh fetches the info and name, sends the clock once, enables or disables the control
 * buttons by the device's online state, and redraws. The control buttons open screens for a
 * result, and any RESULT_OK triggers an immediate refresh.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.aylanetworks.aylasdk.AylaProperty;
import com.norsatra.frontier.Constants;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.moudle.DeviceDetail;
import com.norsatra.frontier.moudle.NorsaTraDevice;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tw.rendalia.norsatra.SetClockHelper;

/**
 * The current device (MyApplication.norsaTraDevice): refreshed from get_device_info while the screen is
 * open; each refresh calls handlerPeriod, then handleDeviceDetail, which shows the hold, vacation,
 * boost and override blocks (VISIBLE, or INVISIBLE when off) through showboost and showOverride.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /**
     * Delay between refreshes while resumed; the first repeat comes 10 s after onResume.
     */
    private static final long REFRESH_MS = 10000;
    /**
     * onActivityResult treats all of these the same, so they only tell the requests apart.
     */
    protected static final int REQ_PROGRAM = 1, REQ_BOOST = 2, REQ_OVERRIDE = 3, REQ_HOLD = 4, REQ_VACATION = 5, REQ_SETTING = 6;
    private static final List<String> INFO = Arrays.asList(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO,
            Constants.DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME);
    /**
     * Indexed by period - 1, so periods 1 to 6 map to the six images.
     */
    private static final int[] PERIODS = {R.drawable.period_select_1, R.drawable.period_select_2, R.drawable.period_select_3,
            R.drawable.period_select_4, R.drawable.period_select_5, R.drawable.period_select_6};

    protected TextView deviceNameCustomTextView;
    protected View programImageButton, holdImageButton, vacationImageButton, settingImageButton;
    protected View boostImageButton, overrideImageButton, showBoostImageButton, showOverrideImageButton;
    protected View boostRelativeLayout, overrideRelativeLayout, vacationRelativeLayout, holdRelativeLayout;
    protected View periodImageView;
    /**
     * Replaced by the device's detail on every refresh that has info; until then it is a new
     * DeviceDetail, which the override screen's extras also read.
     */
    protected DeviceDetail deviceDetail = new DeviceDetail();
    /**
     * Assumed Celsius until the first refresh reads the unit.
     */
    protected boolean isCelsius = true;
    protected PowerManager.WakeLock m_wakeLock;

    private NorsaTraDevice device;
    private TextView temperatureTextView, unitTextView, vacationEndTextView, boostHourTextView, overrideTemperatureTextView;
    /**
     * Makes the clock be sent only once per screen, on the first refresh that has info.
     */
    private boolean clockSet;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposts itself, so it keeps running until onPause removes it.
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.restartAppIfPermissionIsRevoked(this);
        setContentView(R.layout.activity_main);
        device = ((MyApplication) getApplication()).norsaTraDevice;
        deviceNameCustomTextView = findViewById(R.id.device_name_text_view);
        programImageButton = findViewById(R.id.pro_view_image_button);
        holdImageButton = findViewById(R.id.hold_image_button);
        vacationImageButton = findViewById(R.id.vacation_image_button);
        settingImageButton = findViewById(R.id.setting_image_button);
        boostImageButton = findViewById(R.id.boost_image_button);
        overrideImageButton = findViewById(R.id.override_image_button);
        showBoostImageButton = findViewById(R.id.show_boost_image_button);
        showOverrideImageButton = findViewById(R.id.show_override_image_button);
        boostRelativeLayout = findViewById(R.id.boost_relative_layout);
        overrideRelativeLayout = findViewById(R.id.override_relative_layout);
        vacationRelativeLayout = findViewById(R.id.vacation_relative_layout);
        holdRelativeLayout = findViewById(R.id.hold_relative_layout);
        periodImageView = findViewById(R.id.period_image_view);
        temperatureTextView = findViewById(R.id.temperature_text_view);
        unitTextView = findViewById(R.id.unit_text_view);
        vacationEndTextView = findViewById(R.id.vacation_end_text_view);
        boostHourTextView = findViewById(R.id.boost_hour_text_view);
        overrideTemperatureTextView = findViewById(R.id.override_temperature_text_view);
        // A screen-bright lock, acquired in onResume and released in onPause, so the display stays
        // on only while this screen is in front.
        m_wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
        setOnListener();
        // the first read also sets the device's clock
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_wakeLock != null) {
            m_wakeLock.acquire();
        }
        // Posted here and removed in onPause, so pausing and resuming never leaves two copies
        // running.
        handler.postDelayed(refreshTask, REFRESH_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refreshTask);
        // Released only if held, since releasing an unheld counted lock throws.
        if (m_wakeLock != null && m_wakeLock.isHeld()) {
            m_wakeLock.release();
        }
        super.onPause();
    }

    protected void setOnListener() {
        findViewById(R.id.back_image_button).setOnClickListener(v -> onBackPressed());
        programImageButton.setOnClickListener(v -> open(new Intent(this, ProgramTypeAActivity.class), REQ_PROGRAM));
        holdImageButton.setOnClickListener(v -> open(new Intent(this, HoldActivity.class), REQ_HOLD));
        vacationImageButton.setOnClickListener(v -> open(new Intent(this, VacationActivity.class), REQ_VACATION));
        settingImageButton.setOnClickListener(v -> open(new Intent(this, SettingActivity.class), REQ_SETTING));
        boostImageButton.setOnClickListener(v -> open(new Intent(this, BoostActivity.class), REQ_BOOST));
        // Passes the current override temperature as separate integer and tenth strings plus the
        // unit, taken from the last refreshed detail.
        overrideImageButton.setOnClickListener(v -> open(new Intent(this, OverrideActivity.class)
                .putExtra("startTemp", String.valueOf(deviceDetail.getTempOverrideStart()))
                .putExtra("endTemp", String.valueOf(deviceDetail.getTempOverrideEnd()))
                .putExtra("isCelsius", isCelsius), REQ_OVERRIDE));
        // the Stop buttons in the boost and override blocks end them
        showBoostImageButton.setOnClickListener(v -> end(Constants.DEVICE_PROPERTIES_KEY_SET_BOOST));
        showOverrideImageButton.setOnClickListener(v -> end(Constants.DEVICE_PROPERTIES_KEY_SET_OVERRIDE));
    }

    private void open(Intent intent, int requestCode) {
        // Every sub-screen also gets the device name as shown now.
        startActivityForResult(intent.putExtra("deviceName", deviceNameCustomTextView.getText().toString()), requestCode);
    }

    private void end(String propertyName) {
        // Per the property docs, 0 ends the boost or override; the refresh on success then hides
        // its block.
        device.setProperty(propertyName, 0, datapoint -> refresh(),
                e -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    private void refresh() {
        device.fetchProperties(INFO, nothing -> {
            // The fetch may answer after the screen is gone, so views are left alone then.
            if (isDestroyed()) {
                return;
            }
            AylaProperty<?> name = device.getAylaDevice().getProperty(Constants.DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME);
            // A missing name property or value falls back to the default name.
            deviceNameCustomTextView.setText(name != null && name.getValue() != null
                    ? name.getValue().toString() : getString(R.string.default_device_name));
            AylaProperty<?> info = device.getAylaDevice().getProperty(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO);
            // Without info the rest of the screen keeps its last values; the name is already
            // updated.
            if (info == null || info.getValue() == null) {
                return;
            }
            if (!clockSet) {
                clockSet = true;
                // Sent with no callback, so its result is not checked here.
                SetClockHelper.Companion.setClock(device, null);
            }
            deviceDetail = device.getDeviceDetail();
            if (device.isOffline()) {
                setImageDisable();
            } else {
                // Re-enabled on each online refresh, since an earlier offline refresh may have
                // disabled them.
                for (View button : new View[]{programImageButton, holdImageButton, vacationImageButton, boostImageButton, overrideImageButton}) {
                    button.setEnabled(true);
                }
            }
            String period = deviceDetail.getCurrentProgramPeriod();
            // A missing period becomes 0, which handlerPeriod hides.
            handlerPeriod(period == null ? 0 : Integer.parseInt(period));
            handleDeviceDetail();
        }, e -> Log.w(TAG, "get_device_info: " + e.getMessage()));
    }

    protected void handleDeviceDetail() {
        isCelsius = deviceDetail.isCelsius();
        temperatureTextView.setText(String.valueOf(deviceDetail.getRoomTemperature()));
        // Set before showOverride, which copies this unit text into the override line.
        unitTextView.setText(isCelsius ? R.string.thermostat_celsius : R.string.thermostat_fahrenheit);
        boolean hold = "1".equals(deviceDetail.getHoldStatus());
        holdRelativeLayout.setVisibility(hold ? View.VISIBLE : View.INVISIBLE);
        // The two parts are joined, Hour2 first, and read as one decimal number: "01" and "20"
        // give 120 hours. The end is now plus that many hours.
        int vacationHours = Integer.parseInt(deviceDetail.getVacationEndFromNowHour2() + deviceDetail.getVacationEndFromNowHour1());
        if (vacationHours > 0) {
            Calendar end = Calendar.getInstance();
            end.add(Calendar.HOUR_OF_DAY, vacationHours);
            vacationEndTextView.setText(formatCalenderToString(end));
        }
        // At 0 the block hides but keeps its last end text.
        vacationRelativeLayout.setVisibility(vacationHours > 0 ? View.VISIBLE : View.INVISIBLE);
        showboost(deviceDetail.getBoostHour());
        // A hold wins: the override block is hidden while a hold is on, whatever the override
        // status says.
        showOverride(!hold && "1".equals(deviceDetail.getOverrideStatus()));
    }

    protected void handlerPeriod(int period) {
        // Any period outside 1 to 6, such as 0, hides the image and leaves its last background.
        boolean known = period >= 1 && period <= PERIODS.length;
        if (known) {
            periodImageView.setBackgroundResource(PERIODS[period - 1]);
        }
        periodImageView.setVisibility(known ? View.VISIBLE : View.INVISIBLE);
    }

    /** While a boost or override runs, its own button waits: the block's Stop button ends it. */
    protected void showboost(int hours) {
        boostHourTextView.setText(getString(R.string.main_boost_left, hours));
        // 0 hours hides the block; the text is set either way.
        boostRelativeLayout.setVisibility(hours > 0 ? View.VISIBLE : View.INVISIBLE);
        boostImageButton.setClickable(hours == 0);
    }

    protected void showOverride(Boolean isOn) {
        // Built from the detail's start and end parts, so 21 and 5 give 21.5, followed by the unit
        // text.
        overrideTemperatureTextView.setText(getString(R.string.main_override) + " " + deviceDetail.getTempOverrideStart()
                + "." + deviceDetail.getTempOverrideEnd() + " " + unitTextView.getText());
        overrideRelativeLayout.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);
        // setClickable, not setEnabled, so this survives the re-enabling a refresh does; the two
        // flags are separate.
        overrideImageButton.setClickable(!isOn);
    }

    /** For a device that can't be controlled (offline). */
    protected void setImageDisable() {
        // Setting stays usable offline; only the control buttons are disabled.
        programImageButton.setEnabled(false);
        holdImageButton.setEnabled(false);
        vacationImageButton.setEnabled(false);
        boostImageButton.setEnabled(false);
        overrideImageButton.setEnabled(false);
    }

    protected String formatCalenderToString(Calendar calendar) {
        // The minutes field is the literal 00, so 14:47 shows as 14:00.
        return new SimpleDateFormat("yyyy/MM/dd HH:00", Locale.getDefault()).format(calendar.getTime());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code; a cancel or back press leaves the screen as it is until the next timed
        // refresh.
        if (resultCode == RESULT_OK) {
            refresh();
        }
    }
}
