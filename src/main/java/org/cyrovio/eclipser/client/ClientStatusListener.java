package org.cyrovio.eclipser.client;

/**
 * Called on the client's own thread, never on the thread that called connect.
 */
public interface ClientStatusListener {
    /**
     * Runs on the writer or reader thread; a slow listener stalls sends or replies.
     */
    void clientStatusChanged(Client client, ClientStatus clientStatus);
}
