/*
 * Customizes the shared date picker so the number picker holds a 24-hour hour value, preset to the
 * current hour. Confirm returns a Calendar for the chosen date at that hour, with minutes and
 * seconds set to zero.
 */
package com.norsatra.flavor.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import tw.rendalia.orbis.R
import java.util.Calendar

class DatePickerActivity : com.norsatra.frontier.activity.DatePickerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies when the base class inflates
        // its views.
        setTheme(R.style.Theme_Orbis_TimePicker)
        super.onCreate(savedInstanceState)
        val c = Calendar.getInstance()
        val hour24 = c.get(Calendar.HOUR_OF_DAY)
        numberPicker.value = hour24

        text12hFlag.visibility = View.INVISIBLE
        Log.d(TAG, "OrbisDatePickerActivity")

    }

    override fun setOnListener() {
        super.setOnListener()
        // Clears any value-change listener left by super.setOnListener, so changing the hour has
        // no effect until confirm is pressed.
        numberPicker.setOnValueChangedListener(null)

        confirmImageButton.setOnClickListener {
            // Clearing focus makes each picker commit a value still being typed in its text field
            // before the value is read.
            datePicker.clearFocus()
            timePicker.clearFocus()
            numberPicker.clearFocus()

            val cal = Calendar.getInstance()
            cal.set(Calendar.YEAR, datePicker.year)
            cal.set(Calendar.MONTH, datePicker.month)
            cal.set(Calendar.DATE, datePicker.dayOfMonth)
            cal.set(Calendar.HOUR_OF_DAY, numberPicker.value)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)

            val intent = Intent()
            // For example, choosing a day with hour 14 returns that day at 14:00:00. Calendar is
            // Serializable, so it travels as a Serializable extra under "date".
            intent.putExtra("date", cal)

            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
