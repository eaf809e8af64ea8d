/*
 * Routes by action: ACTION_BOOT_COMPLETED goes to the helper's onBoot, and every other intent this
 * receiver gets is queued for the job service unchanged, extras included.
 */
package com.norsatra.frontier.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Geofence transitions go to GeofenceJobIntentService; after a reboot the saved geofences are registered again. */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            GeoFencingHelper.getHelper(context).onBoot(context, intent)
        } else {
            GeofenceJobIntentService.enqueueWork(context, intent)
        }
    }
}
