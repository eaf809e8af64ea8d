/*
 * Static helpers used across the screens: a restart check that each screen runs in onCreate,
 * status bar and error text helpers, temperature stepping and encoding, and conversions between
 * hex, binary and decimal strings and bytes. The temperature helpers work in tenths of a degree,
 * so 21.5 is 215.
 */
package com.norsatra.frontier;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.view.Window;
import android.view.WindowManager;

import com.aylanetworks.aylasdk.error.AylaError;
import com.norsatra.frontier.activity.LogoActivity;
import com.norsatra.frontier.util.CallbackKt;

/**
 * Static helpers shared by the activities and the program and geofence code.
 */
public class Util {

    // --- screen helpers ---
    private static boolean launcherStarted;

    /**
     * The launcher marks a normal start. A screen restored above others in a new process that never
     * ran the launcher (Android kills the process when a permission is revoked) starts the launcher
     * and ends this process, so the screen's state is built anew.
     */
    public static void restartAppIfPermissionIsRevoked(Activity activity) {
        if (activity instanceof LogoActivity) {
            // Static, so it lasts only as long as the process: a new process starts with it false
            // until the launcher runs.
            launcherStarted = true;
        } else if (!launcherStarted && !activity.isTaskRoot()) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            // NEW_TASK with CLEAR_TASK drops the whole restored stack, so the launcher starts
            // alone before this process ends.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            Process.killProcess(Process.myPid());
        }
    }

    public static void displayStatusBar(Window window) {
        // Clearing FLAG_FULLSCREEN makes the status bar visible again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** The "key: text" lines of an SDK error, which ErrorMessageTranslator matches, or the plain message. */
    public static String detailMessage(Exception error) {
        return error instanceof AylaError ? CallbackKt.getDetailMessage((AylaError) error) : error.getMessage();
    }

    // --- temperature helpers ---
    /** A temperature in tenths moved one step (0.5 °C or 1 °F), kept within 5-35 °C or 41-95 °F. */
    public static int stepTenths(int tenths, int direction, boolean celsius) {
        // Example in Celsius: 345 up gives 350, and 350 up would be 355 but is held at 350;
        // direction 0 only clamps, so 0 becomes 50.
        return Math.max(celsius ? 50 : 410, Math.min(celsius ? 350 : 950, tenths + direction * (celsius ? 5 : 10)));
    }

    /** The device's temperature command (integer part * 256 + tenths) for a temperature in tenths. */
    public static int tempCommand(int tenths) {
        // Integer division splits the tenths: 720 (72.0 °F) gives 72 * 256 + 0 = 18432.
        return tenths / 10 * 256 + tenths % 10;
    }

    // --- hex and binary helpers ---
    public static String decimal2hex(int value) {
        // No zero padding: 10 gives "A"; a negative value gives its eight-digit two's complement.
        return Integer.toHexString(value).toUpperCase();
    }

    public static int hex2decimal(String hex) {
        // Throws NumberFormatException on anything but hex digits and an optional sign.
        return Integer.parseInt(hex, 16);
    }

    private static String padZero(String s, int length) {
        StringBuilder sb = new StringBuilder();
        // Adds zeros in front until the length is reached; a string already that long or longer
        // comes back unchanged.
        for (int i = s.length(); i < length; i++) sb.append('0');
        return sb.append(s).toString();
    }

    public static String getFormat2String(String s) {
        return padZero(s, 2);
    }

    public static String getFormat3String(String s) {
        return padZero(s, 3);
    }

    public static String getFormat5String(String s) {
        return padZero(s, 5);
    }

    /** Two hex digits as 8 binary digits: "9A" gives "10011010". */
    public static String getFormat8String(String hex) {
        return padZero(Integer.toBinaryString(Integer.parseInt(hex, 16)), 8);
    }

    /** Eight binary digits as two hex digits: "00111011" gives "3B". */
    public static String binaryToHexString(String binary) {
        // %02X pads to two digits, so "101" gives "05".
        return String.format("%02X", Integer.parseInt(binary, 2));
    }

    public static byte[] hexStr2ByteArray(String hex) {
        // Two hex digits per byte; with an odd length the last digit is left out, so "1A2" gives
        // the single byte 0x1A.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // b & 0xFF drops the sign, so a byte of -102 prints as "9A" rather than a negative number.
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

}
