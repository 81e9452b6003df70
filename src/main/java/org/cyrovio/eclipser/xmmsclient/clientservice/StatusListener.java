/*
 * Callback told of each status change of an XmmsClient's connection.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

import org.cyrovio.eclipser.client.ClientStatus;

public interface StatusListener {

    void clientStatusChanged(ClientStatus status);
}
