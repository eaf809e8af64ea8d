// Stand-in for the Ayla SDK's internal error.
package com.aylanetworks.aylasdk.error;

public class InternalError extends AylaError {
    public InternalError(String message) {
        super(ErrorType.InternalError, message);
    }
}
