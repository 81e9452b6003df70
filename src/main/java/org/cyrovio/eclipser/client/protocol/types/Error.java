/*
 * Pairs a failure reason with an optional cause, and the Throwable form copies the throwable's
 * message, which may be null, as the reason.
 */
package org.cyrovio.eclipser.client.protocol.types;

public class Error {
    public Error(String reason) {
        this.reason = reason;
        this.throwable = null;
    }

    public Error(Throwable throwable) {
        this.reason = throwable.getMessage();
        this.throwable = throwable;
    }

    public final String reason;
    public final Throwable throwable;
}
