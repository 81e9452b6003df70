package org.cyrovio.eclipser.xmmsclient.connect;

import java.io.IOException;
import java.net.URI;

import org.cyrovio.eclipser.client.Client;
import org.cyrovio.eclipser.client.ClientStatus;
import org.cyrovio.eclipser.client.ClientStatusListener;

/**
 * Holds one Client for a URI and passes its status changes to the given listener.
 */
class Connector {

	private Client client;
	private final ClientStatusListener statusListener;

	Connector(ClientStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	void connect(URI uri) {
		// A null URI gives a client that never connects, and the listener hears ERROR, then
		// DISCONNECTED, as for a server that can't be reached.
		if (uri != null) {
			try {
				client = new Client("playground", uri);
				// An IOException is swallowed, so a failed connect may produce no callback at all.
				client.connect(statusListener);
			} catch (IOException e) {
			}
		} else {
			client = new Client("playground", null);
			statusListener.clientStatusChanged(client, ClientStatus.ERROR);
			statusListener.clientStatusChanged(client, ClientStatus.DISCONNECTED);
		}
	}

	Client getClient() {
		return client;
	}

	public void disconnect() {
		if (client != null) {
			try {
				client.disconnect();
			} catch (IOException e) {
			}
		}
	}
}
