// Stand-in for the Ayla SDK's login manager: sign-in to a named session, sign-up and the account mails.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest.EmptyResponse;
import com.aylanetworks.aylasdk.auth.AylaAuthProvider;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.error.ErrorListener;

public class AylaLoginManager {
    AylaLoginManager() {
    }

    /** On success getSessionManager(sessionName) holds the new session, whose devices load next. */
    public void signIn(AylaAuthProvider provider, String sessionName, Response.Listener<AylaAuthorization> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaAuthorization auth = provider.authenticate();
            AylaSessionManager session = new AylaSessionManager(sessionName, auth);
            AylaNetworks.sharedInstance().sessions.put(sessionName, session);
            AylaCloud.post(session.getDeviceManager()::load);
            return auth;
        });
    }

    public void signUp(AylaUser user, AylaEmailTemplate template, Response.Listener<AylaUser> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> AylaCloud.signUp(user, template));
    }

    public void confirmSignUp(String token, Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.confirmSignUp(token);
            return new EmptyResponse();
        });
    }

    public void resendConfirmationEmail(String email, AylaEmailTemplate template, Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.resendConfirmation(email, template);
            return new EmptyResponse();
        });
    }

    public void requestPasswordReset(String email, AylaEmailTemplate template, Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.requestPasswordReset(email, template);
            return new EmptyResponse();
        });
    }

    public void resetPassword(String newPassword, String token, Response.Listener<EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloud.call(listener, errorListener, () -> {
            AylaCloud.resetPassword(newPassword, token);
            return new EmptyResponse();
        });
    }
}
