// Stand-in for the Ayla SDK's e-mail and password sign-in.
package com.aylanetworks.aylasdk.auth;

import com.aylanetworks.aylasdk.AylaCloud;
import com.aylanetworks.aylasdk.error.AylaError;

public class UsernameAuthProvider implements AylaAuthProvider {
    private final String user, password;

    public UsernameAuthProvider(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public AylaAuthorization authenticate() throws AylaError {
        return AylaCloud.signIn(user, password);
    }
}
