/*
 * Supplies the 6-period layout and program type TH_1252A to the shared day editor, and keeps the
 * fifth and sixth time views as fields.
 */
package com.norsatra.frontier.activity;

import android.widget.TextView;

import com.norsatra.frontier.R;

import tw.rendalia.norsatra.ProgramHelper;

/** A day of a 6-period program (device type "01"). */
public class Program6SettingActivity extends ProgramSettingActivity {
    protected TextView period5Time;
    protected TextView period6Time;

    public Program6SettingActivity() {
        super(R.layout.activity_program6_setting, ProgramHelper.TH_1252A, 6);
    }

    @Override
    protected void initViews() {
        // super.initViews fills timeViews, so it must run before these reads.
        super.initViews();
        period5Time = timeViews[4];
        period6Time = timeViews[5];
    }
}
