// Stand-in for the Ayla cloud service (in process): accounts, mail outbox, authorizations, user data,
// shares and registered thermostats; plus the entry points tests use to set it up.
package com.aylanetworks.aylasdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.AylaError.ErrorType;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.TimeoutError;
import com.aylanetworks.aylasdk.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class AylaCloud {
    static final String TAG = "AylaCloud";
    static final String PASSWORD_RULE = "must be between 8 and 128 characters long, have at least one number or special character, one upper case letter, and one lower case letter";

    static final class Account {
        String email, password, confirmToken, resetToken;
        boolean confirmed;
        final Map<String, String> data = new HashMap<>();
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final List<String[]> outbox = new ArrayList<>(); // {to, subject, token}
    static final Map<String, String> authorizations = new HashMap<>(); // access token -> email
    static final Map<String, Thermostat> thermostats = new LinkedHashMap<>();
    static final List<AylaShare> shares = new ArrayList<>();

    public interface Op<T> { T run() throws AylaError; }

    /** Runs op on the main thread later, then reports its result or error to the listeners. */
    public static <T> void call(Response.Listener<T> listener, ErrorListener errorListener, Op<T> op) {
        post(() -> {
            T result;
            try {
                result = op.run();
            } catch (AylaError e) {
                if (AylaLog.level == AylaLog.LogLevel.Verbose) Log.w(TAG, "request failed: " + e.getMessage());
                if (errorListener != null) errorListener.onErrorResponse(e);
                return;
            }
            if (listener != null) listener.onResponse(result);
        });
    }

    public static void post(Runnable r) { postDelayed(r, 0); }

    public static void postDelayed(Runnable r, long ms) { new Handler(Looper.getMainLooper()).postDelayed(r, ms); }

    static AylaError errors(String field, String text) {
        return new AylaError(ErrorType.ServerError, "{\"errors\":{\"" + field + "\":[\"" + text + "\"]}}");
    }

    private static String key(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    private static Account account(String email) throws AylaError {
        Account a = accounts.get(key(email));
        if (a == null) throw errors("email", "not found");
        return a;
    }

    private static void mail(String to, AylaEmailTemplate template, String token) {
        String subject = template == null ? "" : template.getEmailSubject();
        outbox.add(new String[]{to, subject, token});
        Log.i(TAG, "mail to " + to + " [" + subject + "]: " + token);
    }

    private static void checkPassword(String p) throws AylaError {
        if (p == null || p.length() < 8 || p.length() > 128 || !p.matches(".*[^A-Za-z].*")
                || !p.matches(".*[A-Z].*") || !p.matches(".*[a-z].*")) throw errors("password", PASSWORD_RULE);
    }

    static AylaUser signUp(AylaUser user, AylaEmailTemplate template) throws AylaError {
        if (user.email == null || !user.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw errors("email", "is invalid");
        if (accounts.containsKey(key(user.email))) throw errors("email", "has already been taken");
        checkPassword(user.password);
        Account a = new Account();
        a.email = user.email.trim();
        a.password = user.password;
        a.confirmToken = ObjectUtils.generateRandomToken(8);
        accounts.put(key(a.email), a);
        mail(a.email, template, a.confirmToken);
        return user;
    }

    static void confirmSignUp(String token) throws AylaError {
        for (Account a : accounts.values()) {
            if (a.confirmToken != null && a.confirmToken.equals(token)) {
                a.confirmed = true;
                a.confirmToken = null;
                return;
            }
        }
        throw errors("confirmation_token", "is invalid");
    }

    static void resendConfirmation(String email, AylaEmailTemplate template) throws AylaError {
        Account a = account(email);
        if (a.confirmed) throw errors("email", "was already confirmed, please try signing in");
        mail(a.email, template, a.confirmToken);
    }

    static void requestPasswordReset(String email, AylaEmailTemplate template) throws AylaError {
        Account a = account(email);
        a.resetToken = ObjectUtils.generateRandomToken(8);
        mail(a.email, template, a.resetToken);
    }

    static void resetPassword(String password, String token) throws AylaError {
        if (token == null || token.isEmpty()) throw errors("reset_password_token", "can't be blank");
        for (Account a : accounts.values()) {
            if (token.equals(a.resetToken)) {
                checkPassword(password);
                a.password = password;
                a.resetToken = null;
                return;
            }
        }
        throw errors("reset_password_token", "is invalid");
    }

    public static AylaAuthorization signIn(String email, String password) throws AylaError {
        Account a = accounts.get(key(email));
        if (a == null) throw new AylaError(ErrorType.AuthError, "{\"error\":\"Unknown user.\"}");
        if (!a.password.equals(password)) throw new AylaError(ErrorType.AuthError, "{\"error\":\"Your email or password is incorrect.\"}");
        if (!a.confirmed) throw errors("base", "You have to confirm your account before continuing.");
        String token = ObjectUtils.generateRandomToken(32);
        authorizations.put(token, a.email);
        return new AylaAuthorization(token);
    }

    /** Signs in again with an earlier authorization, if the cloud has not ended it. */
    public static AylaAuthorization resume(AylaAuthorization auth) throws AylaError {
        if (!authorizations.containsKey(auth.accessToken)) throw new AylaError(ErrorType.AuthError, "{\"error\":\"Your session has ended, please sign in again.\"}");
        return auth;
    }

    /** The e-mail of the account a session is signed in to. */
    static String user(AylaSessionManager session) throws AylaError {
        String email = session == null ? null : authorizations.get(session.auth.accessToken);
        if (email == null) throw new AylaError(ErrorType.AuthError, "{\"error\":\"Your session has ended, please sign in again.\"}");
        return email;
    }

    static Account account(AylaSessionManager session) throws AylaError { return account(user(session)); }

    static void deleteAccount(String email) {
        accounts.remove(key(email));
        authorizations.values().removeIf(email::equals);
        for (Thermostat t : thermostats.values()) if (email.equals(t.owner)) t.owner = null;
        shares.removeIf(s -> email.equals(s.ownerEmail) || email.equalsIgnoreCase(s.userEmail));
    }

    static boolean sharedWith(String email, String dsn) {
        for (AylaShare s : shares) if (s.resourceId.equals(dsn) && email.equalsIgnoreCase(s.userEmail)) return true;
        return false;
    }

    static List<String> devicesOf(String email) {
        List<String> dsns = new ArrayList<>();
        for (Thermostat t : thermostats.values()) if (email.equals(t.owner) || sharedWith(email, t.dsn)) dsns.add(t.dsn);
        return dsns;
    }

    /** The thermostat dsn, if the session's account owns it or has it shared. */
    static Thermostat device(AylaSessionManager session, String dsn) throws AylaError {
        String email = user(session);
        Thermostat t = thermostats.get(dsn);
        if (t == null || !(email.equals(t.owner) || sharedWith(email, dsn))) throw new AylaError(ErrorType.ServerError, "{\"error\":\"Device not found\"}");
        return t;
    }

    /** The DSN of the thermostat that answers on a setup access point or BLE name: AC and its last 12 hex digits. */
    public static String dsnOf(String name) {
        String hex = name.replaceAll("[^0-9A-Fa-f]", "");
        return "AC" + hex.substring(Math.max(0, hex.length() - 12)).toUpperCase(Locale.ROOT);
    }

    /** The thermostat dsn; one never seen before comes new from the factory. */
    public static Thermostat thermostatAt(String dsn) {
        Thermostat t = thermostats.get(dsn);
        if (t == null) thermostats.put(dsn, t = new Thermostat(dsn, "01", true, false));
        return t;
    }

    /** The device has reached the service with this setup token. */
    public static void confirmDevice(String dsn, String setupToken) throws AylaError {
        Thermostat t = thermostats.get(dsn);
        if (t == null || !t.online || setupToken == null || !setupToken.equals(t.setupToken))
            throw new TimeoutError("Timed out waiting for device " + dsn + " to connect to the service");
    }

    static void register(String email, String dsn, String setupToken) throws AylaError {
        confirmDevice(dsn, setupToken);
        Thermostat t = thermostats.get(dsn);
        if (t.owner != null && !t.owner.equals(email)) throw errors("dsn", "is already registered");
        t.owner = email;
    }

    // ---- test entry points ----

    /** Forgets every account, mail, authorization, share and thermostat. */
    public static void reset() {
        accounts.clear();
        outbox.clear();
        authorizations.clear();
        thermostats.clear();
        shares.clear();
    }

    /** A confirmed account. */
    public static void createAccount(String email, String password) {
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.confirmed = true;
        accounts.put(key(email), a);
    }

    /** A thermostat of type "01", "02" or "03" in the legacy or heat/cool program format, registered to email (null: none); returns its DSN. */
    public static String addThermostat(String email, String type, boolean legacy, boolean online) {
        String dsn = String.format("AC%012X", new Random().nextLong() & 0xFFFFFFFFFFFFL);
        Thermostat t = new Thermostat(dsn, type, legacy, online);
        t.owner = email;
        thermostats.put(dsn, t);
        return dsn;
    }

    /** The token in the last mail sent to email, or null. */
    public static String lastToken(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) if (key(outbox.get(i)[0]).equals(key(email))) return outbox.get(i)[2];
        return null;
    }

    public static void setRoomTemperature(String dsn, double celsius) {
        Thermostat t = thermostats.get(dsn);
        t.roomTenths = (int) Math.round(celsius * 10);
        t.report(false);
    }

    /** The thermostat's clock reads localMillis (its local time as UTC millis) now. */
    public static void setDeviceClock(String dsn, long localMillis) {
        thermostats.get(dsn).clockDelta = localMillis - System.currentTimeMillis();
    }

    public static void setOnline(String dsn, boolean online) {
        Thermostat t = thermostats.get(dsn);
        t.online = online;
        t.report(true);
    }
}
