// Stand-in for the IronSource mediation SDK's error (outside library, not served by any registry): B() is its message.
package com.ironsource.mediationsdk.logger;

public class B {
    private final String message;

    public B(String message) {
        this.message = message;
    }

    public String B() {
        return message;
    }
}
