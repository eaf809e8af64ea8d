/*
 * Parses a get_device_info string into a new DeviceDetail on every call and returns one value from
 * it, so each getter parses the whole string again.
 */
package com.norsatra.frontier;

import com.norsatra.frontier.moudle.DeviceDetail;

/**
 * Reads single values out of a get_device_info String.
 */
public class CommandManager {
    /** Room temperature, always with a fraction (21.0, 21.5). */
    public static double getTemperature(String info) {
        return parse(info).getRoomTemperature();
    }

    /** true = Celsius, false = Fahrenheit. */
    public static boolean getTemperatureFormat(String info) {
        return parse(info).isCelsius();
    }

    /**
     * A fresh object per call, so nothing is cached between calls.
     */
    private static DeviceDetail parse(String info) {
        DeviceDetail detail = new DeviceDetail();
        detail.setDeviceDetailByResponseString(info);
        return detail;
    }
}
