package com.norsatra.frontier.geofence

import com.norsatra.frontier.moudle.NorsaTraDevice

import kotlin.jvm.internal.Ref

import tw.rendalia.norsatra.ProgramHelper

/** After the properties are fetched, asks the device for today's program; ProgramPeriodCallback reads it. */
class DeviceFetchCallback(val listener: ProgramSettingDeviceListener, val norsaTraDevice: NorsaTraDevice) : () -> Unit {
    override fun invoke() {
        val deviceDetail = norsaTraDevice.deviceDetail
        val programType = deviceDetail.deviceType
        val day = GeoFencingHelper.dayNumberOfWeek()
        val programPeriodInt = Ref.IntRef().apply { element = listener.signIn.helper.periodStringtoInt(deviceDetail.currentProgramPeriod) }
        val triggerExit = Ref.BooleanRef().apply { element = true }
        val triggerEnter = Ref.BooleanRef().apply { element = true }
        val productType = if (programType == "01") ProgramHelper.TH_1252A else ProgramHelper.TH_1252C
        ProgramHelper.reqProgramWithGetProgram(norsaTraDevice, productType, day,
                ProgramPeriodCallback(this, programType, day, deviceDetail, programPeriodInt, triggerExit, triggerEnter))
    }
}
