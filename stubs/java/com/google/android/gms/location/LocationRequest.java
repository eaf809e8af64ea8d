/* Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): a default request. */
package com.google.android.gms.location;

/**
 * Carries no settings, unlike Play services' LocationRequest.
 */
public class LocationRequest {
}
