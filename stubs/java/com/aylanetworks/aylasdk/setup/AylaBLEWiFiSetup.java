// Stand-in for the Ayla SDK's Wi-Fi setup over BLE: devices come from Android's BLE scanner filtered on the
// service UUID; the chosen device then sees the phone's Wi-Fi networks, takes the token and joins one.
package com.aylanetworks.aylasdk.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest.EmptyResponse;
import com.aylanetworks.aylasdk.AylaCloud;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.Thermostat;
import com.aylanetworks.aylasdk.error.AppPermissionError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.localdevice.ble.AylaBLEDeviceManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AylaBLEWiFiSetup {
    private final Context context;
    private Thermostat device;
    private String setupToken;
    private List<android.net.wifi.ScanResult> seen;

    /**
     * sessionManager is ignored in this stub, unlike the SDK, which makes its cloud calls through
     * that session.
     */
    public AylaBLEWiFiSetup(Context context, AylaSessionManager sessionManager) {
        this.context = context.getApplicationContext();
    }

    private Thermostat device() throws AylaError {
        if (device == null) throw new AylaError(AylaError.ErrorType.InvalidArgument, "Not connected to a BLE device");
        return device;
    }

    /** Scans for timeoutMs, then reports every device seen. */
    public void scanDevices(int timeoutMs, AylaBLEDeviceManager.ScanFilter filter, Response.Listener<AylaBLEWiFiSetupDevice[]> listener, ErrorListener errorListener) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            AylaCloud.call(listener, errorListener, () -> { throw new AylaError(AylaError.ErrorType.InvalidArgument, "Bluetooth is off"); });
            return;
        }
        Map<String, AylaBLEWiFiSetupDevice> found = new LinkedHashMap<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String address = result.getDevice().getAddress();
                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                String id = name != null && name.matches(".*[0-9A-Fa-f]{12}") ? name : address;
                found.put(address, new AylaBLEWiFiSetupDevice(name == null ? address : name, AylaCloud.dsnOf(id)));
            }
        };
        try {
            scanner.startScan(filter == null ? null : filter.androidFilters(), new ScanSettings.Builder().build(), callback);
        } catch (SecurityException e) {
            AylaCloud.call(listener, errorListener, () -> { throw new AppPermissionError(e.getMessage()); });
            return;
        }
        AylaCloud.postDelayed(() -> {
            try {
                scanner.stopScan(callback);
            } catch (SecurityException ignored) {
            }
            listener.onResponse(found.values().toArray(new AylaBLEWiFiSetupDevice[0]));
        }, timeoutMs);
    }

    public void connectToBLEDevice(AylaBLEWiFiSetupDevice bleDevice, Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            if (bleDevice == null) throw new AylaError(AylaError.ErrorType.InvalidArgument, "No BLE device");
            device = AylaCloud.thermostatAt(bleDevice.getDsn());
            return new EmptyResponse();
        });
    }

    /** The device scans for the Wi-Fi networks around it (the phone's scan results). */
    public void scanForAccessPoints(int timeoutSec, Response.Listener<AylaWifiScanResults> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            device();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            seen = AylaWifiScanResults.around(wifi.getScanResults(), null);
            return AylaWifiScanResults.of(seen, null);
        });
    }

    /**
     * retries and delayMs are ignored here: the results come back at once from the last
     * scanForAccessPoints call instead of polling the device.
     */
    public void fetchScanResults(int retries, long delayMs, Response.Listener<AylaWifiScanResults> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            device();
            if (seen == null) throw new AylaError(AylaError.ErrorType.InvalidArgument, "The device has not scanned for networks");
            return AylaWifiScanResults.of(seen, null);
        });
    }

    public void sendSetupToken(String setupToken, Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            device();
            this.setupToken = setupToken;
            return new EmptyResponse();
        });
    }

    /**
     * timeoutSec and securityType are ignored in this stub; joining is one synchronous joinHome
     * call that uses the token sent earlier.
     */
    public void connectDeviceToAP(int timeoutSec, String ssid, String password, AylaSetup.WifiSecurityType securityType,
                                  Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            device().joinHome(seen, ssid, password, setupToken);
            return new EmptyResponse();
        });
    }

    /**
     * timeoutSec is ignored, and the confirmation is a single AylaCloud check rather than a wait
     * for the device to reach the service.
     */
    public void confirmDeviceConnected(int timeoutSec, String setupToken, Response.Listener<AylaSetupDevice> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.confirmDevice(device().getDsn(), setupToken);
            return new AylaSetupDevice(device.getDsn());
        });
    }
}
