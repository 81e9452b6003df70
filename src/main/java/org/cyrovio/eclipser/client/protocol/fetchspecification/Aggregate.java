package org.cyrovio.eclipser.client.protocol.fetchspecification;

/**
 * Sent in lower case.
 */
public enum Aggregate {
    /**
     * Goes on the wire as its name in lower case, so renaming a constant changes the request.
     */
    FIRST,
}
