/*
 * Describes the entry for a server app on the same device. getLocalConnectionInfo asks the
 * PackageManager whether that package is installed and returns this class if it is, or
 * LocalNotAvailable if it is not. Connecting returns a LocalConnector, which binds to that app's
 * service and gets the address from it.
 */
package org.cyrovio.eclipser.xmmsclient.connect;

import android.content.Context;
import android.content.pm.PackageManager;

import org.cyrovio.eclipser.client.ClientStatusListener;
import org.cyrovio.eclipser.xmmsclient.R;

class LocalConnectionInfo extends ConnectionInfo {

	final Context context;

	static LocalConnectionInfo getLocalConnectionInfo(Context context) {
		LocalConnectionInfo info;

		try {
			context.getPackageManager().getApplicationInfo("org.cyrovio.server", 0);

			info = new LocalConnectionInfo(context);
		} catch (PackageManager.NameNotFoundException e) {
			info = new LocalNotAvailable(context);
		}

		return info;
	}

	private LocalConnectionInfo(Context context) {
		this(context, R.string.local_server);
	}

	LocalConnectionInfo(Context context, int title) {
		super(context.getString(title), -1L, null);
		this.context = context.getApplicationContext();
	}

	@Override
	Connector connect(ClientStatusListener clientStatusListener) {
		return new LocalConnector(context, clientStatusListener);
	}
}
