// Stand-in for an Ayla user datum (a key/value kept for the account).
package com.aylanetworks.aylasdk;

public class AylaDatum {
    private final String value;

    AylaDatum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
