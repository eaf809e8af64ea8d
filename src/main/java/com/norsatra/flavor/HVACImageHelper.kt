/*
 * Builds a drawable resource name from a DeviceDetail's fan, mode and power fields and resolves it
 * to a drawable id by looking up the field of that name on R.drawable. Each public method maps
 * integer state codes to name fragments, joins them in a fixed pattern, logs the name and passes
 * it to getResId. When no drawable has that name, getResId returns the transparent color id, so
 * callers get a resource id either way, but a missing combination shows nothing.
 */
package com.norsatra.flavor

import android.util.Log
import com.norsatra.frontier.R
import com.norsatra.frontier.moudle.DeviceDetail

object HVACImageHelper {

    fun getFanButtonImageByDeviceInfo(deviceDetail: DeviceDetail): Int {

        // The fragments combine into fan_button_speed_{changeable}_{mode}_{auto}_{speed}_{power}.
        // For example, a changeable fan with fanMode 1, auto off, speed 2 and power on gives
        // fan_button_speed_changeable_mode_auto_auto_off_speed_medium_power_on.
        var mode = ""
        var auto = ""
        var speed = ""
        var power = if (deviceDetail.isSystemPower) {
            "power_on"
        } else {
            "power_off"
        }
        var changeable = if (deviceDetail.isFanSpeedChangeable) {
            "changeable"
        } else {
            "unchangeable"
        }

        // Codes 0 and 2 both give mode_on, so only code 1 produces a different name. Any other
        // code gives mode_unknown.
        when (deviceDetail.fanMode) {
            0 -> mode = "mode_on"
            1 -> mode = "mode_auto"
            2 -> mode = "mode_on"
            else -> mode = "mode_unknown"
        }

        auto = if (deviceDetail.isFanAuto) {
            "auto_on"
        } else {
            "auto_off"
        }

        Log.d("HVACImageHelper", "deviceDetail.fanStateSpeed: " + deviceDetail.fanStateSpeed)
        when (deviceDetail.fanStateSpeed) {
            0 -> speed = "speed_off"
            1 -> speed = "speed_low"
            2 -> speed = "speed_medium"
            3 -> speed = "speed_high"
            else -> speed = "speed_unknown"
        }

        val name = "fan_button_speed_${changeable}_${mode}_${auto}_${speed}_${power}"
        Log.d("HVACImageHelper", "get image name: $name")

        return getResId(name, R.drawable::class.java)
    }


    fun getFanImageByDeviceInfo(deviceDetail: DeviceDetail): Int {

        var state = ""

        // Speeds 1 to 3 all map to the same "on" image. Speed 0 maps to "off", and any other value
        // maps to "unknown".
        when (deviceDetail.fanStateSpeed) {
            0 -> state = "off"
            1 -> state = "on"
            2 -> state = "on"
            3 -> state = "on"
            else -> state = "unknown"
        }
        val name = "fan_image_" + state
        Log.d("HVACImageHelper", "get image name: $name")
        return getResId(name, R.drawable::class.java)
    }


    fun getModeButtonImageByDeviceInfo(deviceDetail: DeviceDetail): Int {
        // For example, systemMode 3 with power off gives mode_button_auto_cool_off.
        val mode = when (deviceDetail.systemMode) {
            0 -> "heat"
            1 -> "cool"
            2 -> "auto_heat"
            3 -> "auto_cool"
            4 -> "ventilation"
            else -> "unknown"
        }

        val sw = if (deviceDetail.isSystemPower) {
            "on"
        } else {
            "off"
        }

        val name = "mode_button_" + mode + "_" + sw
        Log.d("HVACImageHelper", "get image name: $name")
        return getResId(name, R.drawable::class.java)
    }


    fun getPowerButtonImageByDeviceInfo(deviceDetail: DeviceDetail): Int {
        // The mode and power mapping is the same as for the mode button; only the power_button_
        // prefix differs.
        val mode = when (deviceDetail.systemMode) {
            0 -> "heat"
            1 -> "cool"
            2 -> "auto_heat"
            3 -> "auto_cool"
            4 -> "ventilation"
            else -> "unknown"
        }

        val sw = if (deviceDetail.isSystemPower) {
            "on"
        } else {
            "off"
        }

        val name = "power_button_" + mode + "_" + sw
        Log.d("HVACImageHelper", "get image name: $name")
        return getResId(name, R.drawable::class.java)
    }

    // Looks up a drawable id by its field name; falls back to a transparent color
    private fun getResId(resName: String, resClass: Class<*>): Int {

        return try {
            Log.d("HVACImageHelper", "Find $resName")
            // getDeclaredField throws when R.drawable has no field with this name, which sends
            // control to the transparent fallback.
            val idField = resClass.getDeclaredField(resName)
            idField.getInt(idField)
        } catch (e: Exception) {
            Log.d("HVACImageHelper", "Cannot find $resName")
            e.printStackTrace()
            android.R.color.transparent
        }
    }

}
