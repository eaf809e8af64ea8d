/*
 * Splits the device-info string into typed fields by fixed position, then serves them through
 * getters. One-character flags are true only for '1', numeric fields are read as hex, and the
 * period, hold, override and vacation fields stay text. A string shorter than 27 characters, or a
 * non-hex digit in a hex field, throws partway. The fields set before that point are then updated
 * and the rest keep the previous parse.
 */
package com.norsatra.frontier.moudle;

/**
 * The thermostat's state, parsed from its get_device_info property: a String of 27 hex digits
 * (all '0' while the device has not reported yet). Offsets, lengths and encodings:
 * <pre>
 *  0 2  device type: "01" 6 periods, "02" type B, "03" 4 periods
 *  2 1  program format: 0 legacy, 1 heat/cool
 *  3 1  temperature format: 0 Celsius, 1 Fahrenheit
 *  4 2  room temperature, integer part (hex)
 *  6 1  room temperature, tenths
 *  7 2  temperature the device is heating (or cooling) to now, integer part (hex)
 *  9 1  same, tenths
 * 10 2  current program period "01".."06", "00" none (decimal)
 * 12 1  hold: 1 on
 * 13 1  override: 1 on
 * 14 1  anti-freeze: 1 active
 * 15 4  hours until the vacation ends, decimal, "0000" none (15-16 Hour2, 17-18 Hour1)
 * 19 2  boost hours left (hex), 00 none
 * 21 1  system power: 1 on
 * 22 1  system mode: 0 heat, 1 cool, 2 auto heating, 3 auto cooling, 4 ventilation
 * 23 1  fan mode: 0 on, 1 auto, 2 on
 * 24 1  fan auto: 1 yes
 * 25 1  fan speed: 0 off, 1 low, 2 medium, 3 high
 * 26 1  fan speed changeable: 1 yes
 * </pre>
 */
public class DeviceDetail {
    private String deviceType;
    private boolean legacyProgramFormat;
    /**
     * Any digit other than 0 counts as not Celsius in isCelsius.
     */
    private int tempFormat;
    private int roomInt, roomTenths;
    /**
     * Integer part and tenths of the temperature being targeted; VacationActivity joins them as
     * start * 10 + end tenths.
     */
    private int tempOverrideStart, tempOverrideEnd;
    private String currentProgramPeriod;
    private String holdStatus, overrideStatus;
    private boolean antiFreezing;
    /**
     * Kept as two-digit text; no conversion happens in this class.
     */
    private String vacationEndFromNowHour2, vacationEndFromNowHour1;
    private int boostHour;
    private boolean systemPower;
    private int systemMode, fanMode;
    private boolean fanAuto;
    private int fanStateSpeed;
    private boolean fanSpeedChangeable;

    public void setDeviceDetailByResponseString(String s) {
        deviceType = s.substring(0, 2);
        // Only '0' means legacy; any other character, including the '1' for heat/cool, gives
        // false.
        legacyProgramFormat = s.charAt(2) == '0';
        tempFormat = hex(s, 3, 4);
        roomInt = hex(s, 4, 6);
        roomTenths = hex(s, 6, 7);
        tempOverrideStart = hex(s, 7, 9);
        tempOverrideEnd = hex(s, 9, 10);
        currentProgramPeriod = s.substring(10, 12);
        holdStatus = s.substring(12, 13);
        overrideStatus = s.substring(13, 14);
        antiFreezing = s.charAt(14) == '1';
        vacationEndFromNowHour2 = s.substring(15, 17);
        vacationEndFromNowHour1 = s.substring(17, 19);
        // Two hex digits, so "0C" gives 12 boost hours.
        boostHour = hex(s, 19, 21);
        systemPower = s.charAt(21) == '1';
        systemMode = hex(s, 22, 23);
        fanMode = hex(s, 23, 24);
        fanAuto = s.charAt(24) == '1';
        fanStateSpeed = hex(s, 25, 26);
        fanSpeedChangeable = s.charAt(26) == '1';
    }

    private static int hex(String s, int from, int to) {
        // Throws NumberFormatException for any character that is not a hex digit.
        return Integer.parseInt(s.substring(from, to), 16);
    }

    public String getDeviceType() { return deviceType; }

    public boolean isLegacyProgramFormat() { return legacyProgramFormat; }

    public int getTempFormat() { return tempFormat; }

    public boolean isCelsius() { return tempFormat == 0; }

    /**
     * Joins the two parts as text: room "15" and tenths "5" give 21 and 5, read as 21.5.
     */
    public double getRoomTemperature() { return Double.parseDouble(roomInt + "." + roomTenths); }

    public int getTempOverrideStart() { return tempOverrideStart; }

    public int getTempOverrideEnd() { return tempOverrideEnd; }

    public String getCurrentProgramPeriod() { return currentProgramPeriod; }

    public String getHoldStatus() { return holdStatus; }

    public String getOverrideStatus() { return overrideStatus; }

    public boolean isAntiFreezing() { return antiFreezing; }

    public String getVacationEndFromNowHour1() { return vacationEndFromNowHour1; }

    public String getVacationEndFromNowHour2() { return vacationEndFromNowHour2; }

    public int getBoostHour() { return boostHour; }

    public boolean isSystemPower() { return systemPower; }

    public int getSystemMode() { return systemMode; }

    public int getFanMode() { return fanMode; }

    public boolean isFanAuto() { return fanAuto; }

    public int getFanStateSpeed() { return fanStateSpeed; }

    public boolean isFanSpeedChangeable() { return fanSpeedChangeable; }
}
