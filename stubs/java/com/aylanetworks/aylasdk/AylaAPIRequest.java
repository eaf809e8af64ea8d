// Stand-in for the Ayla SDK's request type; only its empty result is used.
package com.aylanetworks.aylasdk;

public class AylaAPIRequest {
    public static class EmptyResponse {
    }
}
