package com.norsatra.frontier.activity;

import com.norsatra.frontier.R;

/** A day of a 4-period program (device type "03"). */
public class Program4SettingActivity extends ProgramSettingActivity {
    public Program4SettingActivity() {
        super(R.layout.activity_program4_setting, 3, 4);
    }
}
