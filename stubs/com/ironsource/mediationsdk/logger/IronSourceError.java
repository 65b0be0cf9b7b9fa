// Stand-in for the IronSource mediation SDK's error (outside library, not served by any registry): getErrorMessage() is its message.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final String message;

    /**
     * Takes no error code, unlike IronSource's.
     */
    public IronSourceError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
