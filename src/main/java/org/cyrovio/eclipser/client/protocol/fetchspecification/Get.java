package org.cyrovio.eclipser.client.protocol.fetchspecification;

/**
 * Sent in lower case; all but the last item requested become levels of the result dict.
 */
public enum Get {
    /**
     * Renaming a constant changes the word sent to the server, since the lower-cased name is what
     * goes out.
     */
    ID,
    FIELD,
    VALUE,
}
