/*
 * Handles taps on the geofence notification. CONFIRM_ACTION with a device id hands the override
 * temperature to GeoFencingHelper, and every action then cancels the notification by its id.
 */
package com.norsatra.frontier.activity

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.norsatra.frontier.geofence.GeoFencingHelper

/** The geofence notification's buttons: OK sets the next period's temperature as override, both dismiss it. */
class OverrideBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "CONFIRM_ACTION") {
            // Without a device_id no override is sent, but the notification is still cancelled.
            intent.getStringExtra("device_id")?.let {
                GeoFencingHelper.getHelper(context).setDeviceOverride(context, it, intent.getDoubleExtra("override_temperature", 0.0))
            }
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(intent.getIntExtra("notification_id", 0))
    }
}
