/*
 * Reads, builds and writes weekly thermostat schedules held in device properties. A day's program
 * is requested by writing req_program, the resulting get_program value is polled and checked, then
 * parsed into a ProgramSetting of Period entries, and edited settings or copy commands go back
 * through set_program. There are two wire formats: a legacy hex string with one temperature per
 * period, and a byte layout with heat and cool temperatures handled by HeatCoolProgramSetting.
 * Shared companion state links the steps: lastRequestTime, set when a request succeeds, lets
 * getProgram reject data older than the request, and lastGetProgramSrc, set by readP6/readP4,
 * seeds HeatCoolProgramSetting.toHexString, so a read must come before that write.
 */
package tw.rendalia.norsatra

import android.os.Handler
import android.support.annotation.MainThread
import android.util.Log

import com.aylanetworks.aylasdk.AylaDatapoint
import com.norsatra.frontier.Constants
import com.norsatra.frontier.Util
import com.norsatra.frontier.moudle.DeviceDetail
import com.norsatra.frontier.moudle.NorsaTraDevice

import java.lang.ref.WeakReference
import java.util.Calendar

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Has no fields of its own; all behaviour sits in the nested types and the companion object, which
 * holds the shared request and source state.
 */
class ProgramHelper {

    /**
     * Completion for the write operations, invoked with null on success or with the first error;
     * setTypeAProgramWith and copyProgram call it from coroutines on Dispatchers.Main.
     */
    interface Callback {
        @MainThread
        fun invoke(err: Exception?)
    }

    /**
     * One day's schedule in the legacy format: dayOfWeek plus a number of periods fixed at
     * construction. The constructor is protected, so instances come from parse or from
     * HeatCoolProgramSetting.
     */
    open class ProgramSetting protected constructor(var dayOfWeek: Int, periodNum: Int) {
        /**
         * Each period keeps a weak link back to this setting so Period.updateTime and updateTemp
         * can find sibling periods; periods start at 0:00 with zero temperatures.
         */
        val periods: Array<Period> = Array(periodNum) { Period(owner = this) }
        val periodLength: Int
            get() {
                return periods.size
            }

        companion object {
            /**
             * Layout: two hex chars of day, then six chars per period (two for time, two for
             * integer temperature, two for decimal part), so the period count is (length - 2) / 6;
             * a 38-char value gives 6 periods and a 26-char value gives 4. Trailing characters
             * that do not fill a whole period are dropped by the integer division.
             */
            fun parse(response: String): ProgramSetting {
                val day: Int = response.substring(0, 2).toInt(16)
                val setting = ProgramSetting(day, (response.length - 2) / 6)

                for (index: Int in 0 until setting.periods.size) {
                    // The two-char time field goes through Util.getFormat8String and then getTime,
                    // which reads its first five characters as the hour in binary and the rest as
                    // tens of minutes.
                    val hms: IntArray = getTime(
                        Util.getFormat8String(
                            response.substring(
                                index * 6 + 2,
                                index * 6 + 2 + 2
                            )
                        )
                    )
                    // The integer and decimal temperature parts sit in the next two two-char
                    // fields, converted with Util.hex2decimal.
                    val tempInt = Util.hex2decimal(
                        response.substring(
                            index * 6 + 4,
                            index * 6 + 4 + 2
                        )
                    )
                    val tempDec = Util.hex2decimal(
                        response.substring(
                            index * 6 + 6,
                            index * 6 + 6 + 2
                        )
                    )

                    setting.periods[index].hour = hms[0]
                    setting.periods[index].minute = hms[1]
                    setting.periods[index].tempInt = tempInt
                    setting.periods[index].tempDec = tempDec
                }
                return setting
            }
        }

        /**
         * Serializes to the layout parse reads: the day, then per period getTimeCommand followed
         * by getTempCommand, giving 2 + 6 * periods characters when the helpers return their
         * padded widths of two and four characters.
         */
        open fun toHexString(): String {
            var hex = String.format("%02d", dayOfWeek)

            for (period: Period in periods)
                hex += getTimeCommand(period) + getTempCommand(period)

            Log.d(TAG, "toHexString: $hex")
            return hex
        }
    }

    /**
     * Non-legacy day schedule where each period carries both a heat and a cool temperature sharing
     * one time. Only parse creates instances; on the wire there are two header bytes, then five
     * bytes per period: packed time, heat integer, heat decimal, cool integer, cool decimal.
     */
    class HeatCoolProgramSetting
    private constructor(dayOfWeek: Int, periodNum: Int) : ProgramSetting(dayOfWeek, periodNum) {

        // Same array as periods, so any code reading periods sees the heat side.
        val heatPeriods: Array<Period>
            get() {
                return periods
            }

        // One cool entry per heat entry, paired by index; Period.updateTime and updateTemp depend
        // on that pairing.
        val coolPeriods: Array<Period> = Array(periodNum) { Period(owner = this) }

        override fun toHexString(): String {

            // The buffer is seeded from the last get_program value, which a readP6/readP4 must
            // set first, and sized to this setting's periods of 5 bytes each, as that value may
            // come from another thermostat with another number of periods.
            val res = Util.hexStr2ByteArray(lastGetProgramSrc).copyOf(2 + periodLength * 5)

            // Byte 0 is written as 0 and byte 1 carries the day; parse reads the day from byte 1
            // and ignores byte 0.
            res[0] = 0
            res[1] = dayOfWeek.toByte()

            for (index: Int in 0 until periodLength) {

                // The time byte holds the hour in the upper five bits and minute / 10 in the lower
                // three, so 7:30 gives (7 shl 3) or 3 = 59 (0x3B). Only the heat period's time is
                // written, since parse and updateTime keep both sides equal.
                res[2 + index * 5] = (
                    (heatPeriods[index].hour shl 3) or
                        (heatPeriods[index].minute / 10))
                    .toByte()

                res[2 + index * 5 + 1] = heatPeriods[index].tempInt.toByte()
                res[2 + index * 5 + 2] = heatPeriods[index].tempDec.toByte()

                res[2 + index * 5 + 3] = coolPeriods[index].tempInt.toByte()
                res[2 + index * 5 + 4] = coolPeriods[index].tempDec.toByte()
            }

            val hex = Util.byte2hex(res)
            Log.d(TAG, hex)
            return hex
        }

        companion object {
            /**
             * A 64-hex-char value is 32 bytes, giving (32 - 2) / 5 = 6 periods; a 44-char value is
             * 22 bytes, giving 4 periods.
             */
            fun parse(response: String): HeatCoolProgramSetting {

                val bytes = Util.hexStr2ByteArray(response)

                val day: Int = bytes[1].toInt()
                val setting = HeatCoolProgramSetting(day, (bytes.size - 2) / 5)

                for (index: Int in 0 until setting.periodLength) {
                    // Bytes are signed, so toInt sign-extends, but ushr followed by the 0x1F mask
                    // still recovers the hour. Example: 20:00 is stored as 160 and read back as
                    // -96; (-96 ushr 3) and 0x1F = 20, and -96 and 0x07 = 0 minutes.
                    val hour: Int = ((bytes[2 + index * 5].toInt()).ushr(3)) and 0x1F
                    val minute: Int = (bytes[2 + index * 5].toInt() and 0x07) * 10

                    setting.heatPeriods[index].hour = hour
                    setting.heatPeriods[index].minute = minute
                    setting.heatPeriods[index].tempInt =
                        bytes[2 + index * 5 + 1].toInt()
                    setting.heatPeriods[index].tempDec =
                        bytes[2 + index * 5 + 2].toInt()

                    // Both sides get the same decoded time, because the wire format stores one
                    // time per period.
                    setting.coolPeriods[index].hour = hour
                    setting.coolPeriods[index].minute = minute
                    setting.coolPeriods[index].tempInt =
                        bytes[2 + index * 5 + 3].toInt()
                    setting.coolPeriods[index].tempDec =
                        bytes[2 + index * 5 + 4].toInt()
                }
                return setting
            }
        }
    }

    /**
     * One schedule slot. Hour and minute are kept separately, and the temperature is an integer
     * part plus a decimal part that updateTemp adds to tempInt * 100 when comparing.
     */
    class Period(
        var hour: Int = 0,
        var minute: Int = 0,
        var tempInt: Int = 0,
        var tempDec: Int = 0,
        owner: ProgramSetting? = null
    ) {

        /**
         * Weak so a period does not keep its setting alive; once the setting is collected, or when
         * no owner was given, updates change only this period.
         */
        private val ownerRef: WeakReference<ProgramSetting>

        init {
            ownerRef = WeakReference(owner)
        }

        /**
         * Display form such as 07:30, each part zero-padded to two digits.
         */
        val time: String
            get() {
                return String.format("%02d:%02d", hour, minute)
            }

        /**
         * For a HeatCoolProgramSetting, copies the new time to the period at the same index on the
         * other side, so heat and cool stay in step and toHexString can write one time. Periods of
         * a plain ProgramSetting change alone.
         */
        fun updateTime(hour: Int, minute: Int) {
            this.hour = hour
            this.minute = minute

            val setting = ownerRef.get()
            if (setting is HeatCoolProgramSetting) {
                // contains and indexOf compare by identity here, since Period does not override
                // equals, so only this exact object is matched.
                if (setting.coolPeriods.contains(this)) {
                    val index = setting.coolPeriods.indexOf(this)
                    setting.heatPeriods[index].hour = hour
                    setting.heatPeriods[index].minute = minute
                } else if (setting.heatPeriods.contains(this)) {
                    val index = setting.heatPeriods.indexOf(this)
                    setting.coolPeriods[index].hour = hour
                    setting.coolPeriods[index].minute = minute
                }
            }
        }

        /**
         * Sets this period's temperature and, for a HeatCoolProgramSetting, keeps cool at least
         * one gap above heat: 1 degree when isCelsius, otherwise 2. The edited side keeps its
         * value and the other side is moved.
         */
        fun updateTemp(tempInt: Int, tempDec: Int, isCelsius: Boolean) {
            this.tempInt = tempInt
            this.tempDec = tempDec

            val setting = ownerRef.get()
            if (setting is HeatCoolProgramSetting) {
                if (setting.coolPeriods.contains(this)) {
                    val precision = if (isCelsius) 1 else 2
                    val coolIndex = setting.coolPeriods.indexOf(this)
                    val coolTemp = setting.coolPeriods[coolIndex].tempInt * 100 +
                        setting.coolPeriods[coolIndex].tempDec
                    val heatTemp = setting.heatPeriods[coolIndex].tempInt * 100 +
                        setting.heatPeriods[coolIndex].tempDec

                    // if setting value is NOT in range, fix heat value with rule.
                    if (coolTemp - heatTemp < precision * 100) {
                        // Heat is pulled down to one gap below cool. Celsius example: heat 22.50
                        // is 2250 and the new cool 23.00 is 2300; 2300 - 2250 = 50 < 100, so heat
                        // becomes 2200, that is tempInt 22 and tempDec 0.
                        val fixedTemp = coolTemp - precision * 100
                        setting.heatPeriods[coolIndex].tempInt = fixedTemp / 100
                        setting.heatPeriods[coolIndex].tempDec = fixedTemp % 100
                    }
                } else if (setting.heatPeriods.contains(this)) {
                    val precision = if (isCelsius) 1 else 2
                    val heatIndex = setting.heatPeriods.indexOf(this)
                    val coolTemp = setting.coolPeriods[heatIndex].tempInt * 100 +
                        setting.coolPeriods[heatIndex].tempDec
                    val heatTemp = setting.heatPeriods[heatIndex].tempInt * 100 +
                        setting.heatPeriods[heatIndex].tempDec

                    // if setting value is NOT in range, fix cool value with rule.
                    if (coolTemp - heatTemp < precision * 100) {
                        // Cool is pushed to one gap above heat. Fahrenheit example: heat 70.00 is
                        // 7000 and cool 71.00 is 7100; 100 < 200, so cool becomes 7200, that is
                        // tempInt 72 and tempDec 0.
                        val fixedTemp = heatTemp + precision * 100
                        setting.coolPeriods[heatIndex].tempInt = fixedTemp / 100
                        setting.coolPeriods[heatIndex].tempDec = fixedTemp % 100
                    }
                }
            }
        }
    }

    /**
     * Process-wide state and the request, read and write flow. Nothing here is tied to one device,
     * so any device's calls overwrite the two mutable fields below.
     */
    companion object {

        const val TAG = "ProgramHelper"

        /**
         * Product type codes compared with deviceDetail.deviceType and passed as productType. Type
         * A has six periods a day and type C four, matching readP6 and readP4.
         */
        const val TH_1252A = 1
        const val TH_1252B = 2
        const val TH_1252C = 3

        /**
         * Raw get_program value from the latest readP6/readP4 call. It is stored before any
         * validation, so even a rejected value replaces it.
         */
        private var lastGetProgramSrc: String? = null

        // get_program data updated before this time is treated as stale
        internal var lastRequestTime: Long = 0

        /**
         * Writes the product type property; the lambda receives null on success or the error from
         * setProperty.
         */
        fun setDeviceType(device: NorsaTraDevice, productType: Int, callback: (err: Exception?) -> Unit) {
            Log.d(TAG, "set device type: ${device.dsn} $productType")

            device.setProperty(Constants.DEVICE_PROPERTIES_KEY_SET_DEV_TYPE,
                productType,
                { callback.invoke(null) },
                { err -> callback.invoke(err) })
        }

        /**
         * Asks the device for one day's program by writing the day number to req_program. If the
         * property is missing, it fails at once and logs the names of the properties that are
         * present.
         */
        private fun reqProgram(
            dev: NorsaTraDevice,
            day: Int,
            callback: (res: AylaDatapoint<Any>?, err: Exception?) -> Unit
        ) {
            Log.d(TAG, "req program: ${dev.dsn} $day")

            val property = dev.getProperty("req_program")
            if (property == null) {
                Log.w(TAG, "property == null, req_program not found")
                for (x in dev.properties)
                    Log.w(TAG, "list: ${x.name}")
                callback.invoke(null, Exception("req_program not found"))
                return
            }
            dev.setProperty("req_program",
                day,
                {
                    // Recorded only after the write succeeds; getProgram treats any get_program
                    // update older than this as stale.
                    lastRequestTime = System.currentTimeMillis()
                    callback.invoke(it, null)
                },
                { err -> callback.invoke(null, err) })
        }

        /**
         * Requests a day's program, then checks the cached get_program value with one retry
         * allowed, so the callback comes after at most two checks about three seconds apart.
         * Callers then read the parsed data with readP6/readP4.
         */
        fun reqProgramWithGetProgram(
            dev: NorsaTraDevice,
            productType: Int,
            day: Int,
            callback: (err: Exception?) -> Unit
        ) {
            Log.d(TAG, "reqProgramWithGetProgram")
            reqProgram(dev, day) { _, err ->
                if (err != null) {
                    callback.invoke(err)
                } else {
                    getProgram(day, dev, productType, 1, callback)
                }
            }
        }

        /**
         * Writes the same settings to each listed day in turn, one set_program write per day,
         * waiting for each before the next and stopping at the first error. The shared
         * programSetting's dayOfWeek is changed in place and is left at the last day attempted.
         */
        fun setTypeAProgramWith(
            dev: NorsaTraDevice,
            productType: Int,
            dayOfWeek: List<Int>,
            programSetting: ProgramSetting,
            callback: Callback?
        ) {
            Log.d(TAG, "setTypeAProgramWith $dayOfWeek period: ${programSetting.periods}")

            val deviceDetail = dev.deviceDetail
            val group: DispatchGroup = DispatchGroup()

            CoroutineScope(Dispatchers.Main).launch {
                for (day in dayOfWeek) {
                    programSetting.dayOfWeek = day
                    // toHexString runs after dayOfWeek is set, so each write carries its own day;
                    // for a HeatCoolProgramSetting it also needs lastGetProgramSrc from an earlier
                    // read.
                    val err = writeProgramAsync(dev, programSetting.toHexString()).await()
                    if (err != null) {
                        callback?.invoke(err)
                        return@launch
                    }
                }
                callback?.invoke(null)
            }
        }

        /**
         * Asks the device to copy one day's program to other days with a three-byte command: 1,
         * the source day, and a day bitmask. Devices using the legacy format are refused before
         * anything is sent.
         */
        fun copyProgram(
            dev: NorsaTraDevice,
            productType: Int,
            dayOfWeek: List<Int>,
            programDay: Int,
            callback: Callback?
        ) {
            if (dev.deviceDetail.isLegacyProgramFormat) {
                callback?.invoke(Exception("Copy method not supported for this device"))
                return
            }

            val copyCommand = ByteArray(3) { 0 }

            copyCommand[0] = 1
            copyCommand[1] = programDay.toByte()

            // one bit per target day, day 1 in the lowest bit
            var dayMask = 0
            // Example: days [1, 3, 7] give 1 or 4 or 64 = 69 (0x45). Duplicate days set the same
            // bit, and toByte keeps only the low eight bits.
            for (day: Int in dayOfWeek) {
                dayMask = dayMask or (1 shl (day - 1))
            }
            copyCommand[2] = dayMask.toByte()
            val copyCommandHex = Util.byte2hex(copyCommand)
            CoroutineScope(Dispatchers.Main).launch {
                val err = writeProgramAsync(dev, copyCommandHex).await()
                callback?.invoke(err)
            }
        }

        /**
         * day is zero-based with Monday = 0, as from getTodayWeekdayIndex, and is passed on as day
         * + 1. Only TH_1252A and TH_1252C are handled; any other type returns null. The data comes
         * from the cached get_program value, so a request for that day should finish first.
         */
        fun getPeriodsOfSelectedDay(dev: NorsaTraDevice, day: Int): Array<Period>? {
            val deviceDetail: DeviceDetail = dev.deviceDetail
            if (deviceDetail.deviceType.toInt() == TH_1252A) {
                val result = readP6(dev, day + 1)
                return result?.periods
            } else if (deviceDetail.deviceType.toInt() == TH_1252C) {
                val result = readP4(dev, day + 1)
                return result?.periods
            } else {
                Log.w(TAG, "unknown product type: ${deviceDetail.deviceType}")
                return null
            }
        }

        /**
         * Works out which period follows the device's current one, fetches that day's program, and
         * passes on that period, or null when it cannot be read.
         */
        fun getNextPeriodWith(dev: NorsaTraDevice, callback: (next: Period?, err: Exception?) -> Unit) {
            var index = getTodayWeekdayIndex()

            val deviceDetail = dev.deviceDetail
            val productType = deviceDetail.deviceType
            var period = deviceDetail.currentProgramPeriod.toInt()

            Log.d(TAG, "productType: $productType, period: $period")

            // Period 0 means no current period is known. The device time is fetched first and its
            // values are ignored; then today's program is requested and its first period returned.
            if (period == 0) {
                TimezoneHelper.getDeviceTime(dev) { _, _, _, _, _ ->
                    period = 1
                    reqProgramWithGetProgram(dev, productType.toInt(), index + 1) { err ->
                        if (err != null) {
                            callback.invoke(null, err)
                        } else {
                            callback.invoke(getPeriodsOfSelectedDay(dev, index)?.getOrNull(period - 1), null)
                        }
                    }
                }
                return
            } else if (productType.toInt() == TH_1252C && period == 4 ||
                productType.toInt() == TH_1252A && period == 6) {
                // After the last period of the day (6 for A, 4 for C), the next one is period 1 of
                // the following day; Sunday (6) wraps to Monday (0).
                index = (index + 1) % 7
                period = 1
            } else {
                period += 1
            }

            Log.d(TAG, "program type: $productType, period: ${deviceDetail.currentProgramPeriod} next period: $period " +
                "day: $index")
            // The product type is written back to the device first, and the request and read start
            // only once that write has succeeded.
            ProgramHelper.setDeviceType(dev, productType.toInt()) { err ->
                if (err != null) {
                    callback.invoke(null, err)
                } else {
                    reqProgramWithGetProgram(dev, productType.toInt(), index + 1) { reqErr ->
                        if (reqErr != null) {
                            callback.invoke(null, reqErr)
                        } else {
                            // getOrNull yields null when the period number exceeds the number of
                            // parsed periods or when the read returned null.
                            callback.invoke(getPeriodsOfSelectedDay(dev, index)?.getOrNull(period - 1), null)
                        }
                    }
                }
            }
        }

        /**
         * Maps the phone's current day, in the default time zone, to Monday = 0 through Sunday =
         * 6; the else branch covers values Calendar does not define.
         */
        private fun getTodayWeekdayIndex(): Int {
            val calendar = Calendar.getInstance()
            return when (calendar.get(Calendar.DAY_OF_WEEK)) {

                Calendar.SUNDAY -> 6
                Calendar.MONDAY -> 0
                Calendar.TUESDAY -> 1
                Calendar.WEDNESDAY -> 2
                Calendar.THURSDAY -> 3
                Calendar.FRIDAY -> 4
                Calendar.SATURDAY -> 5
                else -> 0
            }
        }

        // hour as 5 bits followed by minute / 10 as 3 bits
        private fun getTimeCommand(period: Period): String {
            // Example: 7:30 gives hour bits 111 and minute bits 11, both shorter than their
            // widths, so they go through Util.getFormat5String and Util.getFormat3String before
            // being joined.
            val hourBits = (period.hour).toString(2)
            var paddedHourBits = ""
            val minuteBits = (period.minute / 10).toString(2)
            var paddedMinuteBits = ""

            if (hourBits.length != 5) paddedHourBits = Util.getFormat5String(hourBits) else paddedHourBits = hourBits
            if (minuteBits.length != 3) paddedMinuteBits = Util.getFormat3String(minuteBits) else paddedMinuteBits = minuteBits

            // The joined binary string is converted to hex, giving the two-char time field that
            // ProgramSetting.parse reads back through getTime.
            return Util.binaryToHexString(paddedHourBits + paddedMinuteBits)
        }

        /**
         * Builds the four-char temperature part of a legacy period: the integer part, then the
         * decimal part, each in hex and sent through Util.getFormat2String when it is not exactly
         * two chars.
         */
        private fun getTempCommand(period: Period): String {
            val intHex = Util.decimal2hex(period.tempInt)
            var paddedIntHex = ""
            val decHex = Util.decimal2hex(period.tempDec)
            var paddedDecHex = ""

            if (intHex.length != 2) {
                paddedIntHex = Util.getFormat2String(intHex)
            } else {
                paddedIntHex = intHex
            }
            if (decHex.length != 2) {
                paddedDecHex = Util.getFormat2String(decHex)
            } else paddedDecHex = decHex

            return paddedIntHex + paddedDecHex
        }

        /**
         * Reads the cached get_program value for a six-period day; no device request is made.
         * Legacy values must be 38 chars (2 + 6 * 6) and name the wanted day; other values must be
         * 64 hex chars (2 + 6 * 5 bytes) and are parsed without a day check. Returns null on any
         * mismatch.
         */
        @JvmStatic
        fun readP6(dev: NorsaTraDevice, day: Int): ProgramSetting? {
            var result: String
            val property = dev.getProperty("get_program")
            if (property == null) {
                Log.w(TAG, "property == null, get_program not found")
                for (x in dev.properties) {
                    Log.w(TAG, "list: ${x.name}")
                }
                return null
            }

            result = property.value as String
            lastGetProgramSrc = result

            if (dev.deviceDetail.isLegacyProgramFormat) {
                if (result.length != 38) {
                    Log.d(TAG, "read(P6) without length 38")
                    return null
                }
                val setting = ProgramSetting.parse(result)

                if (setting.dayOfWeek != day) {
                    Log.w(TAG, "response.substring(0,2).toInt(16) != day, want $day, got ${result.substring(0, 2).toInt(
                        16)}")
                    return null
                }
                dev.deviceDetail.tempFormat
                return setting
            }

            if (result.length != 64) {
                Log.d(TAG, "read(P6) without length 64")
                return null
            }
            return HeatCoolProgramSetting.parse(result)
        }

        /**
         * Four-period counterpart of readP6: legacy values must be 26 chars (2 + 4 * 6) and name
         * the wanted day, while others must be 44 hex chars (2 + 4 * 5 bytes).
         */
        @JvmStatic
        fun readP4(dev: NorsaTraDevice, day: Int): ProgramSetting? {
            var result: String
            val property = dev.getProperty("get_program")
            if (property == null) {
                Log.w(TAG, "property == null, get_program not found")
                for (x in dev.properties) {
                    Log.w(TAG, "list: ${x.name}")
                }
                return null
            }

            result = property.value as String
            lastGetProgramSrc = result

            if (dev.deviceDetail.isLegacyProgramFormat) {
                if (result.length != 26) {
                    Log.d(TAG, "read(P4) without length 26")
                    return null
                }
                val setting = ProgramSetting.parse(result)

                if (setting.dayOfWeek != day) {
                    Log.w(TAG, "response.substring(0,2).toInt(16) != day, want $day, got ${result.substring(0, 2).toInt(
                        16)}")
                    return null
                }
                return setting
            }

            if (result.length != 44) {
                Log.d(TAG, "read(P4) without length 44")
                return null
            }

            return HeatCoolProgramSetting.parse(result)
        }

        /**
         * Splits an eight-bit binary string: the first five bits are the hour and the rest are
         * tens of minutes. Example: 00111011 gives hour 7 and 011 = 3, and appending 0 to 3 gives
         * 30 minutes.
         */
        private fun getTime(binary: String): IntArray {
            val hms = IntArray(2) { 0 }
            val hour = binary.substring(0, 5).toInt(2)
            val minuteTens = binary.substring(5).toInt(2)

            hms[0] = hour
            hms[1] = (minuteTens.toString() + "0").toInt()
            return hms
        }

        /**
         * Wraps getProgram as a Deferred on the main thread; it completes with whatever getProgram
         * finally reports after its retries.
         */
        internal fun getProgramAsync(day: Int, dev: NorsaTraDevice, productType: Int, maxRetry: Int): Deferred<Exception?> = CoroutineScope(Dispatchers.Main).async {
            return@async suspendCoroutine<Exception?> { cont ->
                getProgram(day, dev, productType, maxRetry) { err -> cont.resume(err) }
            }
        }

        /**
         * Validates the locally cached get_program value against the last request and sends
         * nothing itself. Checks run in order and the first failure is kept: the stale timestamp,
         * then for legacy values the two-char day prefix and the length for the type, otherwise
         * the length for the type. On failure with retries left, it checks again after 3 s with
         * maxRetry - 1.
         */
        internal fun getProgram(
            day: Int,
            dev: NorsaTraDevice,
            productType: Int,
            maxRetry: Int,
            callback: (err: Exception?) -> Unit
        ) {
            Log.d(TAG, "getProgram with type code: $productType")
            val property = dev.getProperty("get_program")
            if (property == null) {
                Log.w(TAG, "property == null, get_program not found $property + null")
                for (x in dev.properties) {
                    Log.w(TAG, "list: ${x.name}")
                }
                callback.invoke(Exception("get_program not found"))
                return
            }
            // A null value is treated as empty, which fails the legacy prefix check and any length
            // check.
            val result = (if (property.value != null) property.value as String else "")

            val deviceDetail = dev.deviceDetail
            val time = property.dataUpdatedAt
            var err: Exception? = null

            // A missing timestamp also counts as stale. While lastRequestTime is still 0, no
            // request has succeeded in this process, so any timestamped value passes.
            if (time == null || lastRequestTime > time.time) {
                err = Exception("old data")
            }

            if (deviceDetail.isLegacyProgramFormat) {
                if (result.length > 2) {
                    Log.d(TAG, "result: $result")
                    val latestDay = result.substring(0, 2)
                    // The day is compared as two decimal digits; for example, day 3 needs a value
                    // starting with 03.
                    val targetDay: String = String.format("%02d", day)
                    if (err == null && latestDay != targetDay) {
                        err = Exception("substring $latestDay expect: $targetDay")
                        Log.d(TAG, "next line: $err")
                    }
                } else {
                    err = Exception("length <= 2, skip ${result.length}")
                    Log.d(TAG, "length <= 2, skip ${result.length}")
                }

                // Types other than A and C skip the length check.
                if (err == null && productType == TH_1252A) {
                    if (result.length != 38) {
                        err = Exception("TH_1252A_PROG (P6) without length 38, got ${result.length}")
                        Log.d(TAG, "TH_1252A_PROG (P6) without length 38, got ${result.length}")
                    }
                } else if (err == null && productType == TH_1252C) {
                    if (result.length != 26) {
                        err = Exception("P4 without length 26, got ${result.length}")
                        Log.d(TAG, "P4 without length 26, got ${result.length}")
                    }
                }
            } else {
                // A six-char value starting with 01 has the shape of copyProgram's command and is
                // accepted with no length check; any other value must match its type's length (64
                // for A, 44 for C).
                if (result.length != 6 || !result.startsWith("01")) {
                    if (err == null && productType == TH_1252A) {
                        if (result.length != 64) {
                            err = Exception("P6 without length 64, got ${result.length}")
                            Log.d(TAG, "P6 without length 64, got ${result.length}")
                        }
                    } else if (err == null && productType == TH_1252C) {
                        if (result.length != 44) {
                            err = Exception("P4 without length 44, got ${result.length}")
                            Log.d(TAG, result)
                            Log.d(TAG, "P4 without length 44, got ${result.length}")
                        }
                    }
                }
            }

            if (err != null && maxRetry != 0) {
                Log.d(TAG, "set retry $maxRetry")
                // Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, such as the main thread; each retry reads the property again.
                Handler().postDelayed({ getProgram(day, dev, productType, maxRetry - 1, callback) }, 3000)
            } else {
                Log.d(TAG, "return callback: $err")
                callback.invoke(err)
            }
        }

        /**
         * Deferred form of writeProgram, used by setTypeAProgramWith and copyProgram so that
         * writes can be awaited in order.
         */
        internal fun writeProgramAsync(dev: NorsaTraDevice, value: String): Deferred<Exception?> = CoroutineScope(Dispatchers.Main).async {
            return@async suspendCoroutine<Exception?> { cont ->
                writeProgram(dev, value) { err -> cont.resume(err) }
            }
        }

        /**
         * Sends the given hex string as the set_program property; the lambda receives null on
         * success or the error from setProperty.
         */
        fun writeProgram(dev: NorsaTraDevice, value: String, callback: (err: Exception?) -> Unit) {
            Log.d(TAG, "writeProgram: $value")
            Log.d(TAG, "pro: set_program dp: $value")
            dev.setProperty("set_program", value,
                { callback.invoke(null) },
                { err -> callback.invoke(err) })
        }
    }
}
