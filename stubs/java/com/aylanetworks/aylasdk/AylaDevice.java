// Stand-in for an Ayla device as the SDK holds it: dsn, local property copies, and the device calls to the cloud.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest.EmptyResponse;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AylaDevice {
    public enum ConnectionStatus { Online, Offline }

    public enum RegistrationType { APMode }

    final AylaSessionManager session;
    private final String dsn;
    private final Map<String, AylaProperty<Object>> properties = new LinkedHashMap<>();

    protected AylaDevice(AylaSessionManager session, String dsn) {
        this.session = session;
        this.dsn = dsn;
    }

    private Thermostat thermostat() {
        return AylaCloud.thermostats.get(dsn);
    }

    void refresh(Thermostat t) {
        for (String name : Thermostat.PROPERTIES) {
            AylaProperty<Object> p = properties.get(name);
            if (p == null) properties.put(name, p = new AylaProperty<>(this, name));
            p.update(t);
        }
    }

    public ConnectionStatus getConnectionStatus() {
        Thermostat t = thermostat();
        return t != null && t.online ? ConnectionStatus.Online : ConnectionStatus.Offline;
    }

    public String getDsn() { return dsn; }

    public String getOemModel() { return thermostat().oemModel; }

    public String getProductName() { return thermostat().productName; }

    public List<AylaProperty<Object>> getProperties() { return new ArrayList<>(properties.values()); }

    /** The local copy, as last fetched. */
    public AylaProperty<Object> getProperty(String name) { return properties.get(name); }

    @SuppressWarnings("rawtypes")
    public void fetchPropertiesCloud(String[] names, Response.Listener<AylaProperty[]> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            Thermostat t = AylaCloud.device(session, dsn);
            t.report(false);
            List<AylaProperty> fetched = new ArrayList<>();
            for (String name : names) {
                AylaProperty<Object> p = properties.get(name);
                if (p == null) continue;
                p.update(t);
                fetched.add(p);
            }
            return fetched.toArray(new AylaProperty[0]);
        });
    }

    public void updateProductName(String name, Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.device(session, dsn).productName = name;
            return new EmptyResponse();
        });
    }

    public boolean amOwner() {
        try {
            return AylaCloud.user(session).equals(thermostat().owner);
        } catch (AylaError e) {
            return false;
        }
    }

    public AylaShare shareWithEmail(String email, String operation, String roleName, String startDate, String endDate) {
        // In this stub, operation, roleName, startDate and endDate are ignored, unlike the Ayla
        // SDK, which puts them into the share it builds; here the share holds only the dsn and the
        // email until createShare sets its id and owner.
        return new AylaShare(dsn, email);
    }

    public void fetchTimeZone(Response.Listener<AylaTimeZone> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> new AylaTimeZone(AylaCloud.device(session, dsn).zone));
    }

    public void factoryReset(Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.device(session, dsn).factoryReset();
            return new EmptyResponse();
        });
    }

    /** The owner's unregister frees the device; a user it is shared with drops the share. */
    public void unregister(Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            Thermostat t = AylaCloud.device(session, dsn);
            String email = AylaCloud.user(session);
            if (email.equals(t.owner)) {
                t.owner = null;
                AylaCloud.shares.removeIf(s -> s.resourceId.equals(dsn));
            } else {
                AylaCloud.shares.removeIf(s -> s.resourceId.equals(dsn) && email.equalsIgnoreCase(s.userEmail));
            }
            session.getDeviceManager().remove(dsn);
            return new EmptyResponse();
        });
    }
}
