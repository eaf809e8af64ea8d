// Stand-in for the Ayla SDK's log switch: at Verbose the stand-in logs every failed request.
package com.aylanetworks.aylasdk;

public class AylaLog {
    public enum LogLevel { Verbose, None }

    static LogLevel level = LogLevel.None;

    public static void setConsoleLogLevel(LogLevel level) {
        AylaLog.level = level;
    }
}
