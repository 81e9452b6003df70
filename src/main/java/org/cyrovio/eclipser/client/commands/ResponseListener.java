package org.cyrovio.eclipser.client.commands;

import org.cyrovio.eclipser.client.protocol.types.Error;

public interface ResponseListener<T> {
    /**
     * Runs on the reader thread with the converted reply, or null when the reply carries nothing.
     */
    void handleResponse(T response);

    /**
     * The error carries the server's message as its reason.
     */
    void handleError(Error error);
}
