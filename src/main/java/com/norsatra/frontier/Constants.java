package com.norsatra.frontier;

/**
 * Thermostat property names. A "temperature command" is integer part * 256 + tenths (21.5 -> 0x1505).
 */
public class Constants {
    /** String of hex digits read from the device, laid out as DeviceDetail's doc says. */
    public static final String DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO = "get_device_info";
    /** String: the name the user gave the device. */
    public static final String DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME = "sys_device_name";
    /** Int 0x10 | mode (0 heat, 1 cool, 2 auto): sets the system mode. */
    public static final String DEVICE_PROPERTIES_KEY_SET_CALIBRATION = "set_calibration";
    /** Int 1 (6 periods) or 3 (4 periods): sets the device type. */
    public static final String DEVICE_PROPERTIES_KEY_SET_DEV_TYPE = "set_dev_type";
    /** Int 0 Celsius, 1 Fahrenheit; the device reports get_device_info again. */
    public static final String DEVICE_PROPERTIES_KEY_SYS_TEMP_FORMAT = "sys_temp_format";
    /** Int built by TimezoneHelper.getTimezone from the device's time zone. */
    public static final String DEVICE_PROPERTIES_KEY_SET_CLOCK = "set_clock";
    /** Int temperature command to hold; 0 ends the hold. */
    public static final String DEVICE_PROPERTIES_KEY_SET_HOLD = "set_hold";
    /** Int hours until the end * 65536 + temperature command; 0 ends the vacation. */
    public static final String DEVICE_PROPERTIES_KEY_SET_VACATION = "set_vacation";
    /** Int hours of boost; 0 ends the boost. */
    public static final String DEVICE_PROPERTIES_KEY_SET_BOOST = "set_boost";
    /** Int temperature command until the next program period; 0 ends the override. */
    public static final String DEVICE_PROPERTIES_KEY_SET_OVERRIDE = "set_override";
}
