/*
 * Exercises the app's geofence features under Robolectric: the settings screen's
 * location-permission gate, the geofence screen's address lookup and fence registration, the
 * notice posted on a transition with its OK and SKIP actions, fence restoration on boot, and the
 * location scanner's distance logging. A geocoding server runs as a separate JVM for the whole
 * class, and the app finds it through the geocoding.url system property. Tests move the simulated
 * GPS fix with moveTo and collect the receiver's geofence broadcasts with transitions. Notice
 * tests also hand each event to the job service through runTransitions. GeoFencingHelper keeps one
 * instance per process, so freshHelper clears it before every test and the helper is rebuilt over
 * the current application.
 */
package tw.rendalia.orbis

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.AylaDatapoint
import com.aylanetworks.aylasdk.AylaNetworks
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationServices
import com.norsatra.flavor.activity.GeofenceActivity
import com.norsatra.flavor.activity.LoginActivity
import com.norsatra.flavor.activity.PermissionActivity
import com.norsatra.flavor.activity.SettingActivity
import com.norsatra.frontier.geofence.GeoFencingHelper
import com.norsatra.frontier.geofence.GeofenceBroadcastReceiver
import com.norsatra.frontier.geofence.GeofenceJobIntentService
import com.norsatra.frontier.geofence.LocationScannerService
import com.norsatra.frontier.moudle.DeviceDetail
import com.norsatra.frontier.moudle.NorsaTraDevice
import com.norsatra.frontier.util.SuccessListener
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.Calendar
import java.util.TimeZone

/** Settings, geofence settings, the geofence notice and its OK/SKIP, boot and the location scanner. */
class GeoJobsTest : AppTest() {
    companion object {
        /**
         * Holds the child process so stopGeocoding can end it; it stays null if the process never
         * started.
         */
        private var server: Process? = null

        /** The geocoding stand-in as a child process; the app reaches it over HTTP through geocoding.url. */
        @JvmStatic @BeforeClass
        fun startGeocoding() {
            // Binding port 0 lets the OS pick a free port. The socket is closed at once so the
            // child process can bind that same port.
            val port = ServerSocket(0).use { it.localPort }
            // Runs the JDK's own java launcher on a single source file, so no separate compile
            // step is needed. The working directory is the project root, where the relative path
            // resolves. Output is merged and discarded, so the child never blocks on a full pipe.
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                    "stubs/geocoding/GeocodingServer.java", "$port")
                    .directory(File(System.getProperty("user.dir")))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // Polls up to 300 times at 100 ms, about 30 seconds, until a TCP connect succeeds.
            // geocoding.url is set only after that, so no test sees the property before the server
            // accepts connections.
            for (i in 0 until 300) {
                try {
                    Socket("127.0.0.1", port).close()
                    System.setProperty("geocoding.url", "http://127.0.0.1:$port")
                    return
                } catch (e: IOException) {
                    Thread.sleep(100)
                }
            }
            // Reached only when no connect succeeded, which fails the class setup instead of
            // letting each test time out on address lookups.
            error("geocoding server did not start")
        }

        @JvmStatic @AfterClass
        fun stopGeocoding() {
            server?.destroy()
        }

        const val FINE = Manifest.permission.ACCESS_FINE_LOCATION
        /**
         * The address the geofence screen is expected to show for the VERONA position.
         */
        const val VERONA_ADDRESS = "Piazza Bra, 37121 Verona VR, Italy"
        /**
         * Pairs are latitude first, longitude second, as moveTo reads them. The two cities are
         * about 1.8° of longitude apart at 45.4° latitude, roughly 140 km, far outside any fence
         * these tests draw around VERONA.
         */
        val VERONA = Pair(45.4384, 10.9916)
        val MILANO = Pair(45.4641, 9.1919)
    }

    /**
     * Set by login from the thermostat it adds. Geofence request ids are built from it, for
     * example "<dsn>_exit".
     */
    private lateinit var dsn: String
    /**
     * A getter, not a cached value, so each access asks getHelper again after freshHelper has
     * reset the instance.
     */
    private val helper get() = GeoFencingHelper.getHelper(app)
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Read anew on each access, so it reflects notices posted or dismissed since the last look.
     */
    private val notices get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** The helper is a process-wide single instance holding the previous test's application. */
    @Before
    fun freshHelper() = GeoFencingHelper::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    /**
     * Grants coarse location with fine. Tests that need fine location missing call
     * denyPermissions(FINE) afterwards.
     */
    private fun grant() = shadowOf(app).grantPermissions(FINE, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Signs in on the login screen, which stores the credentials the geofence job signs in with. */
    private fun login(): Activity {
        // The account and thermostat exist in the cloud before the login screen runs, so the
        // sign-in finds the device.
        AylaCloud.createAccount("ann@example.com", "Secret123")
        dsn = AylaCloud.addThermostat("ann@example.com", "01", true, true)
        val login = launch(LoginActivity::class.java)
        type(login, R.id.edittext_login_account, "ann@example.com")
        type(login, R.id.edittext_login_password, "Secret123")
        // The login activity is returned so that mainScreen can open the device list it starts.
        click(login, R.id.button_login)
        return login
    }

    /** Logs in and picks the thermostat in the device list: the main screen. */
    private fun mainScreen(): Activity {
        // The idle gives the device list time to fill. findViewHolderForAdapterPosition returns
        // null for a row not yet laid out, hence the !! below.
        val devices = open(login())
        idle(1000)
        devices.findViewById<RecyclerView>(R.id.device_list_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return open(devices)
    }

    private fun moveTo(at: Pair<Double, Double>) {
        // time, accuracy and elapsedRealtimeNanos are all set, which Android requires of a
        // complete Location before it can be reported as a fix.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = at.first; longitude = at.second; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // The condition is checked before each sleep, so one that already holds returns at once.
        // The limit is 100 rounds: about 5 s of real sleep plus 100 idles of 100 ms.
        repeat(100) { if (cond()) return; Thread.sleep(50); idle(100) }
        fail("timed out: $what")
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The geofence events sent to GeofenceBroadcastReceiver since the last call. */
    private fun transitions(): List<Intent> = shadowOf(app).broadcastIntents
            .filter { it.component?.className == GeofenceBroadcastReceiver::class.java.name && it.action == null }
            .also { shadowOf(app).clearBroadcastIntents() }

    /**
     * Flattens every event's triggering geofences into request ids, so one exit event gives
     * ["<dsn>_exit"].
     */
    private fun ids(events: List<Intent>) = events.flatMap { event -> GeofencingEvent.fromIntent(event).triggeringGeofences.map { it.requestId } }

    /** Runs the work the receiver queued for each event, as the system's job scheduler would. */
    private fun runTransitions(): Int {
        val events = transitions()
        for (event in events) {
            // A fresh service for each event, matching one job per enqueued event. onHandleWork is
            // protected, hence the reflective call.
            val service = Robolectric.setupService(GeofenceJobIntentService::class.java)
            GeofenceJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                    .run { isAccessible = true; invoke(service, event) }
        }
        // Five seconds of idling in 500 ms steps for the cloud sign-in and property writes the
        // jobs start.
        repeat(10) { idle(500) }
        // Counts every event handled, including those that post no notice.
        return events.size
    }

    /** Geofences around the thermostat's home, as the geofence screen saves them: back 1 km, leave 500 m. */
    private fun fenceHome() {
        // The phone is placed at home first, so it is inside both fences when they are registered.
        moveTo(VERONA)
        helper.setDeviceLocation(dsn, VERONA, 1000.0, 500.0, null)
        idle()
    }

    /** The thermostat's clock at [hour]:30 today; its default program: 12:00 21°, 14:00 18°, 18:00 21°. */
    private fun deviceTime(hour: Int, of: String = dsn) {
        // Only hour and minute are set, so the date stays today's. deviceTime(13) gives 13:30,
        // inside the 12:00 21° period with 18° next at 14:00. deviceTime(15) gives 15:30, inside
        // the 14:00 18° period with 21° next at 18:00.
        val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 30) }
        AylaCloud.setDeviceClock(of, day.timeInMillis)
    }

    /** What the thermostat reports now. */
    private fun deviceInfo(of: String = dsn): DeviceDetail {
        // Looks the device up by dsn in the session's device list and wraps it anew, so any
        // thermostat on the account can be read, not only app.norsaTraDevice.
        val device = NorsaTraDevice(AylaNetworks.sharedInstance().getSessionManager("Session-ORBIS").deviceManager.devices.first { it.dsn == of })
        device.fetchProperties(listOf("get_device_info"), null, null)
        idle()
        return device.deviceDetail
    }

    private fun noticeText(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun boot() {
        // The explicit component means only GeofenceBroadcastReceiver gets the broadcast. Its
        // non-null action keeps it out of transitions().
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, GeofenceBroadcastReceiver::class.java))
        idle()
    }

    @Test
    fun settingsShowNameAndOpenAccountAndGeofence() {
        val main = mainScreen()
        // The name is written through the current device. The long idle below spans the main
        // screen's refresh before settings is opened.
        app.norsaTraDevice.setProperty("sys_device_name", "Living", object : SuccessListener<AylaDatapoint<Any>> {
            override fun onSuccess(obj: AylaDatapoint<Any>?) {}
        }, null)
        idle(11000)
        click(main, R.id.menu)
        (main.findViewById<View>(R.id.setting_image_button).parent as View).performClick()
        idle()
        val settings = open(main) as SettingActivity
        assertEquals("Living", text(settings, R.id.device_name_text_view))
        click(settings, R.id.account_image_button)
        assertEquals(PermissionActivity::class.java.name, started(settings)!!.component!!.className)

        val geofence = settings.findViewById<ImageView>(R.id.conversion_image_button)
        // A colour filter on the geofence icon marks it as unavailable while fine location is not
        // granted.
        assertNotNull(geofence.colorFilter)
        click(settings, R.id.conversion_image_button)
        assertNotEquals(GeofenceActivity::class.java.name, started(settings)?.component?.className)
        // The first tap starts no screen and asks for fine location only.
        assertEquals(listOf(FINE), shadowOf(settings).lastRequestedPermission.requestedPermissions.toList())
        grant()
        // Robolectric does not deliver permission results by itself, so the result is passed to
        // the activity directly, with the request code SettingActivity uses.
        settings.onRequestPermissionsResult(SettingActivity.LOCATION_PERMISSION_REQ_CODE, arrayOf(FINE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // With the grant, the tint is removed and GeofenceActivity starts, carrying the device
        // name as the deviceName extra.
        assertNull(geofence.colorFilter)
        val next = started(settings)!!
        assertEquals(GeofenceActivity::class.java.name, next.component!!.className)
        assertEquals("Living", next.getStringExtra("deviceName"))
    }

    @Test
    fun geofenceSettingsFillAddressAndRegisterFences() {
        grant()
        mainScreen()
        moveTo(VERONA)
        val screen = launch(GeofenceActivity::class.java)
        // Turning the main switch on looks up the current fix's address through the geocoding
        // server.
        click(screen, R.id.fenceSwitchImg)
        waitFor("address") { text(screen, R.id.addressEditText) == VERONA_ADDRESS }
        // Location is enabled, so no location-settings screen is started.
        assertNull(started(screen))
        click(screen, R.id.fenceLeaveSwitchImg)
        click(screen, R.id.fenceBackSwitchImg)
        // Both pairs of values fit a shown distance of progress plus 500 m: 1500 shows 2.0 km and
        // 4000 shows 5.0 km.
        screen.findViewById<SeekBar>(R.id.leaveSeekBar).progress = 1500
        screen.findViewById<SeekBar>(R.id.backSeekBar).progress = 4000
        assertEquals("2.0   km", text(screen, R.id.leaveDist))
        click(screen, R.id.confirm_image_button)
        waitFor("saved") { screen.isFinishing }

        // Discards any events raised while the fences were registered.
        transitions()
        moveTo(MILANO)
        // Moving 140 km away triggers only the exit fence. The entry fence fires on coming back,
        // not on leaving.
        assertEquals(listOf("${dsn}_exit"), ids(transitions()))
        // Reopening shows the saved address and both distances, so the values were stored, not
        // only kept on screen.
        val again = launch(GeofenceActivity::class.java)
        assertEquals(VERONA_ADDRESS, text(again, R.id.addressEditText))
        assertEquals("2.0   km", text(again, R.id.leaveDist))
        assertEquals("5.0   km", text(again, R.id.backDist))

        // Turns the back switch off again. After a boot, the reopened screen still shows it
        // tinted, that is, off.
        click(again, R.id.fenceBackSwitchImg)
        click(again, R.id.confirm_image_button)
        waitFor("saved") { again.isFinishing }
        boot()
        assertNotNull(launch(GeofenceActivity::class.java).findViewById<ImageView>(R.id.fenceBackSwitchImg).colorFilter)
    }

    @Test
    fun geofenceSwitchAsksToTurnLocationOn() {
        grant()
        mainScreen()
        // Location services are off before the switch is tapped.
        shadowOf(lm).setLocationEnabled(false)
        val screen = launch(GeofenceActivity::class.java)
        click(screen, R.id.fenceSwitchImg)
        val ask = started(screen)!!
        // The tap asks the user to enable location instead of looking up an address.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ask.action)
        assertEquals("", text(screen, R.id.addressEditText))

        shadowOf(lm).setLocationEnabled(true)
        // The OK result from the settings screen, with location now on, resumes the lookup once a
        // fix arrives.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null)
        moveTo(VERONA)
        waitFor("address") { text(screen, R.id.addressEditText) == VERONA_ADDRESS }
    }

    @Test
    fun geofenceScreenRefusesBadAddressesAndRemovesFencesWhenBothOff() {
        grant()
        mainScreen()
        val screen = launch(GeofenceActivity::class.java)
        click(screen, R.id.fenceLeaveSwitchImg)
        click(screen, R.id.confirm_image_button)
        // Saving with no address shows a prompt toast and nothing more.
        assertEquals(app.getString(R.string.geo_fence_enter_address), toast())

        type(screen, R.id.addressEditText, "Nowhere street 9")
        click(screen, R.id.confirm_image_button)
        // An address the geocoding server cannot resolve produces an error toast. The screen stays
        // open and no address is stored.
        waitFor("error") { toast()!!.startsWith("error: google api error") }
        assertFalse(screen.isFinishing)
        assertNull(helper.loadUserAddressString(dsn))

        // A free-text address that resolves is saved exactly as typed, in lower case, as the third
        // screen later shows.
        type(screen, R.id.addressEditText, "piazza bra")
        click(screen, R.id.confirm_image_button)
        waitFor("saved") { screen.isFinishing }
        val again = launch(GeofenceActivity::class.java)
        // Leave was the only switch on, so this turns both off. Saving then finishes at once with
        // no lookup and removes the fences.
        click(again, R.id.fenceLeaveSwitchImg)
        click(again, R.id.confirm_image_button)
        assertTrue(again.isFinishing)
        boot()
        transitions()
        moveTo(MILANO)
        // No fence fires, even after a boot, because none is restored when both switches are off.
        assertEquals(0, transitions().size)
        val third = launch(GeofenceActivity::class.java)
        // The address stays saved after the fences are removed.
        assertEquals("piazza bra", text(third, R.id.addressEditText))
        assertNotNull(third.findViewById<ImageView>(R.id.fenceLeaveSwitchImg).colorFilter)
    }

    @Test
    fun transitionPostsNoticeWithOkAndSkip() {
        login()
        grant()
        deviceTime(13)
        fenceHome()
        // Drains the events raised by registering the fences at home.
        runTransitions()
        moveTo(MILANO)
        // Leaving at 13:30 means the 14:00 period will drop the temperature, so exactly one event
        // posts a lowering notice.
        assertEquals(1, runTransitions())
        val notice = notices.single()
        assertEquals("AVVISO", notice.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(noticeText(notice).contains("abbassare la temperatura da Comfort a Risparmio"))
        // The first action is OK and the second SKIP, the order the later test relies on when it
        // indexes actions.
        assertEquals(listOf("OK", "SKIP"), notice.actions.map { it.title.toString() })
    }

    @Test
    fun noticeOnlyWhenTransitionFitsTheProgramAndSignInWorks() {
        login()
        grant()
        deviceTime(13)
        fenceHome()
        // Registering at home raises one event but no notice at 13:30.
        assertEquals(1, runTransitions())
        assertTrue(notices.isEmpty())

        deviceTime(15)
        moveTo(MILANO)
        runTransitions()
        // At 15:30 the program is already in its 18° period, so leaving posts no notice.
        assertTrue(notices.isEmpty())
        moveTo(VERONA)
        runTransitions()
        // Coming home at 15:30, before the 21° period starts at 18:00, posts the raising notice.
        assertTrue(noticeText(notices.single()).contains("alzare la temperatura da Risparmio a Comfort"))

        // A wrong stored password under "pps" makes the job's own sign-in fail. Both events are
        // handled, but neither adds a notice.
        app.getSharedPreferences("use_info", Context.MODE_PRIVATE).edit().putString("pps", "Wrong1234").commit()
        moveTo(MILANO)
        moveTo(VERONA)
        assertEquals(2, runTransitions())
        assertEquals(1, notices.size)
    }

    /** Leaving home posts a notice for this thermostat, then coming to Milano one for a second thermostat. */
    @Test
    fun okSetsNextTemperatureAsOverrideAndSkipOnlyDismisses() {
        // Added before login so the device list holds both thermostats. Its clock is set to 15:30
        // below.
        val second = AylaCloud.addThermostat("ann@example.com", "01", true, true)
        login()
        grant()
        deviceTime(13)
        deviceTime(15, second)
        fenceHome()
        // The second thermostat gets only a 1 km back fence, around Milano.
        helper.setDeviceLocation(second, MILANO, 1000.0, null, null)
        idle()
        runTransitions()
        // About 38 km west of Verona: outside the first thermostat's 500 m leave fence, and still
        // about 100 km from Milano. Only the first thermostat's exit fires here.
        moveTo(Pair(45.45, 10.5))
        runTransitions()
        moveTo(MILANO)
        // Arriving in Milano enters the second thermostat's fence at 15:30 and posts its raising
        // notice.
        runTransitions()
        fun notice(word: String) = notices.single { noticeText(it).contains(word) }
        // SKIP on the lowering notice. The first thermostat's override status stays "0".
        notice("abbassare").actions[1].actionIntent.send()
        repeat(4) { idle(500) }
        // OK on the raising notice sets the second thermostat's override to 21.0°, the next
        // period's temperature.
        notice("alzare").actions[0].actionIntent.send()
        repeat(4) { idle(500) }
        // Both actions also dismiss their notices.
        assertTrue(notices.isEmpty())
        assertEquals("0", deviceInfo().overrideStatus)
        val info = deviceInfo(second)
        assertEquals("1", info.overrideStatus)
        assertEquals(21, info.tempOverrideStart)
        assertEquals(0, info.tempOverrideEnd)
        assertEquals(0x1507, helper.getTempCommand(21.7)) // 21.7 - 21 falls just below 0.7
    }

    @Test
    fun bootRestoresSavedGeofencesOnlyWithFineLocation() {
        login()
        grant()
        fenceHome()
        // Removes the fences behind the app's back, so only a boot can bring them back.
        LocationServices.getGeofencingClient(app).removeGeofences(listOf("${dsn}_entry", "${dsn}_exit"))
        idle()
        shadowOf(app).denyPermissions(FINE)
        boot()
        transitions()
        moveTo(MILANO)
        // With fine location denied, the boot restores nothing and leaving home fires nothing.
        assertEquals(0, transitions().size)

        grant()
        boot()
        // After the grant, a boot while in Milano restores the fences. The phone is already
        // outside, so the exit is reported at once.
        assertEquals(listOf("${dsn}_exit"), ids(transitions()))
        moveTo(VERONA)
        assertEquals(listOf("${dsn}_entry"), ids(transitions()))
    }

    @Test
    fun locationScannerLogsDistanceToEachGeofence() {
        login()
        grant()
        fenceHome()
        val service = Robolectric.setupService(LocationScannerService::class.java)
        // The scanner runs as a foreground service with notification id 1.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        // The fix below must reach the service, so this waits until it is listed as a GPS
        // listener.
        waitFor("location updates") { service in shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER) }
        ShadowLog.clear()
        // 0.009° of latitude north of home, about 0.009 × 111.2 km, roughly 1000 m from VERONA.
        moveTo(Pair(45.4474, 10.9916))
        service.onDestroy()
        // Exactly one line for this thermostat's distance must be logged under the scanner's tag.
        val line = ShadowLog.getLogsForTag(LocationScannerService.TAG).map { it.msg }.single { it.startsWith("distance to $dsn") }
        // The number between " is " and the next space is the logged distance in metres, allowed
        // 20 m either way.
        val metres = Regex(" is ([0-9.]+) ").find(line)!!.groupValues[1].toDouble()
        assertEquals(1000.0, metres, 20.0)
        // onDestroy unregisters the listener.
        assertFalse(service in shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
    }
}
