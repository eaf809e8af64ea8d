/*
 * Adds a heat/cool choice to the four-period program editor. onCreate reads a resource flag and
 * the device's systemMode to set two fields: which period set is shown, and whether tapping the
 * temperature label may switch it. The click handler flips that state and calls refresh().
 * getPeriods reads the same state to pick cool, heat or plain periods from the selected day's
 * program.
 */
package com.norsatra.frontier.activity.heatCool

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import com.norsatra.frontier.R
import com.norsatra.frontier.activity.Program4SettingActivity
import com.norsatra.frontier.moudle.DeviceDetail

import tw.rendalia.norsatra.ProgramHelper

class HeatCoolProgram4SettingActivity : Program4SettingActivity() {

    /**
     * True only for systemMode 2 or 3, the modes where a label tap may toggle between heat and
     * cool.
     */
    private var switchable = false
    // 0 = cool periods, 1 = heat periods, -1 = plain periods
    private var currentHeatCoolSwitchState = -1
    private val tempLabel: TextView by lazy { findViewById<TextView>(R.id.temp_label) }
    private val enableProgramHeatCoolSwitch: Boolean by lazy { resources.getBoolean(R.bool.enable_program_heatcool_switch) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val deviceDetail: DeviceDetail = device.deviceDetail

        if(enableProgramHeatCoolSwitch){
            // Mode 0 fixes heat and mode 1 fixes cool, with no label colour set. Mode 2 starts on
            // heat and mode 3 on cool, and both stay switchable. Any other mode keeps the defaults
            // (false, -1), so plain periods are shown.
            when(deviceDetail.systemMode){
                0 -> {
                    switchable = false
                    currentHeatCoolSwitchState = 1
                }
                1 -> {
                    switchable = false
                    currentHeatCoolSwitchState = 0
                }
                2 -> {
                    switchable = true
                    currentHeatCoolSwitchState = 1
                    tempLabel.setTextColor(Color.RED)
                }
                3 -> {
                    switchable = true
                    currentHeatCoolSwitchState = 0
                    tempLabel.setTextColor(Color.BLUE)
                }
            }
        } else {
            switchable = false
            currentHeatCoolSwitchState = -1
        }

        Log.d("Program4SettingActivity", "switchable: $switchable, currentHeatCoolSwitchState: $currentHeatCoolSwitchState")

        // Only states 0 and 1 swap, red for heat and blue for cool; for example, mode 3 starts at
        // 0 (blue), and one tap gives 1 (red). refresh() runs on every tap, even when nothing
        // changed.
        tempLabel?.setOnClickListener {
            if(switchable){
                if(currentHeatCoolSwitchState == 0){
                    currentHeatCoolSwitchState = 1
                    tempLabel.setTextColor(Color.RED)
                } else if(currentHeatCoolSwitchState == 1){
                    currentHeatCoolSwitchState = 0
                    tempLabel.setTextColor(Color.BLUE)
                }
            }
            refresh()
        }
    }

    override fun getPeriods(): Array<ProgramHelper.Period> {
        if(!enableProgramHeatCoolSwitch)
            return programMap[dateIndex].periods

        // States 0 and 1 need programMap[dateIndex] to be a HeatCoolProgramSetting, or the cast
        // throws ClassCastException.
        return if(currentHeatCoolSwitchState == 0)
            (programMap[dateIndex] as ProgramHelper.HeatCoolProgramSetting ).coolPeriods
        else if(currentHeatCoolSwitchState == 1)
            (programMap[dateIndex] as ProgramHelper.HeatCoolProgramSetting ).heatPeriods
        else
            programMap[dateIndex].periods
    }
}
