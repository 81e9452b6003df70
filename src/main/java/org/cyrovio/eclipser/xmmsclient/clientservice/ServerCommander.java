/*
 * Sends commands and signal subscriptions and returns a proxy that can cancel delivery; the flag
 * marks results expected to be large, so busy status shows while they are pending.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

import org.cyrovio.eclipser.client.commands.Command;
import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.client.commands.Signal;
import org.cyrovio.eclipser.client.commands.SignalListener;

public interface ServerCommander {
    <T> ResponseProxy<T> execute(
            Command<T> command, ResponseListener<T> listener);

    <T> ResponseProxy<T> execute(
            Command<T> command, ResponseListener<T> listener, boolean resultProbablyLarge);

    <T> SignalProxy<T> execute(
            Signal<T> command, SignalListener<T> listener);
}
