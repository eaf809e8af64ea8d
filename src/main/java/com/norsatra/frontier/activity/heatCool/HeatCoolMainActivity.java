package com.norsatra.frontier.activity.heatCool;

import com.norsatra.frontier.activity.MainActivity;

/**
 * The main screen's variant for heat/cool devices. The flavor opens its own main screen instead.
 */
public class HeatCoolMainActivity extends MainActivity {
}
