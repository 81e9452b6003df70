package org.cyrovio.eclipser.xmmsclient.app;

/**
 * State of a ClientBinding as its users see it: the service's client is connected, the binding
 * is about to be released, or there is no connected client.
 */
public enum ServiceConnectionStatus {
	/**
	 * UNBINDING comes while getClient still returns the client, before it is released.
	 */
	CONNECTED, UNBINDING, DISCONNECTED
}
