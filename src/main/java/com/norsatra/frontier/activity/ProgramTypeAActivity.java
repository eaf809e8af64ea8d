/*
 * Lists the seven program days and opens the day editor for the tapped one, passing its 0-based
 * position as dateIndex. The editor class is chosen at tap time from the current device detail.
 * The device type decides between six and four periods, and the legacy flag decides between the
 * plain editors and the heat/cool ones.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.activity.heatCool.HeatCoolProgram4SettingActivity;
import com.norsatra.frontier.activity.heatCool.HeatCoolProgram6SettingActivity;
import com.norsatra.frontier.moudle.DeviceDetail;

/**
 * The week of a type A program: a tapped day opens its program, with 6 periods for device type
 * "01" and 4 otherwise ("03"), in the heat/cool screens for devices with the heat/cool format.
 */
public class ProgramTypeAActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_type_a);
        ListView dayList = findViewById(R.id.program_day_list_view);
        // The list uses the same program_days array that the editor uses for its title, so a
        // position maps directly to dateIndex.
        dayList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.program_days)));
        dayList.setOnItemClickListener((parent, view, position, id) -> openDay(position));
    }

    private void openDay(int dateIndex) {
        // The detail is read on every tap, so the choice follows the device's current state.
        DeviceDetail detail = ((MyApplication) getApplication()).norsaTraDevice.getDeviceDetail();
        // Only the exact type "01" gets six periods; any other or null type gets four.
        boolean sixPeriods = "01".equals(detail.getDeviceType());
        Class<?> target;
        if (detail.isLegacyProgramFormat()) {
            target = sixPeriods ? Program6SettingActivity.class : Program4SettingActivity.class;
        } else {
            target = sixPeriods ? HeatCoolProgram6SettingActivity.class : HeatCoolProgram4SettingActivity.class;
        }
        startActivity(new Intent(this, target).putExtra("dateIndex", dateIndex));
    }
}
