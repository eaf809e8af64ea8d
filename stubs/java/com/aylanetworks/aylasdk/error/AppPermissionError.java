// Stand-in for the Ayla SDK's missing-permission error.
package com.aylanetworks.aylasdk.error;

public class AppPermissionError extends AylaError {
    public AppPermissionError(String message) {
        super(ErrorType.AppPermissionError, message);
    }
}
