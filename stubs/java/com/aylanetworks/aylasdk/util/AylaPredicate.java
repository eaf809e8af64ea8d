// Stand-in for the Ayla SDK's filter passed to AylaSetup.fetchDeviceAccessPoints.
package com.aylanetworks.aylasdk.util;

public interface AylaPredicate<T> {
    boolean test(T item);
}
