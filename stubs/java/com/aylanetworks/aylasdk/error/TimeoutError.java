// Stand-in for the Ayla SDK's time-out error.
package com.aylanetworks.aylasdk.error;

public class TimeoutError extends AylaError {
    public TimeoutError(String message) {
        super(ErrorType.Timeout, message);
    }
}
