package org.cyrovio.eclipser.client.commands;

/**
 * Called on the reader thread, so a slow handler holds up every other reply.
 */
public interface SignalListener<T> {
    /**
     * For a signal, a result above 0 asks for the next one after that many milliseconds; 0 or less
     * ends it. Broadcasts ignore the result.
     */
    int handleSignal(T value);
}
