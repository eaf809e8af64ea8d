// Stand-in for the Ayla SDK's Wi-Fi setup through a device's own access point (the device APs are the
// phone's Wi-Fi scan results whose SSID matches the regex).
package com.aylanetworks.aylasdk.setup;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest.EmptyResponse;
import com.aylanetworks.aylasdk.AylaCloud;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.Thermostat;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.TimeoutError;
import com.aylanetworks.aylasdk.util.AylaPredicate;

import java.util.ArrayList;
import java.util.List;

public class AylaSetup {
    public enum WifiSecurityType { WPA2 }

    private final WifiManager wifi;
    private String regex;
    private Thermostat device;
    private List<ScanResult> seen;
    private int originalNetwork = -1;

    /**
     * sessionManager is ignored in this stub, unlike the SDK, which makes its cloud calls through
     * that session.
     */
    public AylaSetup(Context context, AylaSessionManager sessionManager) {
        wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private Thermostat device() throws AylaError {
        if (device == null) throw new AylaError(AylaError.ErrorType.InvalidArgument, "Not connected to a device");
        return device;
    }

    /**
     * timeoutSec is ignored: the stub filters the results the phone already has rather than
     * waiting for the scan it has just started.
     */
    @SuppressWarnings("deprecation")
    public void scanAPsWithRegex(int timeoutSec, String regex, Response.Listener<ScanResult[]> listener, ErrorListener errorListener) {
        this.regex = regex;
        wifi.startScan();
        AylaCloud.call(listener, errorListener, () -> {
            List<ScanResult> aps = new ArrayList<>();
            for (ScanResult r : wifi.getScanResults()) if (r.SSID != null && r.SSID.matches(regex)) aps.add(r);
            return aps.toArray(new ScanResult[0]);
        });
    }

    /** The phone joins the device's access point. */
    @SuppressWarnings("deprecation")
    public void connectToNewDevice(String ssid, int timeoutSec, Response.Listener<AylaSetupDevice> listener, ErrorListener errorListener) {
        // timeoutSec is ignored here: an SSID that is missing from the phone's last scan fails at
        // once with TimeoutError, and only open networks are joined.
        AylaCloud.call(listener, errorListener, () -> {
            boolean inRange = false;
            for (ScanResult r : wifi.getScanResults()) inRange |= ssid.equals(r.SSID);
            if (!inRange) throw new TimeoutError("Timed out joining " + ssid);
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            originalNetwork = wifi.getConnectionInfo().getNetworkId();
            wifi.enableNetwork(wifi.addNetwork(config), true);
            device = AylaCloud.thermostatAt(AylaCloud.dsnOf(ssid));
            device.enterApMode();
            return new AylaSetupDevice(device.getDsn());
        });
    }

    /** The device scans for the home networks around it. */
    public void startDeviceScanForAccessPoints(Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            device();
            seen = AylaWifiScanResults.around(wifi.getScanResults(), regex);
            return new EmptyResponse();
        });
    }

    public void fetchDeviceAccessPoints(AylaPredicate<AylaWifiScanResults.Result> filter, Response.Listener<AylaWifiScanResults> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            device();
            if (seen == null) throw new AylaError(AylaError.ErrorType.InvalidArgument, "The device has not scanned for networks");
            return AylaWifiScanResults.of(seen, filter);
        });
    }

    /** The device joins ssid and reports to the service with the setup token. */
    public void connectDeviceToService(String ssid, String password, String setupToken, Double latitude, Double longitude, int timeoutSec,
                                       Response.Listener<AylaWifiStatus> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            device().joinHome(withHidden(seen), ssid, password, setupToken);
            return new AylaWifiStatus(device.getDsn(), ssid);
        });
    }

    /** A hidden network doesn't show in scans: the device finds it by name when the phone has it saved as hidden. */
    @SuppressWarnings("deprecation")
    private List<ScanResult> withHidden(List<ScanResult> seen) {
        List<ScanResult> all = new ArrayList<>(seen == null ? new ArrayList<>() : seen);
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (!c.hiddenSSID || c.SSID == null) continue;
            ScanResult r = new ScanResult();
            r.SSID = c.SSID.replace("\"", "");
            r.capabilities = c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            all.add(r);
        }
        return all;
    }

    /**
     * timeoutSec is ignored, and the rejoin is not awaited; if connectToNewDevice recorded no
     * network, this reports success without acting.
     */
    public void reconnectToOriginalNetwork(int timeoutSec, Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            if (originalNetwork != -1) wifi.enableNetwork(originalNetwork, true);
            return new EmptyResponse();
        });
    }

    public void confirmDeviceConnected(int timeoutSec, String dsn, String setupToken, Response.Listener<AylaSetupDevice> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.confirmDevice(dsn, setupToken);
            return new AylaSetupDevice(dsn);
        });
    }

    public void exitSetup(Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            device = null;
            seen = null;
            return new EmptyResponse();
        });
    }
}
