package org.cyrovio.eclipser.client.commands;

import org.cyrovio.eclipser.client.protocol.types.Error;

/**
 * Serves as both listener kinds: errors are ignored, and a signal goes to handleResponse and is not
 * asked for again.
 */
public abstract class AbstractListener<T> implements ResponseListener<T>, SignalListener<T> {
    @Override
    public void handleError(Error error) {
    }

    @Override
    public int handleSignal(T value) {
        handleResponse(value);
        // 0 ends a signal after its first event; broadcasts go on regardless.
        return 0;
    }
}
