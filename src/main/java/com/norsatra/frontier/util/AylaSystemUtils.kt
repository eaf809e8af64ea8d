package com.norsatra.frontier.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import com.crashlytics.android.Crashlytics

class AylaSystemUtils {
    companion object {
        /**
         * Utility method to return the Service Location currently being used by AylaSystemUtils.
         * @return the service location, currently always empty
         */
        @JvmStatic
        fun getServiceLocation() = ""

        /**
         * Utility method to check if we're connected to the Internet.
         * @param context an Android Context.
         * @return true if we have some network connection, false otherwise.
         */
        @JvmStatic
        fun networkIsReachable(context: Context): Boolean {
            // The cast is to a nullable type, so a null system service gives a null manager
            // instead of throwing, and the method then reports false.
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager?
            val networkInfo = connMgr?.activeNetworkInfo
            // This only reports that a network is connected; it does not check that any server can
            // actually be reached.
            return networkInfo != null && networkInfo.isConnected
        }

        /**
         * Save log to Crashlytics.
         * @param msg the message
         */
        @JvmStatic
        fun saveToLog(msg: String) {
            // Goes to Crashlytics only, not to Logcat.
            Crashlytics.log(msg)
        }

        /**
         * Logs an error message to Logcat.
         *
         * @param tag the name of the class or module
         * @param flag numeric error code
         * @param time used for timers
         * @param msg the message
         */
        @JvmStatic
        fun logError(tag: String, flag: Int, time: Long, msg: String) {
            // Example: logError("Net", 3, 120L, "timeout") logs "Net 3 120: timeout" under tag
            // "Net".
            val formatted = String.format("%s %d %d: %s", tag, flag, time, msg)
            Log.e(tag, formatted)
        }

        /**
         * Logs an info message to Logcat.
         *
         * @param tag the name of the class or module
         * @param flag numeric error code
         * @param time used for timers
         * @param msg the message
         */
        @JvmStatic
        fun logInfo(tag: String, flag: Int, time: Long, msg: String) {
            val formatted = String.format("%s %d %d: %s", tag, flag, time, msg)
            // Uses debug level, so these lines are hidden when Logcat is filtered to info and
            // above.
            Log.d(tag, formatted)
        }
    }
}
