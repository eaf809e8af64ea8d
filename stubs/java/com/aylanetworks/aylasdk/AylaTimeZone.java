// Stand-in for the Ayla SDK's device time zone.
package com.aylanetworks.aylasdk;

import java.util.Locale;
import java.util.TimeZone;

public class AylaTimeZone {
    public final String utcOffset; // "+HH:MM"

    AylaTimeZone(TimeZone zone) {
        int minutes = zone.getOffset(System.currentTimeMillis()) / 60000;
        utcOffset = String.format(Locale.ROOT, "%c%02d:%02d", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
