// Stand-in for the Ayla SDK's social-network sign-in; the cloud stand-in offers no such identity provider.
package com.aylanetworks.aylasdk.auth;

import android.webkit.WebView;

import com.aylanetworks.aylasdk.error.AylaError;

public class FaceBookOAuthProvider implements AylaAuthProvider {
    public FaceBookOAuthProvider(WebView webView) {
    }

    @Override
    public AylaAuthorization authenticate() throws AylaError {
        throw new AylaError(AylaError.ErrorType.AuthError, "{\"error\":\"This sign-in method is not available.\"}");
    }
}
