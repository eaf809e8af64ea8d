/*
 * Adapts the four-period program setup screen. Each period's time is shown offset from the
 * previous period. The temperature is split into an integer view and a decimal view. Requests to
 * open the shared ProgramTypeAActivity are sent to this package's subclass.
 */
package com.norsatra.flavor.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import java.util.Calendar

class Program4SettingActivity : com.norsatra.frontier.activity.Program4SettingActivity() {
    override fun showTime(minute: Int) {
        val views = arrayOf(period1Time, period2Time, period3Time, period4Time)

        var newTime = minute

        // periodIndex is 1-based, and views[periodIndex - 1] is its label. For any later period,
        // the previous period's time in minutes plus a 10-minute gap is added. For example, a
        // previous period of 8:15 and a minute of 30 give 30 + 495 + 10 = 535.
        if (periodIndex != 1) {
            val lastPeriod = getPeriods()[periodIndex!! - 2]
            newTime += lastPeriod.hour * 60 + lastPeriod.minute + 10
        }
        val c = getCalendar(0, newTime)
        val h = c.get(Calendar.HOUR_OF_DAY)
        val m = c.get(Calendar.MINUTE)

        views[periodIndex!! - 1].text = String.format("%02d:%02d", h, m)
    }

    override fun showText(startTempCustomTextView: TextView, endTempCustomTextView: TextView, timeCustomTextView: TextView, startTemp: Int, endTemp: Int, time: String?) {
        Log.d("Program4SettingActivity", "showText: $startTemp.$endTemp")
        startTempCustomTextView.text = startTemp.toString()
        // In Celsius the end view shows "." plus endTemp and the unit, so 23 and 5 read as 23.5;
        // otherwise endTemp is not shown.
        if (isCelsius) {
            endTempCustomTextView.text = ".${endTemp}" + tempUnit
        } else {
            endTempCustomTextView.text = tempUnit
        }
        timeCustomTextView.text = time
    }

    override fun startActivity(intent: Intent?, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivity(intent, options)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * Intents without a component, or aimed at any other class, pass through unchanged.
     */
    private fun changeTargetActivity(intent: Intent?){
        val targetClassName = intent?.component?.className
        if (targetClassName == com.norsatra.frontier.activity.ProgramTypeAActivity::class.java.name){
            intent?.setClass(this, ProgramTypeAActivity::class.java)
        }
    }
}
