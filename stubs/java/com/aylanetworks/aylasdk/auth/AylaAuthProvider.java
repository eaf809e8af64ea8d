// Stand-in for the Ayla SDK's sign-in credentials: each provider asks the cloud stand-in for an authorization.
package com.aylanetworks.aylasdk.auth;

import com.aylanetworks.aylasdk.error.AylaError;

public interface AylaAuthProvider {
    AylaAuthorization authenticate() throws AylaError;
}
