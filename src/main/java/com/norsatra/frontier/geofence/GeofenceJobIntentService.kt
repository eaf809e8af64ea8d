/*
 * Runs geofence transition intents on JobIntentService's background worker. Callers queue an
 * intent through enqueueWork, and onHandleWork parses it into a GeofencingEvent. An event that
 * carries an error code is logged and dropped. Valid events go to the GeoFencingHelper obtained
 * for the application context.
 */
package com.norsatra.frontier.geofence

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService
import android.util.Log

import com.google.android.gms.location.GeofencingEvent

class GeofenceJobIntentService : JobIntentService() {
    companion object {
        private var TAG = "GeofenceTransitionsJIS"
        /**
         * JobIntentService expects every enqueue for this service class to use the same job ID.
         */
        private var JOB_ID = 572
        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            Log.d(GeofenceJobIntentService.TAG, "helper: enqueueWork $intent")
            JobIntentService.enqueueWork(context, GeofenceJobIntentService::class.java, GeofenceJobIntentService.JOB_ID, intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        Log.d(GeofenceJobIntentService.TAG, "helper: onHandleWork: action:" + intent.action + " intent: " + intent)
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent.hasError()) {
            val errMsg = "GeofencingEvent error ${geofencingEvent.errorCode} "
            Log.e(TAG, errMsg)
            return
        }

        // The application context is used rather than the service, since the service may be
        // destroyed once this work returns.
        GeoFencingHelper.getHelper(this.applicationContext).onGeofenceEvent(this.applicationContext, geofencingEvent)
    }
}
