/*
 * Flavor subclass of the frontier geofence screen with no behaviour of its own.
 */
package com.norsatra.flavor.activity

class GeofenceActivity : com.norsatra.frontier.activity.GeofenceActivity()
