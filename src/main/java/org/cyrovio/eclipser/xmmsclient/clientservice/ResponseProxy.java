/*
 * Wraps a response listener so a caller can cancel delivery. For results flagged as large it keeps
 * BusyHandler balanced: construction adds one to the busy count, and the response or the error
 * takes it away.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.client.protocol.types.Error;

public class ResponseProxy<T> implements ResponseListener<T> {

    /**
     * Not final because cancel clears it; synchronized methods keep a cancel from interleaving
     * with a delivery.
     */
    private ResponseListener<T> listener;
    private final boolean resultProbablyLarge;

    ResponseProxy(ResponseListener<T> listener, boolean resultProbablyLarge) {
        this.listener = listener;
        this.resultProbablyLarge = resultProbablyLarge;
        if (resultProbablyLarge) {
            BusyHandler.getInstance().gettingBusy();
        }
    }

    @Override
    public synchronized void handleResponse(T t) {
        if (listener != null) {
            listener.handleResponse(t);
        }
        notBusyAnymore();
    }

    @Override
    public synchronized void handleError(Error error) {
        if (listener != null) {
            listener.handleError(error);
        }
        notBusyAnymore();
    }

    /**
     * After cancel, results are dropped, but the busy count is still released when the response or
     * error comes.
     */
    public synchronized void cancel() {
        listener = null;
    }

    private void notBusyAnymore() {
        if (resultProbablyLarge) {
            BusyHandler.getInstance().notBusyAnymore();
        }
    }

}
