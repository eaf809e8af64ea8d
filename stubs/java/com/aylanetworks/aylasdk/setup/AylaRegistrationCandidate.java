// Stand-in for the Ayla SDK's registration request for a device that finished setup.
package com.aylanetworks.aylasdk.setup;

import com.aylanetworks.aylasdk.AylaDevice;

public class AylaRegistrationCandidate {
    private final AylaDevice device;
    private String setupToken, latitude, longitude;
    private AylaDevice.RegistrationType registrationType;

    public AylaRegistrationCandidate(AylaDevice device) {
        this.device = device;
    }

    public AylaDevice getDevice() { return device; }

    public String getSetupToken() { return setupToken; }

    public void setSetupToken(String setupToken) { this.setupToken = setupToken; }

    public AylaDevice.RegistrationType getRegistrationType() { return registrationType; }

    public void setRegistrationType(AylaDevice.RegistrationType registrationType) { this.registrationType = registrationType; }

    public String getLatitude() { return latitude; }

    public void setLatitude(String latitude) { this.latitude = latitude; }

    public String getLongitude() { return longitude; }

    public void setLongitude(String longitude) { this.longitude = longitude; }
}
