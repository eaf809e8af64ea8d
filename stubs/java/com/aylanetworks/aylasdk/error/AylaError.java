// Stand-in for the Ayla SDK's error; cloud errors carry the service's JSON body as their message.
package com.aylanetworks.aylasdk.error;

public class AylaError extends Exception {
    public enum ErrorType { AuthError, InvalidArgument, AylaError, ServerError, Timeout, AppPermissionError, InternalError }

    private final ErrorType errorType;

    public AylaError(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
