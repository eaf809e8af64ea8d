/*
 * Turns one day of a device's program into the notification decision for a geofence event. Invoked
 * as a function with the fetch error, it reads the P6 or P4 program for day and takes period
 * programPeriodInt and the one after it. It then reports both temperatures, and which directions
 * may notify, to the callback held by fetchCallback.listener.signIn.
 */
package com.norsatra.frontier.geofence

import android.util.Log

import com.crashlytics.android.Crashlytics
import com.norsatra.frontier.moudle.DeviceDetail

import tw.rendalia.norsatra.ProgramHelper

class ProgramPeriodCallback(
        private val fetchCallback: DeviceFetchCallback,
        private val programType: String,
        private val day: Int,
        private val deviceDetail: DeviceDetail,
        private val programPeriodInt: Int
) : (Exception?) -> Unit {
    /**
     * Both start true and can only be cleared, so each invocation reports only the directions the
     * temperature change allows.
     */
    private var triggerExit = true
    private var triggerEnter = true

    override fun invoke(error: Exception?) {
        val signIn = fetchCallback.listener.signIn
        // On error, and when either period is missing below, this returns without calling
        // signIn.callback, so the geofence handler sends no notification.
        if (error != null) {
            Crashlytics.log("getProgramSetting getProgram error: $error")
            Log.d("GeoFencingHelper", "getProgramSetting getProgram error: $error")
            if (signIn.helper.isDebugModeEnable()) {
                signIn.helper.sendTestingNotification(signIn.context, "getProgramSetting getProgram error: $error")
            }
            return
        }
        Crashlytics.log("getProgramSetting getProgram success")

        // check old program format.
        val periods = if (programType == "01") {
            val res = ProgramHelper.readP6(fetchCallback.norsaTraDevice, day)
            if (deviceDetail.isLegacyProgramFormat) {
                res?.periods
            } else {
                (res as? ProgramHelper.HeatCoolProgramSetting)?.periods
            }
        } else {
            val res = ProgramHelper.readP4(fetchCallback.norsaTraDevice, day)
            if (deviceDetail.isLegacyProgramFormat) {
                res?.periods
            } else {
                (res as? ProgramHelper.HeatCoolProgramSetting)?.periods
            }
        }
        Log.d("GeoFencingHelper", "periodsOfSelectedDay: $periods")
        // programPeriodInt is 1-based: for 2, thisPeriod is periods[1] and nextPeriod is
        // periods[2]. When the current period is the last one, nextPeriod is null.
        val nextPeriod = periods?.getOrNull(programPeriodInt + 1 - 1)
        val thisPeriod = periods?.get(programPeriodInt - 1)
        Log.d("GeoFencingHelper", "target period: $nextPeriod")
        if (nextPeriod == null || thisPeriod == null) {
            Log.d("GeoFencingHelper", "nextPeriod == null || thisPeriod == null")
            if (signIn.helper.isDebugModeEnable()) {
                signIn.helper.sendTestingNotification(signIn.context, "nextPeriod == null || thisPeriod == null")
            }
            return
        }
        Log.d("GeoFencingHelper", "period ${nextPeriod.tempInt} ${nextPeriod.hour}")

        // Integer and tenth parts combine, so tempInt 21 and tempDec 5 give 21.5.
        val thisTemp = thisPeriod.tempInt.toDouble() + thisPeriod.tempDec.toDouble() * 0.1
        val nextTemp = nextPeriod.tempInt.toDouble() + nextPeriod.tempDec.toDouble() * 0.1
        // C to S, nextTemp < thisTemp
        // S to C, nextTemp > thisTemp

        if (triggerExit && thisTemp < nextTemp) {
            // Filter C to S, any exit trigger that thisTemp < nextTemp(S to C), block the notification.
            triggerExit = false
        }
        // With thisTemp 21.5 and nextTemp 17.0, only exit stays true; with 17.0 and 21.5, only
        // enter stays true; equal temperatures leave both true.
        if (triggerEnter && thisTemp > nextTemp) {
            // Filter S to C, any enter trigger that thisTemp > nextTemp(C to S), block the notification.
            triggerEnter = false
        }

        // thisTemp becomes nowTemp in sendNotification, which compares it with nextTemp to choose
        // the message.
        signIn.callback(
                triggerEnter,
                triggerExit,
                thisTemp,
                nextTemp,
                fetchCallback.norsaTraDevice, null
        )
    }
}
