package org.cyrovio.eclipser.xmmsclient.connect;

import android.content.Context;

import org.cyrovio.eclipser.client.ClientStatusListener;
import org.cyrovio.eclipser.xmmsclient.R;

/**
 * The local entry when the local server app is not installed: it says so and connects nowhere.
 */
class LocalNotAvailable extends LocalConnectionInfo {

	LocalNotAvailable(Context context) {
		super(context, R.string.local_server_not_available);
	}

	@Override
	Connector connect(ClientStatusListener clientStatusListener) {
		// There is nowhere to connect to, so there is no Connector.
		return null;
	}
}
