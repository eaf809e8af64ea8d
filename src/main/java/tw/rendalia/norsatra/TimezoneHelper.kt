/*
 * Reads a device's time through fetchTimeZone and turns the four integer parts it reports into one
 * number. getDeviceTime passes one five-argument completion to both the response and error
 * listeners. getTimezone forwards any error; otherwise it hex-encodes and reorders the parts, then
 * parses them as base 16 for successBlock.
 */
package tw.rendalia.norsatra

import com.norsatra.frontier.moudle.NorsaTraDevice

class TimezoneHelper {
    companion object {

        const val TAG: String = "TimezoneHelper"

        fun toTwoDigitalHex(value: Int): String {
            // Pads single-digit values with a leading zero, so 5 gives "05" and 255 gives "ff";
            // values above 0xff give more than two digits.
            if (value < 0x10) {
                return "0" + Integer.toHexString(value)
            } else {
                return Integer.toHexString(value)
            }
        }

        fun hexToDecimal(hex: String): Int {
            return Integer.parseInt(hex, 16)
        }

        @JvmStatic
        fun getDeviceTime(device: NorsaTraDevice, completion: (Int?, Int?, Int?, Int?, Exception?) -> Unit) {
            val volleyResponseListener = DeviceTimeListener(completion)
            val volleyErrorListener = DeviceTimeErrorListener(completion)

            device.aylaDevice.fetchTimeZone(volleyResponseListener, volleyErrorListener)
        }

        @JvmStatic
        fun getTimezone(device: NorsaTraDevice, successBlock: (Int) -> Unit, failureBlock: (Exception?) -> Unit) {

            TimezoneHelper.getDeviceTime(device, { first, second, third, fourth, error ->
                if (error != null) {
                    failureBlock(error)
                    return@getDeviceTime
                }

                val firstHex = toTwoDigitalHex(first!!)
                val secondHex = toTwoDigitalHex(second!!)
                val thirdHex = toTwoDigitalHex(third!!)

                // Parts are joined in the order first, fourth, third, second
                val absTimeHex = firstHex + toTwoDigitalHex(fourth!!) + thirdHex + secondHex

                // For example, first 0x12, second 0x34, third 0x56 and fourth 0x78 join as
                // "12785634", which parses to 309876276.
                val hexTimeValue = hexToDecimal(absTimeHex)

                var deviceTimeStr = "hex:" + absTimeHex + "), dec:" + hexTimeValue.toString() + ")"
                System.out.print(deviceTimeStr)

                successBlock(hexTimeValue)
            })
        }
    }

}
