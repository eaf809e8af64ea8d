/*
 * MainActivity customizes the portrait main screen with a pop-up menu, a help launcher, boost and
 * override shortcuts and device-status indicators. setOnListener wires the click handlers, and
 * handleDeviceDetail and handlerPeriod redraw the indicators from deviceDetail. Every launch
 * through startActivityForResult first passes changeTargetActivity, which redirects intents aimed
 * at the frontier package's activities to this package's activities of the same simple name.
 * onActivityResult reads MENU_KEY from a returning screen and clicks the matching menu button, so
 * a child screen can hand the user on to another menu destination.
 */
package com.norsatra.flavor.activity

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.norsatra.frontier.activity.portrait.PortraitMainActivity
import java.util.Calendar
import tw.rendalia.orbis.R

class MainActivity : PortraitMainActivity() {

    /**
     * The views are looked up on first access through lazy, so they must not be read before the
     * content view is set; after that each lookup is cached.
     */
    protected val menuBtn: View by lazy { findViewById<View>(R.id.menu) }
    protected val menuBlock: View by lazy { findViewById<View>(R.id.menu_block) }
    protected val helpImageButton: View by lazy { findViewById<View>(R.id.help_image_button) }
    protected val freezeImageView: View by lazy { findViewById<View>(R.id.freeze_image_view) }
    protected val programStartTemperatureTextView: TextView by lazy { findViewById<TextView>(R.id.program_start_temperature_text_view) }
    protected val programEndTemperatureTextView: TextView by lazy { findViewById<TextView>(R.id.program_end_temperature_text_view) }

    /**
     * The MENU_ values are the codes a child screen returns under MENU_KEY and that
     * onActivityResult maps to a button; REQ_CODE is the request code for the help screen.
     */
    companion object {
        const val MENU_PROGRAM = 1
        const val MENU_HOLD = 2
        const val MENU_VACATION = 3
        const val MENU_SETTING = 4
        const val MENU_HELP = 5
        const val REQ_CODE = 1000
        const val MENU_KEY = "MENU_KEY"
    }

    override fun setOnListener() {
        super.setOnListener()

        // Help
        (helpImageButton.parent as View).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@MainActivity, HelpActivity::class.java)
                // The device name currently shown on screen is passed on to the help screen as the
                // "deviceName" extra.
                val deviceName: String = deviceNameCustomTextView.text.toString()
                intent.putExtra("deviceName", deviceName)

                startActivityForResult(intent, REQ_CODE)
            }
        })

        super.setOnListener()
        // 點選空白處取消Menu
        this.findViewById<View>(R.id.root).setOnClickListener() {
            menuBlock.visibility = View.GONE
        }
        // 選單
        this.menuBtn.setOnClickListener {
            // Tapping the menu button toggles the menu; a tap on the root view elsewhere only ever
            // closes it.
            if (this.menuBlock.visibility == View.VISIBLE) {
                this.menuBlock.visibility = View.GONE
            } else {
                this.menuBlock.visibility = View.VISIBLE
            }
        }

        // 編輯program
        setMenuOnClickListener(menuItem = programImageButton)

        // 編輯Hold
        setMenuOnClickListener(menuItem = holdImageButton)

        // 編輯Vocation
        setMenuOnClickListener(menuItem = vacationImageButton)

        // 編輯Setting
        setMenuOnClickListener(menuItem = settingImageButton)

        // 開啟Boost
        boostImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // While the boost panel is already showing, the button forwards to
                // showBoostImageButton instead of opening BoostActivity again; the override button
                // below follows the same pattern.
                if (boostRelativeLayout.visibility == View.VISIBLE) {
                    showBoostImageButton.performClick()
                } else {
                    val intent = Intent(this@MainActivity, BoostActivity::class.java)
                    startActivityForResult(intent, REQ_BOOST)
                }
            }
        })

        // 開啟Override
        overrideImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (overrideRelativeLayout.visibility == View.VISIBLE) {
                    showOverrideImageButton.performClick()
                } else {
                    val intent = Intent(this@MainActivity, OverrideActivity::class.java)

                    // The override start and end temperatures are sent as decimal strings together
                    // with the isCelsius flag, so the receiving screen reads them as String
                    // extras.
                    val startTemp = String.format("%d", deviceDetail.tempOverrideStart)
                    intent.putExtra("startTemp", startTemp)
                    val endTemp = String.format("%d", deviceDetail.tempOverrideEnd)
                    intent.putExtra("endTemp", endTemp)
                    intent.putExtra("isCelsius", isCelsius)

                    startActivityForResult(intent, REQ_OVERRIDE)
                }
            }
        })
    }

    override fun handleDeviceDetail() {
        super.handleDeviceDetail()

        // 防凍
        if (deviceDetail.isAntiFreezing) {
            freezeImageView.visibility = View.VISIBLE
        } else {
            freezeImageView.visibility = View.INVISIBLE
        }

        // 將INVISIBLE的區塊改為GONE
        if (vacationRelativeLayout.visibility == View.INVISIBLE) {
            vacationRelativeLayout.visibility = View.GONE
        }

        if (boostRelativeLayout.visibility == View.INVISIBLE) {
            boostRelativeLayout.visibility = View.GONE
        }

        if (overrideRelativeLayout.visibility == View.INVISIBLE) {
            overrideRelativeLayout.visibility = View.GONE
        }

        if (holdRelativeLayout.visibility == View.INVISIBLE) {
            holdRelativeLayout.visibility = View.GONE
        }

        // Hold counts as active only when holdStatus is exactly "1"; override is ignored whenever
        // hold is active.
        val isHold = "1" == deviceDetail.holdStatus
        // Vacation counts as active unless the two hour fields concatenate to "0000"; for example
        // "00" and "05" give "0005", which counts as active.
        val isVacation = (deviceDetail.vacationEndFromNowHour2 + deviceDetail.vacationEndFromNowHour1) != "0000"
        val isOverride = if (!isHold) {
            "1" == deviceDetail.overrideStatus
        } else {
            false
        }

        // With neither hold nor vacation, the period icon is shown, and the program temperature
        // row is shown only when override is off; otherwise both are hidden.
        if (!(isHold || isVacation)) {
            if (isOverride) {
                periodImageView.visibility = View.VISIBLE
                (programStartTemperatureTextView.parent as View).visibility = View.GONE
            } else {
                periodImageView.visibility = View.VISIBLE
                (programStartTemperatureTextView.parent as View).visibility = View.VISIBLE
                programStartTemperatureTextView.text = String.format("%d", deviceDetail.tempOverrideStart)
                // The end value is prefixed with a dot, so a start of 21 and an end of 5 display
                // as "21" and ".5".
                programEndTemperatureTextView.text = String.format(".%d", deviceDetail.tempOverrideEnd)
            }
        } else {
            periodImageView.visibility = View.GONE
            (programStartTemperatureTextView.parent as View).visibility = View.GONE
        }
    }

    override fun handlerPeriod(period: Int) {
        // A null device type, or a vacation or hold panel that is still INVISIBLE, hides the
        // period icon.
        if (deviceDetail.deviceType != null
            && vacationRelativeLayout.visibility != View.INVISIBLE
            && holdRelativeLayout.visibility != View.INVISIBLE
        ) {
            if ("03" == deviceDetail.deviceType || "01" == deviceDetail.deviceType) {
                this.periodImageView.visibility = View.VISIBLE
                // Types "01" and "03" have six period images; a period outside 1 to 6 leaves the
                // icon visible with its previous background.
                if (period == 1) {
                    this.periodImageView.setBackgroundResource(R.drawable.period_select_1)
                } else if (period == 2) {
                    this.periodImageView.setBackgroundResource(R.drawable.period_select_2)
                } else if (period == 3) {
                    this.periodImageView.setBackgroundResource(R.drawable.period_select_3)
                } else if (period == 4) {
                    this.periodImageView.setBackgroundResource(R.drawable.period_select_4)
                } else if (period == 5) {
                    this.periodImageView.setBackgroundResource(R.drawable.period_select_5)
                } else if (period == 6) {
                    this.periodImageView.setBackgroundResource(R.drawable.period_select_6)
                }
            } else if ("02" == deviceDetail.deviceType) {
                this.periodImageView.visibility = View.VISIBLE
                // Type "02" maps period 1 to green and period 2 to red, and any other value,
                // including 0 or 7, to blue.
                if (period == 1) {
                    this.periodImageView.setBackgroundResource(R.drawable.typeb_green)
                } else if (period == 2) {
                    this.periodImageView.setBackgroundResource(R.drawable.typeb_red)
                } else {
                    this.periodImageView.setBackgroundResource(R.drawable.typeb_blue)
                }
            } else {
                this.periodImageView.visibility = View.INVISIBLE
            }
        } else {
            this.periodImageView.visibility = View.INVISIBLE
        }
    }

    override fun setImageDisable() {
        // Only boost and override are disabled here; the menu entries stay clickable.
        boostImageButton.isEnabled = false
        overrideImageButton.isEnabled = false
    }

    private fun setMenuOnClickListener(menuItem: View) {
        (menuItem.parent as View).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                menuBlock.visibility = View.GONE
                menuItem.performClick()
            }
        })
    }

    override fun formatCalenderToString(calendar: Calendar): String {
        // Calendar months are zero-based, hence the +1; day and month are not padded and minutes
        // are dropped, so day 5 of month index 2 at 07:30 gives "5/3/<year> 07:00".
        val day = calendar.get(Calendar.DAY_OF_MONTH).toString()
        val month = calendar.get(Calendar.MONTH) + 1
        val year = calendar.get(Calendar.YEAR)
        val hour = String.format("%02d:00", calendar.get(Calendar.HOUR_OF_DAY))
        return "$day/$month/$year $hour"
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        // Activity's two-argument startActivityForResult delegates to this overload, so every
        // launch from this screen, including those started in the parent class, is redirected
        // before it is sent.
        changeTargetActivity(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    // 將frontier的Activity換成本模組的Activity
    private fun changeTargetActivity(intent: Intent?) {
        // Intents with no component, or with a class not listed below, are sent unchanged.
        val currentTargetClassName = intent?.component?.className

        when (currentTargetClassName) {
            com.norsatra.frontier.activity.OverrideActivity::class.java.name -> {
                intent?.setClass(this@MainActivity, OverrideActivity::class.java)
            }
            com.norsatra.frontier.activity.SettingActivity::class.java.name -> {
                intent?.setClass(this@MainActivity, SettingActivity::class.java)
            }
            com.norsatra.frontier.activity.HoldActivity::class.java.name -> {
                intent?.setClass(this@MainActivity, HoldActivity::class.java)
            }
            com.norsatra.frontier.activity.BoostActivity::class.java.name -> {
                intent?.setClass(this@MainActivity, BoostActivity::class.java)
            }
            com.norsatra.frontier.activity.VacationActivity::class.java.name -> {
                intent?.setClass(this@MainActivity, VacationActivity::class.java)
            }
            com.norsatra.frontier.activity.DeviceActivity::class.java.name -> {
                intent?.setClass(this@MainActivity, DeviceActivity::class.java)
            }
            com.norsatra.frontier.activity.ProgramTypeAActivity::class.java.name -> {
                intent?.setClass(this@MainActivity, ProgramTypeAActivity::class.java)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results that carry MENU_KEY trigger navigation; a missing or unknown key,
        // read as -1, matches no branch.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra(MENU_KEY)) {
                val menuKey = data.getIntExtra(MENU_KEY, -1)
                when (menuKey) {
                    MENU_PROGRAM -> {
                        programImageButton.performClick()
                    }
                    MENU_HOLD -> {
                        holdImageButton.performClick()
                    }
                    MENU_VACATION -> {
                        vacationImageButton.performClick()
                    }
                    MENU_SETTING -> {
                        settingImageButton.performClick()
                    }
                    MENU_HELP -> {
                        (helpImageButton.parent as View).performClick()
                    }
                }
            }
        }

        // The parent's handling always runs after the menu dispatch, whatever the result code.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
