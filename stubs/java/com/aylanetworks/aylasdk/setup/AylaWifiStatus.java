// Stand-in for the Ayla SDK's report that a device joined a Wi-Fi network.
package com.aylanetworks.aylasdk.setup;

public class AylaWifiStatus {
    private final String dsn, ssid;

    AylaWifiStatus(String dsn, String ssid) {
        this.dsn = dsn;
        this.ssid = ssid;
    }

    public String getDsn() {
        return dsn;
    }

    @Override
    public String toString() {
        return "AylaWifiStatus{dsn=" + dsn + ", ssid=" + ssid + "}";
    }
}
