// Stand-in for the Ayla SDK's settings object.
package com.aylanetworks.aylasdk;

import android.content.Context;

public class AylaSystemSettings {
    public interface DeviceDetailProvider {
        String[] getManagedPropertyNames(AylaDevice device);
    }

    public enum ServiceLocation { USA, Europe }

    public enum ServiceType { Field }

    public boolean allowDSS;
    public boolean allowOfflineUse;
    public int defaultNetworkTimeoutMs;
    public Context context;
    public DeviceDetailProvider deviceDetailProvider;
    public String appId;
    public String appSecret;
    public ServiceLocation serviceLocation;
    public ServiceType serviceType;
}
