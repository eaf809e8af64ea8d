// Stand-in for the Wi-Fi networks a device in setup reports it can see.
package com.aylanetworks.aylasdk.setup;

import android.net.wifi.ScanResult;

import com.aylanetworks.aylasdk.util.AylaPredicate;

import java.util.ArrayList;
import java.util.List;

public class AylaWifiScanResults {
    public static class Result {
        public String ssid;
        public int signal;
        public String security;
    }

    public Result[] results;

    /** The security label of a network, from the phone's scan capabilities. */
    public static String security(ScanResult r) {
        String c = r.capabilities == null ? "" : r.capabilities;
        return c.contains("WPA2") ? "WPA2 Personal AES" : c.contains("WPA") ? "WPA Personal" : c.contains("WEP") ? "WEP" : "None";
    }

    static AylaWifiScanResults of(List<ScanResult> seen, AylaPredicate<Result> filter) {
        List<Result> list = new ArrayList<>();
        for (ScanResult r : seen) {
            Result result = new Result();
            result.ssid = r.SSID;
            result.signal = r.level;
            result.security = security(r);
            if (filter == null || filter.test(result)) list.add(result);
        }
        AylaWifiScanResults out = new AylaWifiScanResults();
        out.results = list.toArray(new Result[0]);
        return out;
    }

    /** The phone's Wi-Fi scan results with a name, but none matching exclude (may be null): what a device nearby sees. */
    static List<ScanResult> around(List<ScanResult> phone, String exclude) {
        List<ScanResult> seen = new ArrayList<>();
        for (ScanResult r : phone)
            if (r.SSID != null && !r.SSID.isEmpty() && (exclude == null || !r.SSID.matches(exclude))) seen.add(r);
        return seen;
    }
}
