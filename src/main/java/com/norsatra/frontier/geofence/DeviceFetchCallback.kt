/*
 * Runs once the device's properties have been fetched. It takes today's day number and the current
 * program period as a number, and picks the product type: "01" selects TH_1252A, any other type
 * TH_1252C. It then requests that day's program, and the callback keeps this object, the type,
 * day, detail and period for reading the reply.
 */
package com.norsatra.frontier.geofence

import com.norsatra.frontier.moudle.NorsaTraDevice

import tw.rendalia.norsatra.ProgramHelper

/** After the properties are fetched, asks the device for today's program; ProgramPeriodCallback reads it. */
class DeviceFetchCallback(val listener: ProgramSettingDeviceListener, val norsaTraDevice: NorsaTraDevice) : () -> Unit {
    override fun invoke() {
        val deviceDetail = norsaTraDevice.deviceDetail
        val programType = deviceDetail.deviceType
        val day = GeoFencingHelper.dayNumberOfWeek()
        val programPeriodInt = listener.signIn.helper.periodStringtoInt(deviceDetail.currentProgramPeriod)
        val productType = if (programType == "01") ProgramHelper.TH_1252A else ProgramHelper.TH_1252C
        ProgramHelper.reqProgramWithGetProgram(norsaTraDevice, productType, day,
                ProgramPeriodCallback(this, programType, day, deviceDetail, programPeriodInt))
    }
}
