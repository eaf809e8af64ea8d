// Stand-in for a signed-in Ayla session: its device manager, sign-out, account deletion, user data and shares.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest.EmptyResponse;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class AylaSessionManager {
    private final String name;
    final AylaAuthorization auth;
    private final AylaDeviceManager deviceManager = new AylaDeviceManager(this);

    AylaSessionManager(String name, AylaAuthorization auth) {
        this.name = name;
        this.auth = auth;
    }

    public AylaDeviceManager getDeviceManager() { return deviceManager; }

    private void end() {
        AylaNetworks.sharedInstance().sessions.remove(name, this);
        deviceManager.setState(AylaDeviceManager.DeviceManagerState.Shutdown);
    }

    /** Ends the session; the cloud ends its authorization too. */
    public void shutDown(Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.authorizations.remove(auth.accessToken);
            end();
            return new EmptyResponse();
        });
    }

    public void deleteAccount(Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.deleteAccount(AylaCloud.user(this));
            end();
            return new EmptyResponse();
        });
    }

    public void fetchAylaDatum(String key, Response.Listener<AylaDatum> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            String value = AylaCloud.account(this).data.get(key);
            if (value == null) throw AylaCloud.errors("key", "not found");
            return new AylaDatum(value);
        });
    }

    public void createDatum(String key, String value, Response.Listener<AylaDatum> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.Account a = AylaCloud.account(this);
            if (a.data.containsKey(key)) throw AylaCloud.errors("key", "has already been taken");
            a.data.put(key, value);
            return new AylaDatum(value);
        });
    }

    public void updateDatum(String key, String value, Response.Listener<AylaDatum> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.Account a = AylaCloud.account(this);
            if (!a.data.containsKey(key)) throw AylaCloud.errors("key", "not found");
            a.data.put(key, value);
            return new AylaDatum(value);
        });
    }

    public void createShare(AylaShare share, String emailTemplateId, Response.Listener<AylaShare> listener, ErrorListener errorListener) {
        // In this stub, emailTemplateId is ignored and no share mail goes out, unlike the Ayla
        // SDK, which passes the template to the cloud for the mail to the invited user.
        AylaCloud.call(listener, errorListener, () -> {
            String owner = AylaCloud.user(this);
            if (!owner.equals(AylaCloud.device(this, share.resourceId).owner)) throw AylaCloud.errors("resource_id", "is not owned by you");
            if (owner.equalsIgnoreCase(share.userEmail)) throw AylaCloud.errors("user_email", "is the owner");
            share.id = ObjectUtils.generateRandomToken(12);
            share.ownerEmail = owner;
            AylaCloud.shares.add(share);
            return share;
        });
    }

    public void deleteShare(String shareId, Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            String owner = AylaCloud.user(this);
            if (!AylaCloud.shares.removeIf(s -> s.id.equals(shareId) && owner.equals(s.ownerEmail))) throw new AylaError(AylaError.ErrorType.ServerError, "{\"error\":\"Share not found\"}");
            return new EmptyResponse();
        });
    }

    public void fetchOwnedShares(Response.Listener<AylaShare[]> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            String owner = AylaCloud.user(this);
            List<AylaShare> owned = new ArrayList<>();
            for (AylaShare s : AylaCloud.shares) if (owner.equals(s.ownerEmail)) owned.add(s);
            return owned.toArray(new AylaShare[0]);
        });
    }
}
