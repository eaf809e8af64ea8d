// Stand-in for an Ayla device property: the device object's local copy of a cloud property.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.util.Date;
import java.util.Map;

public class AylaProperty<T> {
    private final AylaDevice device;
    private final String name;
    private T value;
    private Date dataUpdatedAt;

    AylaProperty(AylaDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    void update(Thermostat t) {
        value = (T) t.values.get(name);
        dataUpdatedAt = t.updated.get(name);
    }

    public String getName() { return name; }

    public T getValue() { return value; }

    public Date getDataUpdatedAt() { return dataUpdatedAt; }

    /** Writes value to the device through the cloud, then updates this local copy. */
    public void createDatapointCloud(T value, Map<String, String> metadata, Response.Listener<AylaDatapoint<T>> listener, ErrorListener errorListener) {
        // In this stub, metadata is ignored, unlike the Ayla SDK, which sends it with the
        // datapoint.
        AylaCloud.call(listener, errorListener, () -> {
            Thermostat t = AylaCloud.device(device.session, device.getDsn());
            AylaDatapoint<T> datapoint = new AylaDatapoint<>(value, t.write(name, value));
            update(t);
            return datapoint;
        });
    }
}
