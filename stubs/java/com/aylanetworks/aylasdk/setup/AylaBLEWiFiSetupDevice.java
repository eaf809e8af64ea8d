// Stand-in for a device found by the Ayla SDK's BLE scan.
package com.aylanetworks.aylasdk.setup;

import com.aylanetworks.aylasdk.AylaDevice;

public class AylaBLEWiFiSetupDevice extends AylaDevice {
    private final String deviceName;

    AylaBLEWiFiSetupDevice(String deviceName, String dsn) {
        super(null, dsn);
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
