/*
 * Lets the user pick heat, cool or auto for the application's current NorsaTraDevice and sends
 * that choice to the device. onCreate loads the device's system mode into nowSelected. The mode
 * buttons only change nowSelected and call refreshView, so nothing is sent until confirm. confirm
 * shows a spinner that cannot be dismissed and writes the command through createDatapointAsync to
 * the device's setProperty. It then closes the screen on success, or shows the error and stays
 * open.
 */
package com.norsatra.frontier.activity.heatCool

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import com.aylanetworks.aylasdk.AylaDatapoint
import com.norsatra.frontier.Constants
import com.norsatra.frontier.MyApplication
import com.norsatra.frontier.R
import com.norsatra.frontier.moudle.NorsaTraDevice
import com.norsatra.frontier.view.SafeProgressDialog

class ModeSettingActivity : Activity() {
    private var mProgress: SafeProgressDialog? = null
    /**
     * HEAT, COOL and AUTO are 0, 1 and 2, and confirm ORs the chosen one with 0x10, so these
     * values have to stay below 0x10 to keep clear of that bit.
     */
    companion object {
        private val HEAT = 0
        private var COOL = 1
        private var AUTO = 2
        var TAG = "ModeSettingActivity"
    }
    private var nowSelected = HEAT
    private var myApplication: MyApplication? = null
    private val currentDevice: NorsaTraDevice?
        get() = myApplication?.norsaTraDevice

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mode_setting)
        setOnClickListeners()
        myApplication = application as MyApplication
        // The application must already hold a device, or the !! throws.
        val detail = currentDevice!!.deviceDetail

        Log.d(TAG, "system mode: ${detail.systemMode}")
        // Modes 2 and 3 both show as AUTO, and any other value keeps the HEAT default from the
        // field initializer.
        when (detail.systemMode) {
            0 -> nowSelected = HEAT
            1 -> nowSelected = COOL
            2 -> nowSelected = AUTO
            3 -> nowSelected = AUTO
        }
        refreshView()
    }

    private fun setOnClickListeners() {
        findViewById<android.widget.ImageView>(R.id.coolBtn).setOnClickListener {
            nowSelected = COOL
            refreshView()
        }

        findViewById<android.widget.ImageView>(R.id.heatBtn).setOnClickListener {
            nowSelected = HEAT
            refreshView()
        }

        findViewById<android.widget.ImageView>(R.id.autoBtn).setOnClickListener {
            nowSelected = AUTO
            refreshView()
        }

        findViewById<android.widget.ImageView>(R.id.confirmBtn).setOnClickListener {
            confirm()
        }

        findViewById<android.widget.ImageView>(R.id.cancelBtn).setOnClickListener {
            finish()
        }
    }

    /**
     * reset clears all three buttons first, so exactly one mode button shows as selected after
     * each call.
     */
    private fun refreshView() {
        reset()
        when (nowSelected) {
            HEAT -> {
                findViewById<android.widget.ImageView>(R.id.heatBtn).isSelected = true
            }
            COOL -> {
                findViewById<android.widget.ImageView>(R.id.coolBtn).isSelected = true
            }
            AUTO -> {
                findViewById<android.widget.ImageView>(R.id.autoBtn).isSelected = true
            }
        }
    }

    private fun reset() {
        findViewById<android.widget.ImageView>(R.id.coolBtn).isSelected = false
        findViewById<android.widget.ImageView>(R.id.heatBtn).isSelected = false
        findViewById<android.widget.ImageView>(R.id.autoBtn).isSelected = false
    }

    /**
     * The spinner stays up until the completion runs. For example, AUTO gives 0x10 or 2 = 0x12
     * (18), and HEAT gives 0x10.
     */
    private fun confirm() {
        showLoading()

        // The selected mode is sent with the 0x10 flag set
        val command = 0x10 or nowSelected
        Log.d(TAG, "confirm did clicked")
        // The completion gets either a datapoint or an exception, never both. The dismissal and
        // the toast go through runOnUiThread so they touch views on the UI thread whichever thread
        // calls back. On failure the screen stays open so the user can try again.
        createDatapointAsync(Constants.DEVICE_PROPERTIES_KEY_SET_CALIBRATION, command) { datapoint, e ->
            Log.d(TAG, "confirm finish")
            runOnUiThread { dismissLoading() }

            if (e != null) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }
            } else {
                finish()
            }
        }
    }

    /**
     * Turns setProperty's separate success and failure callbacks into one completion in which the
     * unused argument is null.
     */
    private fun createDatapointAsync(propName: String, value: Any, completion: (AylaDatapoint<Any>?, Exception?) -> Unit) {
        myApplication!!.norsaTraDevice!!.setProperty(propName, value,
                { completion(it, null) },
                { completion(null, it) }
        )
    }

    /**
     * Dismisses any earlier dialog before making a new one, so repeated confirms do not stack
     * spinners. setCancelable(false) stops the user from closing it before the write finishes.
     */
    protected fun showLoading() {
        if (mProgress != null) {
            mProgress!!.dismiss()
        }

        mProgress = SafeProgressDialog(this)
        mProgress!!.progressStyle = ProgressDialog.STYLE_SPINNER
        mProgress!!.setMessage(resources.getText(R.string.progress_loading))
        mProgress!!.setCancelable(false)
        mProgress!!.show()
    }
    internal fun dismissLoading() {
        if (mProgress != null) {
            mProgress!!.dismiss()
        }
    }

}
