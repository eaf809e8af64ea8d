// Stand-in for the Ayla SDK's BLE scan filters (turned into Android ScanFilters).
package com.aylanetworks.aylasdk.localdevice.ble;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AylaBLEDeviceManager {
    public interface ScanFilter {
        List<android.bluetooth.le.ScanFilter> androidFilters();
    }

    public static class ServiceScanFilter implements ScanFilter {
        private final UUID[] services;

        public ServiceScanFilter(UUID[] services) {
            this.services = services;
        }

        @Override
        public List<android.bluetooth.le.ScanFilter> androidFilters() {
            List<android.bluetooth.le.ScanFilter> filters = new ArrayList<>();
            for (UUID u : services) filters.add(new android.bluetooth.le.ScanFilter.Builder().setServiceUuid(new ParcelUuid(u)).build());
            return filters;
        }
    }
}
