/*
 * Drives the thermostat's program screens: viewing a day's periods, moving a period with the time
 * seek bar, stepping its temperature, saving, copying to other days, and the paired heat and cool
 * periods. It also round-trips the raw program value through ProgramHelper. account creates
 * thermostats whose type and legacy flag decide which screen opens: "03" legacy gives four
 * periods, "01" legacy six, and without the legacy flag the heat/cool variants. Screens are
 * reached as a user would, through device list, main screen, week list and day. reopen relaunches
 * a day so its values come freshly from the device, which is how saves and copies are checked.
 */
package tw.rendalia.orbis

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.aylanetworks.aylasdk.AylaCloud
import com.norsatra.flavor.activity.DeviceActivity
import com.norsatra.flavor.activity.Program4SettingActivity
import com.norsatra.flavor.activity.Program6SettingActivity
import com.norsatra.frontier.activity.heatCool.HeatCoolProgram4SettingActivity
import com.norsatra.frontier.activity.heatCool.HeatCoolProgram6SettingActivity
import com.norsatra.frontier.activity.heatCool.ModeSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tw.rendalia.norsatra.ProgramHelper

/** A day's program viewed, edited and saved, copied to other days, and its heat/cool periods. */
class ProgramJobsTest : AppTest() {
    /**
     * Period n is read from rows[n - 1]. Four-period screens use only the first four ids.
     */
    private val rows = intArrayOf(R.id.period_row_1, R.id.period_row_2, R.id.period_row_3,
        R.id.period_row_4, R.id.period_row_5, R.id.period_row_6)

    /** Signs in with thermostats (type to legacy) on the account; returns their dsns. */
    private fun account(vararg devices: Pair<String, Boolean>): List<String> {
        val email = "ann@example.com"
        // The thermostats are created before signIn so the sign-in sees them. The tests then rely
        // on list position 0, 1 following creation order.
        return devices.map { AylaCloud.addThermostat(email, it.first, it.second, true) }.also { signIn(email) }
    }

    /** Taps the device at [position] in the device list; returns the main screen it opens. */
    private fun mainScreen(position: Int = 0): Activity {
        val list = launch(DeviceActivity::class.java)
        list.findViewById<RecyclerView>(R.id.device_list_view)
            .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return open(list)
    }

    /** The main screen's program entry, then a day of the week (0 = Monday), read from the device. */
    private fun dayScreen(main: Activity, day: Int, readMs: Long = 3500): Activity {
        click(main, R.id.pro_view_image_button)
        val week = open(main)
        // Week list positions run from 0 for Monday to 6 for Sunday, as viewDayProgram confirms.
        week.findViewById<ListView>(R.id.program_day_list_view).performItemClick(null, day, day.toLong())
        // The idle lets the program read finish. readingProgramWaitsForRetryAndReportsFailure
        // passes 0 to look before the retry.
        return open(week).also { idle(readMs) }
    }

    /** The same screen opened afresh for [day], so its periods come from the device again. */
    private fun reopen(a: Activity, day: Int): Activity =
        launch(a.javaClass, a.intent.putExtra("dateIndex", day)).also { idle(3500) }

    private fun text(a: Activity, period: Int, id: Int) =
        a.findViewById<View>(rows[period - 1]).findViewById<TextView>(id).text.toString()

    private fun time(a: Activity, period: Int) = text(a, period, R.id.period_time_text_view)

    /** "HH:MM 21.5°C" as the period's row shows it. */
    private fun row(a: Activity, period: Int) = time(a, period) + " " +
        text(a, period, R.id.period_start_temp_text_view) + text(a, period, R.id.period_end_temp_text_view)

    private fun select(a: Activity, period: Int) = a.findViewById<View>(rows[period - 1]).performClick()

    private fun seek(a: Activity, progress: Int) {
        // Progress counts steps of 10 minutes after the point 10 minutes past the previous period.
        // It is capped 10 minutes before the next period.
        a.findViewById<SeekBar>(R.id.program_time_seek_bar).progress = progress
    }

    private fun save(a: Activity) {
        click(a, R.id.program_save_button)
        // The toast is asserted before waiting, so a failed save stops the test here.
        assertEquals("The program is saved", toast())
        idle(3500)
    }

    private fun copyTo(a: Activity, vararg days: Int): String? {
        val box = a.findViewById<ViewGroup>(R.id.program_copy_days)
        // The checkbox children use the same day numbering as the week list, 0 for Monday.
        days.forEach { (box.getChildAt(it) as CheckBox).isChecked = true }
        click(a, R.id.program_copy_button)
        return toast()
    }

    /** Sets the system mode through the mode screen; the main screen's next refresh reads it back. */
    private fun setMode(button: Int) {
        val mode = launch(ModeSettingActivity::class.java)
        click(mode, button)
        click(mode, R.id.confirmBtn)
        // Long enough for the main screen's refresh to read the new mode, so the day screen opened
        // afterwards shows heat/cool periods.
        idle(10_500)
    }

    @Test
    fun viewDayProgram() {
        account("03" to true, "01" to true)
        val four = dayScreen(mainScreen(0), 0)
        assertEquals(Program4SettingActivity::class.java, four.javaClass)
        assertEquals("Monday", four.findViewById<TextView>(R.id.program_day_text_view).text)
        assertEquals(listOf("06:00 21.0°C", "08:00 18.0°C", "18:00 21.0°C", "22:00 16.0°C"),
            (1..4).map { row(four, it) })
        // The second thermostat, six-period legacy, opened on Sunday.
        val six = dayScreen(mainScreen(1), 6)
        assertEquals(Program6SettingActivity::class.java, six.javaClass)
        assertEquals("Sunday", six.findViewById<TextView>(R.id.program_day_text_view).text)
        assertEquals(listOf("06:00 21.0°C", "08:00 18.0°C", "12:00 21.0°C", "14:00 18.0°C", "18:00 21.0°C",
            "22:00 16.0°C"), (1..6).map { row(six, it) })
    }

    @Test
    fun editAndSaveDay() {
        account("03" to true)
        val day = dayScreen(mainScreen(), 2)
        select(day, 2)
        seek(day, 14) // 10 min after period 1 (06:00), plus 140 min
        assertEquals("08:30", time(day, 2))
        // One step is 0.5°, so period 2 goes from 18.0 to 18.5.
        click(day, R.id.temp_up_button)
        save(day)
        val again = reopen(day, 2)
        // Wednesday now has period 2 at 08:30. Thursday, reopened next, keeps its 08:00.
        assertEquals(listOf("06:00 21.0°C", "08:30 18.5°C", "18:00 21.0°C"), (1..3).map { row(again, it) })
        assertEquals("08:00 18.0°C", row(reopen(day, 3), 2))
    }

    @Test
    fun copyDayToOtherDays() {
        account("03" to false, "03" to true)
        val monday = dayScreen(mainScreen(0), 0)
        assertEquals(HeatCoolProgram4SettingActivity::class.java, monday.javaClass)
        // Monday's first period goes from 21.0 to 21.5, is saved, then copied to Tuesday and
        // Thursday. Wednesday stays at 21.0.
        click(monday, R.id.temp_up_button)
        save(monday)
        assertEquals("The program is copied", copyTo(monday, 1, 3))
        assertEquals("06:00 21.5°C", row(reopen(monday, 1), 1))
        assertEquals("06:00 21.5°C", row(reopen(monday, 3), 1))
        assertEquals("06:00 21.0°C", row(reopen(monday, 2), 1))
        val legacy = dayScreen(mainScreen(1), 0)
        // The legacy four-period thermostat reports that copying is not supported.
        assertEquals("The program could not be copied: Copy method not supported for this device",
            copyTo(legacy, 1))
    }

    @Test
    fun heatCoolPeriods() {
        val (dsn) = account("01" to false)
        // A cold room is set before auto mode is chosen.
        AylaCloud.setRoomTemperature(dsn, 10.0)
        val main = mainScreen()
        setMode(R.id.autoBtn)
        val day = dayScreen(main, 0)
        assertEquals(HeatCoolProgram6SettingActivity::class.java, day.javaClass)
        assertEquals("06:00 21.0°C", row(day, 1))
        repeat(8) { click(day, R.id.temp_up_button) } // heat 25.0 meets cool 25.0
        click(day, R.id.temp_label)
        // Heat reaching 25.0 pushed cool's first period to 26.0, keeping them 1° apart. The temp
        // label switches the rows to the cool periods.
        assertEquals(listOf("06:00 26.0°C", "08:00 22.0°C"), (1..2).map { row(day, it) })
        click(day, R.id.temp_label)
        // A second tap switches back to heat.
        assertEquals("06:00 25.0°C", row(day, 1))
    }

    @Test
    fun heatCoolRules() {
        account("01" to false)
        val main = mainScreen()
        setMode(R.id.coolBtn)
        val day = dayScreen(main, 0)
        click(day, R.id.temp_label) // cool mode cannot switch to heat
        assertEquals("06:00 25.0°C", row(day, 1))
        // Seven steps down from 25.0 give cool 21.5. Heat follows down to 20.5 to keep the 1° gap.
        repeat(7) { click(day, R.id.temp_down_button) } // cool 21.5 pushes heat down to 20.5
        select(day, 2)
        seek(day, 0) // period 2 right after period 1, for heat and cool alike
        save(day)
        // ProgramHelper's day argument is one more than the screen's index: Monday's screen is 1
        // here, and Wednesday's value matches 3 below.
        val read = ProgramHelper.readP6(app.norsaTraDevice, 1) as ProgramHelper.HeatCoolProgramSetting
        val (heat, cool) = read.heatPeriods[0] to read.coolPeriods[0]
        // Each temperature is split into whole degrees and tenths: 20.5 reads as 20 and 5.
        assertEquals(listOf(20, 5, 21, 5), listOf(heat.tempInt, heat.tempDec, cool.tempInt, cool.tempDec))
        // Seek progress 0 puts period 2 at 06:10, 10 minutes after period 1, in both lists.
        assertEquals(listOf("06:00", "06:10"), read.heatPeriods.take(2).map { it.time })
        assertEquals(listOf("06:00", "06:10"), read.coolPeriods.take(2).map { it.time })
    }

    @Test
    fun programBytesParseAndFormat() {
        val legacy = "01" + "301500" + "9A1205" + "A81500" + "B01005"
        val program = ProgramHelper.ProgramSetting.parse(legacy)
        assertEquals(listOf("06:00", "19:20", "21:00", "22:00"), program.periods.map { it.time })
        assertEquals(listOf(18, 5), listOf(program.periods[1].tempInt, program.periods[1].tempDec))
        // Formatting reproduces the parsed string exactly.
        assertEquals(legacy, program.toHexString())
        program.periods[1].updateTime(7, 35) // 00111 hour, 011 tens of minutes: the 5 minutes are dropped
        // Offset 8 skips the two-character prefix and the first period's six characters, landing
        // on period 2's first byte.
        assertEquals("3B", program.toHexString().substring(8, 10))

        account("03" to false, "01" to true)
        dayScreen(mainScreen(0), 0)
        val hcDevice = app.norsaTraDevice
        val value = hcDevice.getProperty("get_program")!!.value as String
        val hc = ProgramHelper.readP4(hcDevice, 1) as ProgramHelper.HeatCoolProgramSetting
        assertEquals(listOf("06:00", "08:00", "18:00", "22:00"), hc.coolPeriods.map { it.time })
        assertEquals(listOf(25, 22, 25, 20), hc.coolPeriods.map { it.tempInt })
        // The heat/cool parse also formats back to the very value read from the device.
        assertEquals(value, hc.toHexString())
        assertNull(ProgramHelper.readP6(hcDevice, 1)) // a 4-period value is no 6-period one

        dayScreen(mainScreen(1), 2)
        assertNull(ProgramHelper.readP6(app.norsaTraDevice, 2)) // the value read is Wednesday's
        // Thursday, day 3 here, holds the six-period value.
        assertEquals(6, ProgramHelper.readP6(app.norsaTraDevice, 3)!!.periodLength)
        assertEquals(value, hc.toHexString()) // saved after reading another thermostat's shorter program
    }

    @Test
    fun periodTimesStayTenMinutesApart() {
        account("03" to true)
        val day = dayScreen(mainScreen(), 0)
        seek(day, 1000) // period 1 stops 10 min before period 2 (08:00)
        assertEquals("07:50", time(day, 1))
        select(day, 2)
        seek(day, 1)
        assertEquals("08:10", time(day, 2))
        seek(day, 1000)
        assertEquals("17:50", time(day, 2))
        select(day, 4)
        seek(day, 1000)
        assertEquals("23:50", time(day, 4))
    }

    @Test
    fun readingProgramWaitsForRetryAndReportsFailure() {
        val (dsn) = account("03" to true)
        val day = dayScreen(mainScreen(), 0, readMs = 0)
        assertEquals("", time(day, 1)) // the first look at get_program finds the old value
        idle(3000)
        assertEquals("06:00", time(day, 1))
        // Offline before the relaunch, so the fresh read fails.
        AylaCloud.setOnline(dsn, false)
        reopen(day, 1)
        assertEquals("The program could not be read", toast())
    }
}
