/*
 * Changes how the frontier vacation screen writes and reads its date-time strings and where it
 * picks dates. Dates are written as day/month/year plus a whole hour and parsed back with a
 * matching pattern, and picking a date opens this flavor's DatePickerActivity.
 */
package com.norsatra.flavor.activity

import android.content.Intent
import android.util.Log

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class VacationActivity : com.norsatra.frontier.activity.VacationActivity() {

    override fun formatCalenderToString(calendar: Calendar): String {
        val day = calendar.get(Calendar.DAY_OF_MONTH).toString()
        // MONTH is zero-based, so index 2 is written as 3. Day and month are not zero-padded.
        val month = calendar.get(Calendar.MONTH) + 1
        val year = calendar.get(Calendar.YEAR)
        // Minutes are always written as 00; for example, hour 9 becomes "09:00".
        val hour = String.format("%02d:00", calendar.get(Calendar.HOUR_OF_DAY))


        return "$day/$month/$year $hour"
    }

    override fun getDate(date: String): Date? {
        // Hours are written in 24-hour form by formatCalenderToString
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
        try {
            return sdf.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // Reached only after a ParseException, so callers get null for any string that does not
        // match the pattern.
        return null
    }

    override fun goDatePickerActivity(type: Int) {
        Log.d(TAG, "goDatePickerActivity: $type")
        val intent = Intent(this, DatePickerActivity::class.java)
        // The type is passed as the request code, so the result comes back tagged with it.
        startActivityForResult(intent, type)
    }
}
