// Stand-in for the Ayla SDK's OAuth sign-in with an auth code; the cloud stand-in offers no such identity provider.
package com.aylanetworks.aylasdk.auth;

import android.webkit.WebView;

import com.aylanetworks.aylasdk.error.AylaError;

public class GoogleOAuthProvider implements AylaAuthProvider {
    public GoogleOAuthProvider(String authCode, WebView webView) {
    }

    @Override
    public AylaAuthorization authenticate() throws AylaError {
        throw new AylaError(AylaError.ErrorType.AuthError, "{\"error\":\"This sign-in method is not available.\"}");
    }
}
