// Stand-in for the device being set up, as the Ayla SDK's setup reports it.
package com.aylanetworks.aylasdk.setup;

import com.aylanetworks.aylasdk.AylaDevice;

public class AylaSetupDevice extends AylaDevice {
    AylaSetupDevice(String dsn) {
        super(null, dsn);
    }
}
