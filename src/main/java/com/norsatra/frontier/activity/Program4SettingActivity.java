/*
 * Supplies the 4-period layout and program type TH_1252C to the shared day editor.
 */
package com.norsatra.frontier.activity;

import com.norsatra.frontier.R;

import tw.rendalia.norsatra.ProgramHelper;

/** A day of a 4-period program (device type "03"). */
public class Program4SettingActivity extends ProgramSettingActivity {
    public Program4SettingActivity() {
        super(R.layout.activity_program4_setting, ProgramHelper.TH_1252C, 4);
    }
}
