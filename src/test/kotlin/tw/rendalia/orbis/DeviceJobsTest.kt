/*
 * Drives the thermostat app's device jobs from end to end: the device list, removing a device,
 * searching for new devices, Wi-Fi setup through the device's access point or over BLE, logging
 * out, and a failed load. Each test seeds accounts and thermostats in AylaCloud and shapes what
 * the phone reports through Robolectric shadows with phone and bleDevice. It then launches screens
 * and follows the intents they start with open. Results are read from list rows, the latest alert
 * and the latest toast. The superclass reset of the cloud runs before noSetupInProgress clears the
 * setup singleton, so no state carries from one test to the next.
 */
package tw.rendalia.orbis

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.content.ClipDescription
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.AylaNetworks
import com.aylanetworks.aylasdk.auth.CachedAuthProvider
import com.aylanetworks.aylasdk.setup.ble.AylaGenericGattService
import com.norsatra.flavor.activity.DeviceAPSettingActivity
import com.norsatra.flavor.activity.DeviceActivity
import com.norsatra.flavor.activity.LoginActivity
import com.norsatra.flavor.activity.MainActivity
import com.norsatra.flavor.activity.SearchActivity
import com.norsatra.frontier.util.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWindowManagerGlobal
import tw.rendalia.norsatra.AlertHelper
import tw.rendalia.norsatra.SetupManager

/**
 * rows needs every position bound, because findViewHolderForAdapterPosition gives null for rows
 * that are not laid out; this tall screen leaves room for the four rows of the longest list here.
 */
@Config(qualifiers = "w411dp-h891dp")
class DeviceJobsTest : AppTest() {
    private val me = "ann@example.com"
    /**
     * Used both as the SSID the phone scans and as the key that AylaCloud.dsnOf turns into the new
     * device's dsn.
     */
    private val deviceAp = "NorsaTra-0123456789AB"

    /** The setup singleton outlives a test's application; each test starts without a setup in progress. */
    @Before
    fun noSetupInProgress() {
        SetupManager.instance._aylaSetup = null
    }

    private fun rows(a: Activity): List<View> {
        val list = a.findViewById<RecyclerView>(R.id.device_list_view)!!
        // Returns one item view per adapter position, with the add item as the last row; the !!
        // fails the test if any position is off screen.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Writes a property of the signed-in account's device through the cloud. */
    private fun write(dsn: String, property: String, value: Any) {
        // Finds the device by dsn in the session's device list, where first throws if the account
        // lacks it. Both callbacks are ignored, and idle lets the write land before the next
        // screen loads.
        AylaNetworks.sharedInstance().getSessionManager("Session-ORBIS").deviceManager.devices.first { it.dsn == dsn }
            .getProperty(property).createDatapointCloud(value, null, {}, {})
        idle()
    }

    private fun ap(ssid: String, level: Int, caps: String) = ScanResult().apply { SSID = ssid; this.level = level; capabilities = caps }

    /** The phone: location allowed, on home Wi-Fi, seeing the device's AP and two home networks. */
    private fun phone(vararg aps: ScanResult = arrayOf(ap(deviceAp, -40, "[ESS]"), ap("HomeNet", -60, "[WPA2-PSK-CCMP][ESS]"), ap("Cafe", -95, "[WPA2-PSK-CCMP][ESS]")), wifi: Boolean = true, location: Boolean = true) {
        if (location) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(aps.toList())
    }

    /** A BLE setup device advertising the setup service under [name]. */
    private fun bleDevice(name: String) {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        // Writes the low 64 bits and then the high 64 bits, each little-endian, so the 16 bytes
        // hold the setup service UUID in fully reversed byte order.
        val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(AylaGenericGattService.SERVICE_UUID.leastSignificantBits).putLong(AylaGenericGattService.SERVICE_UUID.mostSignificantBits).array()
        // Each piece is a length byte, a type byte and its payload, with the length counting the
        // type byte: a 25-character name gives 26, and the 16-byte UUID gives 17. name.length
        // matches the byte count only for single-byte characters, such as the names used here.
        val record = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray() + byteArrayOf(17, 0x07) + uuid
        shadowOf(adapter.bluetoothLeScanner).addScanResult(android.bluetooth.le.ScanResult(
            adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -50, 0))
    }

    /**
     * Throws when no dialog has been shown or when the latest one is not an AlertDialog.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestDialog() as AlertDialog

    private fun tapListRow(a: Activity, ssid: String) {
        val list = a.findViewById<ListView>(R.id.listview_device_ap_list)
        // Searches only the children currently laid out. The child index also serves as the item
        // position, which holds while the list is unscrolled.
        val i = (0 until list.childCount).first { list.getChildAt(it).text(R.id.name) == ssid }
        list.performItemClick(list.getChildAt(i), i, i.toLong()); idle()
    }

    private fun homeNetworks(a: Activity): List<String> {
        val list = a.findViewById<ListView>(R.id.listview_device_ap_list)
        return (0 until list.childCount).map { list.getChildAt(it).text(R.id.name) }
    }

    private fun enterPassword(password: String) {
        val d = dialog()
        d.findViewById<TextView>(R.id.edittext_wifi_password_input).text = password
        d.findViewById<View>(R.id.button_wifi_confirm).performClick(); idle()
    }

    private fun tapSearchRow(search: Activity, name: String) {
        rows(search).first { it.text(R.id.nameTv) == name }.performClick(); idle()
    }

    /** The device list opened after setup shows the new device (20.0 °C from the factory, no name yet) and the add item. */
    private fun assertNewDeviceListed(list: Activity) {
        assertEquals(DeviceActivity::class.java, list.javaClass)
        val rows = rows(list)
        // Each temperature is split across two views, the whole part and then the decimal with its
        // unit. The second row is the add item, whose name is empty.
        assertEquals(listOf("20", ".0℃", "Thermostat", ""), listOf(rows[0].text(R.id.start_temp_text_view),
            rows[0].text(R.id.end_temp_text_view), rows[0].text(R.id.nameTv), rows[1].text(R.id.nameTv)))
        assertEquals(2, rows.size)
    }

    @Test
    fun deviceListShowsTheAccountsDevices() {
        // Three devices go to this account and one to another, so the list shows the three in the
        // order added plus the add item, four rows in all.
        val on = AylaCloud.addThermostat(me, "01", true, true)
        AylaCloud.addThermostat(me, "01", true, false)
        val fahrenheit = AylaCloud.addThermostat(me, "01", true, true)
        AylaCloud.addThermostat("bob@example.com", "01", true, true)
        AylaCloud.setRoomTemperature(on, 21.5)
        signIn(me)
        // A format of 1 shows the factory 20.0 °C in Fahrenheit: 20 × 9 / 5 + 32 = 68, so the row
        // reads 68 and .0℉.
        write(fahrenheit, "sys_temp_format", 1)
        write(on, "sys_device_name", "Living room thermostat")
        val list = launch(DeviceActivity::class.java)
        val rows = rows(list)
        assertEquals(4, rows.size)
        // The 22-character name is cut to its first 19 characters plus three dots. The second
        // device, added with its last flag false, is dimmed to alpha 0.6.
        assertEquals(listOf("21", ".5℃", "Living room thermos...", "1.0"), listOf(rows[0].text(R.id.start_temp_text_view),
            rows[0].text(R.id.end_temp_text_view), rows[0].text(R.id.nameTv), rows[0].alpha.toString()))
        assertEquals(listOf("Thermostat", "0.6"), listOf(rows[1].text(R.id.nameTv), rows[1].alpha.toString()))
        assertEquals(listOf("68", ".0℉"), listOf(rows[2].text(R.id.start_temp_text_view), rows[2].text(R.id.end_temp_text_view)))
        // The last row is the add item, and tapping it starts the search.
        rows[3].performClick(); idle()
        assertEquals(SearchActivity::class.java.name, started(list)!!.component!!.className)
    }

    @Test
    fun deviceListReloadsForAnUnreportedDeviceAndShowsTheAddItemAlone() {
        val quiet = AylaCloud.addThermostat(me, "01", true, false)
        signIn(me)
        val list = launch(DeviceActivity::class.java)
        assertEquals("0", rows(list)[0].text(R.id.start_temp_text_view))
        AylaCloud.setOnline(quiet, true)
        AylaCloud.setRoomTemperature(quiet, 19.5)
        // The new reading is not shown 3.5 s after launch, counting launch's own 500 ms, but it is
        // shown by 6 s, so the value arrives with a later reload rather than at once.
        idle(3000)
        assertEquals("0", rows(list)[0].text(R.id.start_temp_text_view))
        idle(2500)
        assertEquals(listOf("19", ".5℃"), listOf(rows(list)[0].text(R.id.start_temp_text_view), rows(list)[0].text(R.id.end_temp_text_view)))
        // A second account with no devices gets a list holding only the add item, whose name view
        // is hidden.
        signIn("bob@example.com")
        val empty = rows(launch(DeviceActivity::class.java))
        assertEquals(1, empty.size)
        assertEquals(View.INVISIBLE, empty[0].findViewById<View>(R.id.nameTv).visibility)
    }

    @Test
    fun openDevice() {
        val dsn = AylaCloud.addThermostat(me, "01", true, true)
        signIn(me)
        val list = launch(DeviceActivity::class.java)
        rows(list)[0].performClick(); idle()
        assertEquals(MainActivity::class.java.name, started(list)!!.component!!.className)
        // Opening a device sets both device fields on the application to the tapped device.
        assertEquals(dsn, app.norsaTraDevice.dsn)
        assertEquals(dsn, app.device.dsn)
    }

    @Test
    fun openDeviceRules() {
        val heatCool = AylaCloud.addThermostat(me, "02", false, true)
        AylaCloud.addThermostat(me, "01", true, false)
        signIn(me)
        val list = launch(DeviceActivity::class.java)
        // The offline device shows an alert and starts nothing, while the device added with "02"
        // and a false third flag still opens.
        rows(list)[1].performClick(); idle()
        assertEquals("Device is offline", alertMessage())
        assertNull(started(list))
        rows(list)[0].performClick(); idle()
        assertEquals(MainActivity::class.java.name, started(list)!!.component!!.className)
        assertEquals(heatCool, app.norsaTraDevice.dsn)
    }

    @Test
    fun removeDevice() {
        AylaCloud.addThermostat(me, "01", true, true)
        val gone = AylaCloud.addThermostat(me, "01", true, true)
        signIn(me)
        write(gone, "sys_device_name", "Attic")
        val list = launch(DeviceActivity::class.java)
        // A touch down and a 30 px move on the second row start a drag, and its clip is read back.
        // The clip is cleared first so the !! cannot pick up the previous round's clip. A drag
        // start labelled DEVICE then reaches the content root, and a drop carrying that clip lands
        // on the trash, which must ask before removing.
        val drop = {
            val row = rows(list)[1]
            ShadowWindowManagerGlobal.clearLastDragClipData()
            val t = SystemClock.uptimeMillis()
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40f, 10f, 0))
            val clip = ShadowWindowManagerGlobal.getLastDragClipData()!!
            list.findViewById<View>(android.R.id.content).dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED,
                0f, 0f, 0f, 0f, 0, null, ClipDescription("DEVICE", arrayOf()), null, null, null, false))
            list.findViewById<View>(R.id.trash_image_view).dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP,
                0f, 0f, 0f, 0f, 0, null, ClipDescription("DEVICE", arrayOf()), clip, null, null, false))
            idle()
            assertEquals("Remove Attic from your account?", alertMessage())
        }
        drop()
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(3, rows(list).size)
        drop()
        dialog().cancel(); idle() // back or a tap outside closes the trash too
        assertEquals(R.drawable.trash_close, shadowOf(list.findViewById<View>(R.id.trash_image_view).background).createdFromResId)
        assertEquals(3, rows(list).size)
        drop()
        // Confirming removes Attic both from the list and from the cloud, as the freshly launched
        // list with one device and the add item shows.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("Thermostat", ""), rows(list).map { it.text(R.id.nameTv) })
        assertEquals(app.getString(R.string.unregister_success), toast())
        assertEquals(2, rows(launch(DeviceActivity::class.java)).size)
    }

    @Test
    fun searchListsNewDevices() {
        signIn(me)
        phone(ap(deviceAp, -40, "[ESS]"), ap("NorsaTra-12", -40, "[ESS]"), ap("HomeNet", -60, "[WPA2-PSK-CCMP][ESS]"))
        bleDevice("NorsaTra-BLE-A1B2C3D4E5F6")
        val search = launch(SearchActivity::class.java)
        // Ten seconds of looper time let the Wi-Fi and BLE scans report. The list keeps only the
        // device's access point and the BLE device, in that order, and drops NorsaTra-12 and
        // HomeNet.
        idle(10_000)
        assertEquals(listOf(deviceAp, "NorsaTra-BLE-A1B2C3D4E5F6"), rows(search).map { it.text(R.id.nameTv) })
        tapSearchRow(search, deviceAp)
        val setup = started(search)!!
        assertEquals(DeviceAPSettingActivity::class.java.name, setup.component!!.className)
        // The chosen SSID travels to the setup screen as the TARGET_SSID extra.
        assertEquals(deviceAp, setup.getStringExtra("TARGET_SSID"))
        val again = launch(SearchActivity::class.java)
        // Back from a search returns to the device list.
        again.findViewById<View>(R.id.back_image_button).performClick(); idle()
        assertEquals(DeviceActivity::class.java.name, started(again)!!.component!!.className)
    }

    @Test
    fun searchShowsWhyItCannotScan() {
        signIn(me)
        phone(location = false)
        launch(SearchActivity::class.java)
        // Without location permission the alert shows the permission's name. With location granted
        // but mobile data active, it asks for home Wi-Fi instead.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, alertMessage())
        phone(wifi = false)
        val search = launch(SearchActivity::class.java)
        assertEquals("Please connect on home Wi-Fi.", alertMessage())
        AlertHelper.showErrorAlert(search, Exception()) // an error without a message still shows its alert
        assertEquals("", alertMessage())
    }

    @Test
    fun wifiSetupThroughTheDevicesAccessPoint() {
        signIn(me)
        phone()
        // A saved hidden network that the scan does not report, with its SSID in quotes as
        // WifiConfiguration stores it.
        app.getSystemService(WifiManager::class.java).addNetwork(WifiConfiguration().apply { SSID = "\"Attic\""; hiddenSSID = true })
        val search = launch(SearchActivity::class.java)
        tapSearchRow(search, deviceAp)
        val setup = open(search)
        // The setup list holds the scanned home networks, but not the device's own access point or
        // the hidden saved network.
        assertEquals(listOf("HomeNet", "Cafe"), homeNetworks(setup))
        setup.findViewById<View>(R.id.btn_add).performClick(); idle()
        dialog().findViewById<TextView>(R.id.edittext_add_ap).text = "Attic"
        dialog().findViewById<View>(R.id.btn_confirm).performClick(); idle()
        // A network added by hand goes to the top of the list.
        assertEquals(listOf("Attic", "HomeNet", "Cafe"), homeNetworks(setup))
        tapListRow(setup, "Attic")
        enterPassword("Secret123!")
        // Two more seconds let setup finish before the success toast is checked.
        idle(2000)
        assertEquals(app.getString(R.string.setting_device_register_success), toast())
        assertNewDeviceListed(open(setup))
    }

    @Test
    fun wifiSetupErrors() {
        signIn(me)
        phone()
        val search = launch(SearchActivity::class.java)
        tapSearchRow(search, deviceAp)
        val setup = open(search)
        tapListRow(setup, "HomeNet")
        // Five characters are refused, while the ten-character Secret123! passes in the other
        // tests.
        enterPassword("short")
        assertEquals(app.getString(R.string.home_wifi_wrong_passworg_msg), alertMessage())
        setup.findViewById<View>(R.id.btn_add).performClick(); idle()
        dialog().findViewById<TextView>(R.id.edittext_add_ap).text = "Attic"
        dialog().findViewById<View>(R.id.btn_confirm).performClick(); idle()
        tapListRow(setup, "Attic")
        enterPassword("Secret123!")
        // Even with a valid password, the hand-added Attic network, which the scan does not
        // report, ends in the timeout alert.
        assertEquals(app.getString(R.string.home_wifi_timeout_msg), alertMessage())
        setup.findViewById<View>(R.id.btn_cancel).performClick(); idle()
        assertEquals(SearchActivity::class.java.name, started(setup)!!.component!!.className)
        val again = launch(SearchActivity::class.java)
        // A scan without the device's access point makes the next setup fail to reach the device,
        // show a toast and return to the search.
        phone(ap("HomeNet", -60, "[WPA2-PSK-CCMP][ESS]"))
        tapSearchRow(again, deviceAp)
        val gone = open(again)
        assertEquals(app.getString(R.string.setting_device_setting_connect_device_fail), toast())
        assertEquals(SearchActivity::class.java.name, started(gone)!!.component!!.className)

        phone()
        val last = launch(SearchActivity::class.java)
        tapSearchRow(last, deviceAp)
        val confirm = open(last)
        tapListRow(confirm, "HomeNet")
        // Clearing the log keeps an entry from the earlier rounds from ending the loop below too
        // early.
        ShadowLog.clear()
        dialog().findViewById<TextView>(R.id.edittext_wifi_password_input).text = "Secret123!"
        // Clicked without idle, so the setup steps can be run one task at a time below.
        dialog().findViewById<View>(R.id.button_wifi_confirm).performClick()
        var tasks = 0
        // Runs single tasks until SetupManager logs confirmDeviceConnected, at most 100 of them,
        // so the device can be taken offline exactly between joining and being confirmed.
        while (ShadowLog.getLogsForTag("SetupManager").none { it.msg == "confirmDeviceConnected" } && tasks++ < 100)
            shadowOf(Looper.getMainLooper()).runOneTask()
        AylaCloud.setOnline(AylaCloud.dsnOf(deviceAp), false) // the device drops off before it is confirmed
        idle(2000)
        // The timeout alert names the device by the dsn that AylaCloud gives its access point.
        assertEquals("Timed out waiting for device ${AylaCloud.dsnOf(deviceAp)} to connect to the service", alertMessage())
    }

    @Test
    fun wifiSetupOverBle() {
        signIn(me)
        phone(ap("HomeNet", -60, "[WPA2-PSK-CCMP][ESS]"))
        bleDevice("NorsaTra-BLE-A1B2C3D4E5F6")
        val search = launch(SearchActivity::class.java)
        idle(10_000)
        tapSearchRow(search, "NorsaTra-BLE-A1B2C3D4E5F6")
        // Tapping a BLE row switches the setup singleton to BLE before the setup screen opens.
        assertTrue(SetupManager.instance.isBLE)
        val setup = open(search)
        // The list holds only the one network the phone scanned.
        assertEquals(listOf("HomeNet"), homeNetworks(setup))
        tapListRow(setup, "HomeNet")
        enterPassword("Secret123!")
        assertNewDeviceListed(open(setup))
    }

    @Test
    fun logOut() {
        signIn(me)
        val list = launch(DeviceActivity::class.java)
        click(list, R.id.button_logout)
        val login = open(list)
        assertEquals(LoginActivity::class.java, login.javaClass)
        // After another idle the login screen has still started nothing, so it does not sign back
        // in by itself.
        idle()
        assertNull(started(login))
        // Logging out clears both the cached sign-in and the signed-in user id.
        assertNull(CachedAuthProvider.getCachedProvider(app))
        assertNull(AccountManager.instance.userId)
    }

    @Test
    fun deviceListReportsAFailedLoad() {
        AylaCloud.createAccount(me, "Secret123")
        // Signed in with no listeners, so nothing here waits on the login or reports its outcome.
        AccountManager.instance.login(app, me, "Secret123", null, null)
        shadowOf(Looper.getMainLooper()).runOneTask() // signed in; the devices load next
        AylaCloud.reset() // the cloud ends the session first
        launch(DeviceActivity::class.java)
        // The error body reaches the alert as raw JSON text.
        assertEquals("{\"error\":\"Your session has ended, please sign in again.\"}", alertMessage())
    }
}
