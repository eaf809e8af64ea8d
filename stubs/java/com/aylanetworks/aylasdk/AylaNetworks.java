// Stand-in for the Ayla SDK's entry point: the login manager and the signed-in sessions by name.
package com.aylanetworks.aylasdk;

import java.util.HashMap;
import java.util.Map;

public class AylaNetworks {
    private static AylaNetworks instance;
    final Map<String, AylaSessionManager> sessions = new HashMap<>();
    private final AylaLoginManager loginManager = new AylaLoginManager();

    public static void initialize(AylaSystemSettings settings) {
        // The settings are ignored in this stub, so the app id, app secret, service location and
        // context have no effect, unlike the Ayla SDK, which configures itself from them.
        instance = new AylaNetworks();
    }

    /** null until initialize. */
    public static AylaNetworks sharedInstance() {
        return instance;
    }

    public AylaLoginManager getLoginManager() {
        return loginManager;
    }

    /** null until a sign-in under this name, and again after shutDown. */
    public AylaSessionManager getSessionManager(String name) {
        return sessions.get(name);
    }
}
