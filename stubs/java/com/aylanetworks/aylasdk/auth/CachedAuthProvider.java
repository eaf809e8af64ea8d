// Stand-in for the Ayla SDK's cached sign-in: the last authorization, kept in the app's SharedPreferences.
package com.aylanetworks.aylasdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.aylanetworks.aylasdk.AylaCloud;
import com.aylanetworks.aylasdk.error.AylaError;

public class CachedAuthProvider implements AylaAuthProvider {
    private static final String KEY = "access_token";
    private final AylaAuthorization authorization;

    private CachedAuthProvider(AylaAuthorization authorization) {
        this.authorization = authorization;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ayla_cached_auth", Context.MODE_PRIVATE);
    }

    public static void cacheAuthorization(Context context, AylaAuthorization authorization) {
        prefs(context).edit().putString(KEY, authorization.accessToken).apply();
    }

    public static void clearCachedAuthorization(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }

    /** null when nothing is cached. */
    public static CachedAuthProvider getCachedProvider(Context context) {
        String token = prefs(context).getString(KEY, null);
        return token == null ? null : new CachedAuthProvider(new AylaAuthorization(token));
    }

    @Override
    public AylaAuthorization authenticate() throws AylaError {
        return AylaCloud.resume(authorization);
    }
}
