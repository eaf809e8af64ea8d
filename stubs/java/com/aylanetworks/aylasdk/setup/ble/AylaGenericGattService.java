// Stand-in for the Ayla SDK's GATT service that setup devices advertise.
package com.aylanetworks.aylasdk.setup.ble;

import java.util.UUID;

public class AylaGenericGattService {
    public static final UUID SERVICE_UUID = UUID.fromString("6e5a0001-4f2c-4b8e-9a57-3c1d0e7f2a10");
}
