/*
 * Sets up process-wide state once at app start: crash reporting, an empty device map, LAN-mode and
 * flash-count fields, and an AylaSystemSettings object kept in systemSettings. Other code reads
 * and writes these public fields on the shared application instance. Per-region connection
 * settings are built from string resources and handed to FieldManager.init. After that, the device
 * SSID pattern is set on SetupManager and Ayla console logging is turned to verbose.
 */
package com.norsatra.frontier;

import android.support.multidex.MultiDexApplication;
import android.util.ArrayMap;

import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSystemSettings;
import com.crashlytics.android.Crashlytics;
import com.norsatra.frontier.moudle.NorsaTraDevice;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import tw.rendalia.norsatra.FieldManager;
import tw.rendalia.norsatra.SetupManager;

public class MyApplication extends MultiDexApplication {
    private static final String TAG = "MyApplication";
    private static final String LOG_TAG = TAG;
    public Map<String, NorsaTraDevice> aylaDeviceMap;
    public AylaDevice device;
    public NorsaTraDevice norsaTraDevice;
    public boolean hasChangeInLanMode;
    public int flashCount;
    public AylaSystemSettings systemSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        aylaDeviceMap = new HashMap<>();
        hasChangeInLanMode = false;
        flashCount = 0;

        // Offline use is off and requests time out after 10000 ms, which is 10 seconds.
        final AylaSystemSettings sysSettings = new AylaSystemSettings();
        sysSettings.allowDSS = true;
        sysSettings.allowOfflineUse = false;
        sysSettings.defaultNetworkTimeoutMs = 10000;
        sysSettings.context = this;
        // The provider returns an empty array for every device, so no property names are ever
        // reported as managed.
        sysSettings.deviceDetailProvider = new AylaSystemSettings.DeviceDetailProvider() {
            @Override
            public String[] getManagedPropertyNames(AylaDevice device) {
                return new String[]{};
            }
        };
        systemSettings = sysSettings;

        FieldManager.init(this, getConnectionUrlSettings());

        SetupManager.Companion.setDEVICE_SSID_REGEX(getString(R.string.ssid_prefix));

        AylaLog.setConsoleLogLevel(AylaLog.LogLevel.Verbose);
    }


    /**
     * Holds exactly two entries, Europe and USA, each built from an app id, a secret and a
     * service-type string resource. ServiceType.valueOf throws IllegalArgumentException when the
     * resource text doesn't exactly match an enum constant name, and that would fail app startup.
     * Subclasses can override this method to supply other regions.
     */
    protected ArrayMap<AylaSystemSettings.ServiceLocation, FieldManager.ConnectionUrlSetting> getConnectionUrlSettings() {
        FieldManager.ConnectionUrlSetting europeanSettings =
                new FieldManager.ConnectionUrlSetting(getString(R.string.app_id_eu),
                        getString(R.string.app_secret_eu),
                        AylaSystemSettings.ServiceType.valueOf(getString(R.string.app_service_type_eu)));

        FieldManager.ConnectionUrlSetting americanSettings =
                new FieldManager.ConnectionUrlSetting(getString(R.string.app_id_us),
                        getString(R.string.app_secret_us),
                        AylaSystemSettings.ServiceType.valueOf(getString(R.string.app_service_type_us)));

        ArrayMap<AylaSystemSettings.ServiceLocation, FieldManager.ConnectionUrlSetting> map = new ArrayMap<>();
        map.put(AylaSystemSettings.ServiceLocation.Europe, europeanSettings);
        map.put(AylaSystemSettings.ServiceLocation.USA, americanSettings);

        return map;
    }

}
