// Stand-in for a thermostat on the Ayla cloud: its firmware (what each written property does to what
// get_device_info and get_program report) and the property values the cloud holds for it.
package com.aylanetworks.aylasdk;

import android.net.wifi.ScanResult;
import android.util.Log;

import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Thermostat {
    static final String[] PROPERTIES = {"get_device_info", "sys_device_name", "get_program", "req_program",
            "set_program", "set_override", "set_calibration", "set_dev_type", "sys_temp_format", "set_clock",
            "set_hold", "set_vacation", "set_boost"};
    static final String INFO = "get_device_info", PROGRAM = "get_program";
    static final long HOUR = 3600000L;

    // cloud side
    final String dsn;
    String owner, setupToken, productName = "Thermostat", oemModel = "thermostat";
    boolean online;
    final Map<String, Object> values = new HashMap<>();
    final Map<String, Date> updated = new HashMap<>();

    // firmware
    String type;
    final boolean legacy;
    boolean fahrenheit;
    int roomTenths = 200; // Celsius
    TimeZone zone = TimeZone.getDefault();
    int mode, hold, override, overridePeriod, vacationTemp, reqDay = 1;
    long boostEnd, vacationEnd;
    Long clockDelta; // set_clock: device local time minus now, in ms; until then the time zone gives it
    int[][][] program; // [day 1..7 - 1][period] = {time byte (hour << 3 | minute / 10), heat int, heat tenths, cool int, cool tenths}

    Thermostat(String dsn, String type, boolean legacy, boolean online) {
        this.dsn = dsn;
        this.type = type;
        this.legacy = legacy;
        this.online = online;
        for (String p : PROPERTIES) values.put(p, null);
        values.put(INFO, "000000000000000000000000000"); // not reported yet
        program = defaultProgram();
        report(true);
    }

    private static int periods(String type) { return "03".equals(type) ? 4 : "02".equals(type) ? 3 : 6; }

    private int[][][] defaultProgram() {
        int n = periods(type);
        int[] pick = n == 6 ? new int[]{0, 1, 2, 3, 4, 5} : n == 4 ? new int[]{0, 1, 4, 5} : new int[]{0, 1, 5};
        int[] hours = {6, 8, 12, 14, 18, 22}, temps = {21, 18, 21, 18, 21, 16};
        int[][][] p = new int[7][n][];
        for (int d = 0; d < 7; d++)
            for (int i = 0; i < n; i++) p[d][i] = new int[]{hours[pick[i]] << 3, temps[pick[i]], 0, temps[pick[i]] + 4, 0};
        return p;
    }

    void factoryReset() {
        fahrenheit = false;
        mode = hold = override = vacationTemp = 0;
        clockDelta = null;
        boostEnd = vacationEnd = 0;
        reqDay = 1;
        program = defaultProgram();
        values.put("sys_device_name", null);
        report(true);
    }

    /** The cloud stores a datapoint; an online device acts on it and reports back a moment later. */
    Date write(String name, Object value) {
        Date now = new Date();
        values.put(name, value);
        updated.put(name, now);
        if (online) {
            try {
                receive(name, value);
            } catch (RuntimeException e) {
                Log.w(AylaCloud.TAG, dsn + " ignored " + name + "=" + value + ": " + e);
            }
            boolean prog = name.equals("req_program") || name.equals("set_program");
            AylaCloud.post(() -> {
                report(true);
                if (prog) reportProgram();
            });
        }
        return now;
    }

    private static int num(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v).trim());
    }

    private void receive(String name, Object value) {
        long now = System.currentTimeMillis();
        switch (name) {
            case "req_program": int day = num(value); if (day >= 1 && day <= 7) reqDay = day; break;
            case "set_program": setProgram(String.valueOf(value)); break;
            case "set_override": override = num(value); overridePeriod = current()[1] + 1; break;
            case "set_hold": hold = num(value); break;
            case "set_boost": boostEnd = num(value) > 0 ? now + num(value) * HOUR : 0; break;
            case "set_vacation":
                int v = num(value);
                vacationEnd = v >>> 16 > 0 ? now + (v >>> 16) * HOUR : 0;
                vacationTemp = v & 0xFFFF;
                break;
            case "set_calibration": if ((num(value) & 0x10) != 0) mode = num(value) & 0x0F; break;
            case "set_dev_type":
                String t = String.format(Locale.ROOT, "%02d", num(value));
                boolean same = periods(t) == periods(type);
                type = t;
                if (!same) program = defaultProgram();
                break;
            case "sys_temp_format": fahrenheit = num(value) == 1; break;
            case "set_clock": clockDelta = (num(value) & 0xFFFFFFFFL) * 1000 - now; break; // local seconds since 1970
        }
    }

    /** A day in the device's layout (as ProgramHelper writes it), or the heat/cool copy command 01 source-day target-mask. */
    private void setProgram(String s) {
        int n = periods(type);
        if (legacy) {
            int day = Integer.parseInt(s.substring(0, 2), 16);
            if (s.length() != 2 + 6 * n || day < 1 || day > 7) return;
            for (int i = 0; i < n; i++)
                for (int k = 0; k < 3; k++) program[day - 1][i][k] = Integer.parseInt(s.substring(2 + 6 * i + 2 * k, 4 + 6 * i + 2 * k), 16);
            reqDay = day;
            return;
        }
        int[] b = new int[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        if (b[1] < 1 || b[1] > 7) return;
        if (b.length == 3 && b[0] == 1) {
            for (int d = 1; d <= 7; d++) {
                if (d == b[1] || (b[2] >> (d - 1) & 1) == 0) continue;
                for (int i = 0; i < n; i++) program[d - 1][i] = program[b[1] - 1][i].clone();
            }
        } else if (b.length == 2 + 5 * n && b[0] == 0) {
            for (int i = 0; i < n; i++) System.arraycopy(b, 2 + 5 * i, program[b[1] - 1][i], 0, 5);
            reqDay = b[1];
        }
    }

    private String programString(int day) {
        StringBuilder s = new StringBuilder(legacy ? String.format(Locale.ROOT, "%02d", day) : String.format("00%02X", day));
        for (int[] p : program[day - 1])
            for (int k = 0; k < (legacy ? 3 : 5); k++) s.append(String.format("%02X", p[k] & 0xFF));
        return s.toString();
    }

    /** {day 1..7, period index} of the program period running now on the device's clock. */
    private int[] current() {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(now + (clockDelta != null ? clockDelta : zone.getOffset(now)));
        int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int index = -1;
        for (int i = 0; i < program[day - 1].length; i++) {
            int time = program[day - 1][i][0];
            if ((time >> 3) * 60 + (time & 7) * 10 <= minute) index = i;
        }
        if (index < 0) {
            day = day == 1 ? 7 : day - 1;
            index = program[day - 1].length - 1;
        }
        return new int[]{day, index};
    }

    private static long hoursLeft(long end, long now) { return end == 0 ? 0 : (end - now + HOUR - 1) / HOUR; }

    /** get_device_info, laid out as com.norsatra.frontier.moudle.DeviceDetail's doc says. */
    private String info() {
        long now = System.currentTimeMillis();
        int[] cur = current();
        if (override != 0 && cur[1] + 1 != overridePeriod) override = 0; // an override lasts until the next period
        if (boostEnd <= now) boostEnd = 0;
        if (vacationEnd <= now) vacationEnd = 0;
        int[] p = program[cur[0] - 1][cur[1]];
        boolean cool = !legacy && mode == 1;
        int target = vacationEnd != 0 ? vacationTemp : hold != 0 ? hold : override != 0 ? override
                : cool ? p[3] << 8 | p[4] : p[1] << 8 | p[2];
        int targetTenths = (target >> 8) * 10 + Math.min(9, target & 0xFF);
        int room = Math.max(0, fahrenheit ? Math.round(roomTenths * 9 / 5f) + 320 : roomTenths);
        int sysMode = mode == 2 ? (room > targetTenths ? 3 : 2) : mode;
        boolean demand = sysMode == 1 || sysMode == 3 ? room > targetTenths : room < targetTenths;
        int speed = boostEnd != 0 ? 3 : demand ? Math.min(3, Math.abs(room - targetTenths) / 10 + 1) : 0;
        return String.format(Locale.ROOT, "%s%d%d%02X%d%02X%d%02d%d%d%d%04d%02X%d%d%d%d%d%d",
                type, legacy ? 0 : 1, fahrenheit ? 1 : 0, room / 10 & 0xFF, room % 10, target >> 8 & 0xFF,
                Math.min(9, target & 0xFF), cur[1] + 1, hold != 0 ? 1 : 0, override != 0 ? 1 : 0,
                roomTenths < 50 ? 1 : 0, Math.min(9999, hoursLeft(vacationEnd, now)), Math.min(255, hoursLeft(boostEnd, now)),
                1, sysMode, 1, 1, speed, legacy ? 0 : 1);
    }

    private void set(String name, Object value) {
        values.put(name, value);
        updated.put(name, new Date());
    }

    /** An online device reports get_device_info when it changed (or always, when forced). */
    void report(boolean force) {
        if (!online) return;
        String info = info();
        if (force || !info.equals(values.get(INFO))) set(INFO, info);
    }

    private void reportProgram() {
        if (online) set(PROGRAM, programString(reqDay));
    }

    /** The device joins a home network it sees, then reports to the service with the setup token. */
    public void joinHome(List<ScanResult> seen, String ssid, String password, String token) throws AylaError {
        ScanResult network = null;
        if (seen != null) for (ScanResult r : seen) if (r.SSID.equals(ssid)) network = r;
        if (network == null) throw new AylaError(AylaError.ErrorType.ServerError, "ConnectionTimeOut: " + ssid + " is out of range");
        if (!"None".equals(AylaWifiScanResults.security(network)) && (password == null || password.length() < 8))
            throw new AylaError(AylaError.ErrorType.ServerError, "InvalidKey: wrong password for " + ssid);
        setupToken = token;
        online = true;
        report(true);
    }

    /** A device in access point mode is off the service. */
    public void enterApMode() {
        online = false;
    }

    public String getDsn() {
        return dsn;
    }
}
