// Stand-in for the Ayla SDK's error callback.
package com.aylanetworks.aylasdk.error;

public interface ErrorListener {
    void onErrorResponse(AylaError error);
}
