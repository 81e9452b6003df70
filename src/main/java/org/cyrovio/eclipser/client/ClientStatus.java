package org.cyrovio.eclipser.client;

/**
 * READY until connect; a failed connect gives ERROR, then DISCONNECTED.
 */
public enum ClientStatus {
    READY,
    /**
     * Set when the server answers hello without error.
     */
    CONNECTED,
    DISCONNECTED,
    ERROR,
}
