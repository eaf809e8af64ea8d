// Stand-in for the Ayla SDK's device registration: adds a device that reached the service during setup to the account.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaRegistrationCandidate;

public class AylaRegistration {
    private final AylaDeviceManager deviceManager;

    AylaRegistration(AylaDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void registerCandidate(AylaRegistrationCandidate candidate, Response.Listener<AylaDevice> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            if (candidate.getDevice() == null) throw new AylaError(AylaError.ErrorType.InvalidArgument, "The registration candidate has no device");
            String dsn = candidate.getDevice().getDsn();
            AylaCloud.register(AylaCloud.user(deviceManager.getSession()), dsn, candidate.getSetupToken());
            return deviceManager.find(dsn);
        });
    }
}
