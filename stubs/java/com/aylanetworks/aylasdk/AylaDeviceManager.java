// Stand-in for the Ayla SDK's device manager: the session's devices, loaded with their properties, and its state listeners.
package com.aylanetworks.aylasdk;

import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AylaDeviceManager {
    public enum DeviceManagerState { Uninitialized, Ready, Shutdown }

    public interface DeviceManagerListener {
        void deviceManagerInitComplete(Map<String, AylaError> deviceFailures);

        void deviceManagerInitFailure(AylaError error, DeviceManagerState failureState);

        void deviceListChanged(ListChange change);

        void deviceManagerStateChanged(DeviceManagerState oldState, DeviceManagerState newState);

        void deviceManagerError(AylaError error);
    }

    private final AylaSessionManager session;
    private final AylaRegistration registration;
    private final List<AylaDevice> devices = new ArrayList<>();
    private final List<DeviceManagerListener> listeners = new ArrayList<>();
    private DeviceManagerState state = DeviceManagerState.Uninitialized;

    AylaDeviceManager(AylaSessionManager session) {
        this.session = session;
        registration = new AylaRegistration(this);
    }

    public DeviceManagerState getState() { return state; }

    public List<AylaDevice> getDevices() { return new ArrayList<>(devices); }

    public void addListener(DeviceManagerListener listener) { listeners.add(listener); }

    public void removeListener(DeviceManagerListener listener) { listeners.remove(listener); }

    public AylaRegistration getAylaRegistration() { return registration; }

    AylaSessionManager getSession() { return session; }

    /** Loads the account's devices with their properties, then turns Ready. */
    void load() {
        try {
            for (String dsn : AylaCloud.devicesOf(AylaCloud.user(session))) find(dsn);
        } catch (AylaError e) {
            for (DeviceManagerListener l : new ArrayList<>(listeners)) l.deviceManagerInitFailure(e, state);
            return;
        }
        setState(DeviceManagerState.Ready);
        for (DeviceManagerListener l : new ArrayList<>(listeners)) l.deviceManagerInitComplete(new HashMap<>());
    }

    void setState(DeviceManagerState newState) {
        DeviceManagerState old = state;
        state = newState;
        for (DeviceManagerListener l : new ArrayList<>(listeners)) l.deviceManagerStateChanged(old, newState);
    }

    /** The device dsn of this session, added (with its properties fetched) if it is not listed yet. */
    AylaDevice find(String dsn) {
        for (AylaDevice d : devices) if (d.getDsn().equals(dsn)) return d;
        AylaDevice d = new AylaDevice(session, dsn);
        Thermostat t = AylaCloud.thermostats.get(dsn);
        t.report(false);
        d.refresh(t);
        devices.add(d);
        if (state == DeviceManagerState.Ready) changed(new ListChange(dsn, null));
        return d;
    }

    void remove(String dsn) {
        if (devices.removeIf(d -> d.getDsn().equals(dsn))) changed(new ListChange(null, dsn));
    }

    private void changed(ListChange change) {
        for (DeviceManagerListener l : new ArrayList<>(listeners)) l.deviceListChanged(change);
    }
}
