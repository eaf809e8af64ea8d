// Stand-in for the Ayla SDK's authorization (the access token the cloud gave at sign-in).
package com.aylanetworks.aylasdk.auth;

public class AylaAuthorization {
    public final String accessToken;

    public AylaAuthorization(String accessToken) {
        this.accessToken = accessToken;
    }
}
