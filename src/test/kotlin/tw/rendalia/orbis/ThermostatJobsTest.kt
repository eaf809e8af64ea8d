/*
 * Covers the main thermostat screen and the screens it opens: status display and refresh, hold,
 * vacation with its date picker, boost, override, the side menu, stepper limits, help with support
 * consent, heat/cool mode, and the one-time clock write. thermostat() makes a device current on
 * the application the way the app does after a pick from the list, so screens can be launched
 * directly. write() plays another phone changing a property, and prop() and info() fetch what the
 * device reports. Navigation is replayed by hand: child launches what a parent started for a
 * result, back hands the child's result to its parent, and next takes each start out of both of
 * Robolectric's lists.
 */
package tw.rendalia.orbis

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.AylaDatapoint
import com.aylanetworks.aylasdk.AylaProperty
import com.norsatra.flavor.activity.*
import com.norsatra.frontier.activity.heatCool.ModeSettingActivity
import com.norsatra.frontier.moudle.DeviceDetail
import com.norsatra.frontier.moudle.NorsaTraDevice
import com.norsatra.frontier.util.AccountManager
import com.norsatra.frontier.util.DeviceManager
import com.norsatra.frontier.util.ErrorListener
import com.norsatra.frontier.util.SuccessListener
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tw.rendalia.norsatra.SetClockHelper
import java.util.Calendar
import java.util.TimeZone

/**
 * Each test starts from thermostat(). Checks read the device through info(), so screen values are
 * compared with what the device stores.
 */
class ThermostatJobsTest : AppTest() {
    private lateinit var dsn: String
    /**
     * Fails fast if thermostat() has not run first.
     */
    private val device: NorsaTraDevice get() = app.norsaTraDevice!!

    /** The signed-in user's thermostat from the device list, made current as connectDevice does. */
    private fun thermostat(legacy: Boolean = true) {
        // legacy = false gives the heat/cool thermostat that modeSettingWritesHeatCoolAndAuto
        // needs.
        dsn = AylaCloud.addThermostat("ann@example.com", "01", legacy, true)
        signIn()
        var list: List<NorsaTraDevice>? = null
        // The list arrives through the callback, which the idle below lets run. The !! after that
        // fails the test if it never came.
        DeviceManager.instance.getDeviceList(object : SuccessListener<List<NorsaTraDevice>> {
            override fun onSuccess(obj: List<NorsaTraDevice>?) { list = obj }
        }, null)
        idle()
        // Both the wrapper and its underlying Ayla device are set, as the screens read either.
        list!!.first { it.dsn == dsn }.let { app.norsaTraDevice = it; app.device = it.aylaDevice }
    }

    /** Another phone writes [name] to the device. */
    private fun write(name: String, value: Any) {
        // The error is captured and rethrown after the idle, so a rejected write fails the test
        // instead of passing silently.
        var failure: Exception? = null
        device.setProperty(name, value, object : SuccessListener<AylaDatapoint<Any>> {
            override fun onSuccess(obj: AylaDatapoint<Any>?) {}
        }, object : ErrorListener {
            override fun onError(error: Exception) { failure = error }
        })
        idle()
        failure?.let { throw it }
    }

    private fun prop(name: String): AylaProperty<Any> {
        // Fetches first so the property read afterwards holds the device's current value.
        device.fetchProperties(listOf(name), null, null); idle()
        return device.aylaDevice.getProperty(name)!!
    }

    /** What the device reports now. */
    private fun info(): DeviceDetail = prop("get_device_info").let { device.deviceDetail }

    /**
     * Whole degrees times ten plus the tenths digit: 21.5° becomes 215. One 0.5° step is therefore
     * ±5, and one degree ±10.
     */
    private fun tenths(d: DeviceDetail) = d.tempOverrideStart * 10 + d.tempOverrideEnd

    /** The main screen, once the clock thread it starts has finished. */
    private fun main(): MainActivity = launch(MainActivity::class.java).also { repeat(10) { idle(100); Thread.sleep(20) } }

    /** The next screen started (Robolectric logs each start in two lists: take it from both). */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivityForResult?.also { shadowOf(a).nextStartedActivity }

    private fun nextFor(a: Activity) = next(a)?.intent?.component?.className
    private fun sent(a: Activity) = next(a)?.intent

    /** Opens the screen [parent] started for a result. */
    private fun child(parent: Activity): Activity {
        val next = next(parent) ?: error("${parent.javaClass.simpleName} started nothing")
        // A negative request code would mean startActivity was used, and no result could come
        // back.
        assertTrue("started without a request code", next.requestCode >= 0)
        // The child is launched with the very intent started, so its extras arrive as the parent
        // set them.
        return launch(Class.forName(next.intent.component!!.className).asSubclass(Activity::class.java), next.intent)
    }

    /** [child] has finished: its result goes back to [parent]. */
    private fun back(parent: Activity, child: Activity) {
        assertTrue(child.isFinishing)
        // The intent names the child's class so the shadow can match the pending request. The
        // result code and data are whatever the child set before finishing.
        shadowOf(parent).receiveResult(Intent(parent, child.javaClass), shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    private fun row(a: Activity, id: Int) {
        (a.findViewById<View>(id).parent as View).performClick(); idle()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility

    /**
     * Calendar.MONTH counts from 0, hence the +1. Day and month are unpadded, the hour is padded
     * to two digits, and minutes are always 00.
     */
    private fun dateText(c: Calendar) = "%d/%d/%d %02d:00".format(
        c[Calendar.DAY_OF_MONTH], c[Calendar.MONTH] + 1, c[Calendar.YEAR], c[Calendar.HOUR_OF_DAY])

    @Test
    fun mainScreenShowsTheDeviceAndRefreshesFromIt() {
        thermostat()
        write("sys_device_name", "Living")
        AylaCloud.setRoomTemperature(dsn, 21.5)
        val main = main()
        assertEquals("Living", text(main, R.id.device_name_text_view))
        assertEquals("21.5 °C", text(main, R.id.temperature_text_view) + " " + text(main, R.id.unit_text_view))
        // The device's current period counts from 1. period_select_1 is used for period 1, the
        // next drawable id for period 2, and so on.
        val period = info().currentProgramPeriod.toInt()
        val periodImage = main.findViewById<View>(R.id.period_image_view)
        assertEquals(View.VISIBLE, periodImage.visibility)
        assertSame(main.getDrawable(R.drawable.period_select_1 + period - 1)!!.constantState, periodImage.background.constantState)
        // The freeze icon is INVISIBLE rather than GONE, keeping its space. The other status
        // blocks are GONE.
        assertEquals(listOf(View.INVISIBLE, View.GONE, View.GONE, View.GONE, View.GONE), listOf(R.id.freeze_image_view,
            R.id.hold_relative_layout, R.id.vacation_relative_layout, R.id.boost_relative_layout, R.id.override_relative_layout).map { shown(main, it) })

        // the room freezes while another phone starts a 48-hour vacation and a 3-hour boost
        AylaCloud.setRoomTemperature(dsn, 4.0)
        write("set_vacation", 48 * 65536 + 0x1200)
        write("set_boost", 3)
        // Long enough for the main screen's refresh to pick up all three changes.
        idle(10_000)
        assertEquals("4.0", text(main, R.id.temperature_text_view))
        assertEquals(View.VISIBLE, shown(main, R.id.freeze_image_view))
        assertEquals(View.VISIBLE, shown(main, R.id.vacation_relative_layout))
        // The vacation ends 48 hours from now, shown on the whole hour.
        assertEquals(dateText(Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 48) }), text(main, R.id.vacation_end_text_view))
        // The program period image is hidden while a vacation runs.
        assertEquals(View.GONE, periodImage.visibility)
        assertEquals("Boost: 3 h left", text(main, R.id.boost_hour_text_view))

        click(main, R.id.back_image_button)
        // Back leaves the main screen for the device list and finishes it.
        assertEquals(DeviceActivity::class.java.name, nextFor(main))
        assertTrue(main.isFinishing)
    }

    @Test
    fun holdWinsOverOverrideAndAnOfflineDeviceCannotBeBoostedUntilBackOnline() {
        thermostat()
        val main = main()
        write("set_override", 0x1600)
        write("set_hold", 0x1700)
        idle(10_000)
        // With both hold and override set, only hold is shown, and the period image is hidden.
        assertEquals(View.VISIBLE, shown(main, R.id.hold_relative_layout))
        assertEquals(View.GONE, shown(main, R.id.override_relative_layout))
        assertEquals(View.GONE, shown(main, R.id.period_image_view))
        write("set_hold", 0)
        idle(10_000)
        // Clearing hold reveals the override still set underneath. The period image returns, but
        // the program's start-temperature row stays hidden.
        assertEquals(View.VISIBLE, shown(main, R.id.override_relative_layout))
        assertEquals("Override: 22.0 °C", text(main, R.id.override_temperature_text_view))
        assertEquals(View.VISIBLE, shown(main, R.id.period_image_view))
        assertEquals(View.GONE, (main.findViewById<View>(R.id.program_start_temperature_text_view).parent as View).visibility)
        assertTrue(main.findViewById<View>(R.id.boost_image_button).isEnabled)

        AylaCloud.setOnline(dsn, false)
        idle(10_000)
        // An offline device disables the boost and override buttons. They are enabled again once
        // it is back online.
        assertFalse(main.findViewById<View>(R.id.boost_image_button).isEnabled)
        assertFalse(main.findViewById<View>(R.id.override_image_button).isEnabled)
        AylaCloud.setOnline(dsn, true)
        idle(10_000)
        assertTrue(main.findViewById<View>(R.id.boost_image_button).isEnabled)
    }

    @Test
    fun menuOpensEachScreenAndAChildScreensMenuReturnsThroughMain() {
        thermostat()
        val main = main()
        val block = main.findViewById<View>(R.id.menu_block)
        click(main, R.id.menu)
        assertEquals(View.VISIBLE, block.visibility)
        // Tapping the root view closes an open menu.
        click(main, R.id.root)
        assertEquals(View.GONE, block.visibility)
        for ((id, cls) in listOf(R.id.help_image_button to HelpActivity::class.java, R.id.pro_view_image_button to ProgramTypeAActivity::class.java,
                R.id.hold_image_button to HoldActivity::class.java, R.id.vacation_image_button to VacationActivity::class.java,
                R.id.setting_image_button to SettingActivity::class.java)) {
            click(main, R.id.menu)
            row(main, id)
            assertEquals(cls.name, nextFor(main))
        }
        // Choosing a row also closes the menu.
        assertEquals(View.GONE, block.visibility)

        // from the hold screen's own menu: hold stays, vacation goes back to main, which opens it
        row(main, R.id.hold_image_button)
        val hold = child(main)
        row(hold, R.id.hold_image_button)
        // Choosing hold from the hold screen's own menu keeps that screen open.
        assertFalse(hold.isFinishing)
        row(hold, R.id.vacation_image_button)
        // Choosing vacation finishes hold, and its result makes main open the vacation screen.
        back(main, hold)
        assertEquals(VacationActivity::class.java.name, nextFor(main))
    }

    @Test
    fun holdKeepsTheChosenTemperature() {
        thermostat()
        val main = main()
        val before = tenths(info())
        row(main, R.id.hold_image_button)
        val hold = child(main)
        // The hold screen starts at the current temperature's whole degrees, for example "21" for
        // 215 tenths.
        assertEquals("${before / 10}", text(hold, R.id.start_temperature_text_view))
        assertEquals(text(hold, R.id.start_temperature_text_view), text(hold, R.id.default_start_temperature_text_view))
        click(hold, R.id.temp_up_button)
        click(hold, R.id.temp_up_button)
        // Two 0.5° steps add one degree: 215 becomes 225, shown as "22".
        assertEquals("${(before + 10) / 10}", text(hold, R.id.start_temperature_text_view))
        click(hold, R.id.confirm_button)
        back(main, hold)
        val now = info()
        assertEquals("1", now.holdStatus)
        assertEquals(before + 10, tenths(now))
        assertEquals(View.VISIBLE, shown(main, R.id.hold_relative_layout))
        assertEquals(View.GONE, shown(main, R.id.period_image_view))
    }

    @Test
    fun vacationUntilThePickedDateAndHour() {
        thermostat()
        val main = main()
        val before = tenths(info())
        row(main, R.id.vacation_image_button)
        val vacation = child(main)
        vacation.findViewById<View>(R.id.vacation_end_text_view).performClick()
        val picker = child(vacation)
        val hours = picker.findViewById<NumberPicker>(R.id.hour_number_picker)
        assertEquals(View.INVISIBLE, shown(picker, R.id.text_12h_flag))
        // A 24-hour picker: no 12h flag, hours 0 to 23, starting at the current hour.
        assertEquals(23, hours.maxValue)
        assertEquals(Calendar.getInstance()[Calendar.HOUR_OF_DAY], hours.value)
        val end = Calendar.getInstance().apply { add(Calendar.DATE, 3); set(Calendar.HOUR_OF_DAY, 15) }
        picker.findViewById<DatePicker>(R.id.date_picker).updateDate(end[Calendar.YEAR], end[Calendar.MONTH], end[Calendar.DAY_OF_MONTH])
        hours.value = 15
        click(picker, R.id.confirm_button)
        // The picker returns the chosen end as a Calendar extra named date.
        assertEquals(15, (shadowOf(picker).resultIntent.getSerializableExtra("date") as Calendar)[Calendar.HOUR_OF_DAY])
        back(vacation, picker)
        assertEquals(dateText(end), text(vacation, R.id.vacation_end_text_view))
        click(vacation, R.id.temp_down_button)
        click(vacation, R.id.confirm_button)
        back(main, vacation)
        // One step down lowers the vacation temperature by 0.5°.
        assertEquals(before - 5, tenths(info()))
        assertEquals(View.VISIBLE, shown(main, R.id.vacation_relative_layout))
        assertEquals(dateText(end), text(main, R.id.vacation_end_text_view))
    }

    @Test
    fun vacationRefusesAnEndInThePastOrBeyond9999Hours() {
        thermostat()
        val vacation = launch(VacationActivity::class.java)
        // Both -1 day, in the past, and 500 days, 12000 hours, over 9999, are refused with the
        // same toast, leaving the screen open.
        for (days in listOf(-1, 500)) {
            val end = Calendar.getInstance().apply { add(Calendar.DATE, days) }
            vacation.findViewById<TextView>(R.id.vacation_end_text_view).text = dateText(end)
            click(vacation, R.id.confirm_button)
            assertEquals(app.getString(R.string.vacation_end_invalid), toast())
            assertFalse(vacation.isFinishing)
        }
        // The hour digits stay "0000", so no vacation reached the device.
        assertEquals("0000", info().let { it.vacationEndFromNowHour2 + it.vacationEndFromNowHour1 })
    }

    @Test
    fun boostRunsForTheChosenHoursUntilStopped() {
        thermostat()
        val main = main()
        click(main, R.id.boost_image_button)
        val boost = child(main)
        // The boost count starts at 1, so two steps up give 3 hours.
        click(boost, R.id.hours_up_button)
        click(boost, R.id.hours_up_button)
        assertEquals("3", text(boost, R.id.boost_hours_text_view))
        click(boost, R.id.confirm_button)
        back(main, boost)
        assertEquals(3, info().boostHour)
        assertEquals(View.VISIBLE, shown(main, R.id.boost_relative_layout))
        assertEquals("Boost: 3 h left", text(main, R.id.boost_hour_text_view))

        // with a boost running, the boost button stops it
        click(main, R.id.boost_image_button)
        // A second tap on the boost button starts no screen and writes 0 hours instead.
        assertNull(nextFor(main))
        assertEquals(0, info().boostHour)
        assertEquals(View.GONE, shown(main, R.id.boost_relative_layout))
    }

    @Test
    fun overrideSetsTheTemperatureUntilStopped() {
        thermostat()
        val main = main()
        val before = tenths(info())
        click(main, R.id.override_image_button)
        val override = child(main)
        // The override screen receives the current whole degrees and the Celsius flag as extras.
        assertEquals("${before / 10}", override.intent.getStringExtra("startTemp"))
        assertTrue(override.intent.getBooleanExtra("isCelsius", false))
        assertEquals("${before / 10}", text(override, R.id.start_temperature_text_view))
        click(override, R.id.temp_down_button)
        // One step down from a whole degree shows .5. For example 215 tenths becomes 205, shown
        // later as "Override: 20.5 °C".
        assertEquals(".5", text(override, R.id.end_temperature_text_view))
        click(override, R.id.confirm_button)
        back(main, override)
        val now = info()
        assertEquals("1", now.overrideStatus)
        assertEquals(before - 5, tenths(now))
        assertEquals(View.VISIBLE, shown(main, R.id.override_relative_layout))
        assertEquals("Override: ${(before - 5) / 10}.5 °C", text(main, R.id.override_temperature_text_view))

        click(main, R.id.override_image_button)
        // With an override running, the button clears it instead of opening the screen.
        assertNull(nextFor(main))
        assertEquals("0", info().overrideStatus)
        assertEquals(View.GONE, shown(main, R.id.override_relative_layout))
    }

    @Test
    fun steppersStayInTheDevicesRange() {
        thermostat()
        val hold = launch(HoldActivity::class.java)
        repeat(70) { click(hold, R.id.temp_up_button) }
        // Seventy steps of 0.5° go past the maximum, which caps hold at 35.0.
        assertEquals("35.0", text(hold, R.id.start_temperature_text_view) + text(hold, R.id.end_temperature_text_view))
        val boost = launch(BoostActivity::class.java)
        click(boost, R.id.hours_down_button)
        // Boost hours are kept between 1 and 12.
        assertEquals("1", text(boost, R.id.boost_hours_text_view))
        repeat(20) { click(boost, R.id.hours_up_button) }
        assertEquals("12", text(boost, R.id.boost_hours_text_view))
        val override = launch(OverrideActivity::class.java, Intent(app, OverrideActivity::class.java)
            .putExtra("startTemp", "70").putExtra("endTemp", "0").putExtra("isCelsius", false))
        click(override, R.id.temp_up_button)
        // In Fahrenheit one step is a whole degree: 70 becomes 71.0 °F.
        assertEquals("71.0 °F", text(override, R.id.start_temperature_text_view) + text(override, R.id.end_temperature_text_view)
            + " " + text(override, R.id.unit_text_view))
    }

    @Test
    fun helpAsksConsentThenOffersCallMailWhatsAppAndTheManual() {
        thermostat()
        write("sys_device_name", "Hall")
        val main = main()
        row(main, R.id.help_image_button)
        val help = child(main)
        val support = listOf(R.id.call, R.id.mail, R.id.wapp).map { help.findViewById<ImageView>(it) }
        // The call, mail and WhatsApp icons are tinted until support consent is given.
        assertTrue(support.all { it.colorFilter != null })
        click(help, R.id.call)
        // The first tap on call shows the consent dialog and starts nothing.
        assertTrue(alertMessage()!!.contains("CONSENSO"))
        assertNull(sent(help))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(support.all { it.colorFilter == null })
        var datum: String? = null
        // Accepting stores allow_support = "true" as account meta. A newly launched help screen
        // reads it back and shows the icons untinted.
        AccountManager.instance.getMeta("allow_support") { v, _ -> datum = v }
        idle()
        assertEquals("true", datum)
        assertTrue(launch(HelpActivity::class.java).findViewById<ImageView>(R.id.mail).colorFilter == null)

        click(help, R.id.instruction)
        // The manual opens as a PDF link through ACTION_VIEW.
        assertTrue(sent(help)!!.let { it.action == Intent.ACTION_VIEW && it.data.toString().endsWith(".pdf") })
        click(help, R.id.mail)
        val mail = sent(help)!!
        assertEquals("mailto:" to "support@vendor.example", mail.data.toString() to mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        click(help, R.id.call)
        // Calling goes through a confirmation screen that shows the device name before dialling.
        val phone = child(help)
        assertEquals("Hall", text(phone, R.id.device_name_text_view))
        click(phone, R.id.btn_confirm)
        assertEquals("tel:+39 02 0000 0000", sent(phone)!!.data.toString())
        click(help, R.id.wapp)
        val wapp = child(help)
        click(wapp, R.id.btn_confirm)
        // Without WhatsApp installed, confirming sends the user to its store page.
        assertEquals("market://details?id=com.whatsapp", sent(wapp)!!.data.toString())
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        click(wapp, R.id.btn_confirm)
        val send = sent(wapp)!!
        // Once the package is installed, confirming sends directly to WhatsApp with the support
        // jid.
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp", "393330000000@s.whatsapp.net"), listOf(send.action, send.`package`, send.getStringExtra("jid")))

        // a menu choice in the WhatsApp screen goes back through help to main
        row(wapp, R.id.hold_image_button)
        // The menu choice finishes the WhatsApp screen, then help, and main opens the chosen
        // screen.
        back(help, wapp)
        back(main, help)
        assertEquals(HoldActivity::class.java.name, nextFor(main))
    }

    @Test
    fun modeSettingWritesHeatCoolAndAuto() {
        thermostat(legacy = false)
        // The order cool, auto, heat changes the mode at every step. Auto may be reported as 2 or
        // 3.
        for ((button, modes) in listOf(R.id.coolBtn to setOf(1), R.id.autoBtn to setOf(2, 3), R.id.heatBtn to setOf(0))) {
            // The mode screen must preselect the button matching the device's current mode.
            val shownId = when (info().systemMode) { 0 -> R.id.heatBtn; 1 -> R.id.coolBtn; else -> R.id.autoBtn }
            val mode = launch(ModeSettingActivity::class.java)
            assertTrue(mode.findViewById<View>(shownId).isSelected)
            click(mode, button)
            click(mode, R.id.confirmBtn)
            assertTrue(mode.isFinishing)
            assertTrue(info().systemMode in modes)
        }
    }

    @Test
    fun openingADeviceSetsItsClockOnce() {
        thermostat()
        main()
        // Polls for set_clock to be written by the clock thread the main screen starts.
        repeat(100) { if (prop("set_clock").value == null) Thread.sleep(50) }
        val clock = prop("set_clock")
        val now = System.currentTimeMillis()
        // The expected value is local time in seconds: UTC milliseconds plus the zone offset,
        // divided by 1000, within 60 s.
        assertEquals((now + TimeZone.getDefault().getOffset(now)) / 1000.0, (clock.value as Number).toDouble(), 60.0)
        val at = clock.dataUpdatedAt
        // Triggering the clock update again must not write a second time. The data timestamp stays
        // the very same object.
        SetClockHelper.onDatainfoUpdate(device)
        Thread.sleep(100)
        idle(10_000)
        assertSame(at, prop("set_clock").dataUpdatedAt)
    }
}
