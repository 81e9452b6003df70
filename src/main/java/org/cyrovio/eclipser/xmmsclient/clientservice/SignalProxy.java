/*
 * Forwards signals to a listener until cancel is called. After that, handleSignal returns 0 and
 * calls nothing.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

import org.cyrovio.eclipser.client.commands.SignalListener;

public class SignalProxy<T> implements SignalListener<T> {

    private SignalListener<T> listener;

    public SignalProxy(SignalListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public synchronized int handleSignal(T t) {
        return listener != null ? listener.handleSignal(t) : 0;
    }

    public synchronized void cancel() {
        listener = null;
    }
}
