package org.cyrovio.eclipser.xmmsclient.connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.net.URI;
import java.net.URISyntaxException;

import org.cyrovio.eclipser.client.ClientStatusListener;

/**
 * Binds to the local server service, asks it for its address, then connects a Client to that
 * address.
 */
class LocalConnector extends Connector implements ServiceConnection {

	private static final String START_SERVER = "org.cyrovio.server.START_SERVICE";

	private final Context context;

	private boolean bound;
	private final Messenger receiver;

	public LocalConnector(Context context, ClientStatusListener clientStatusListener) {
		super(clientStatusListener);

		receiver = new Messenger(new IncomingHandler());
		this.context = context.getApplicationContext();

		start();
	}

	private void start() {
		// Binding with auto-create also starts the service if it is not running yet. The binding is
		// held from here, so a disconnect before the service connects still releases it.
		bound = context.bindService(new Intent(START_SERVER).setPackage("org.cyrovio.server"), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		Messenger messenger = new Messenger(iBinder);

		try {
			Message msg = Message.obtain(null, IncomingHandler.MSG_START);
			// The service answers on this messenger, which is handled by IncomingHandler on the
			// thread that created it.
			msg.replyTo = receiver;
			messenger.send(msg);
		} catch (RemoteException e) {
		}

		// Marked bound even if the send failed, so disconnect still unbinds.
		bound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		bound = false;
	}

	@Override
	public void disconnect() {
		super.disconnect();

		if (bound) {
			context.unbindService(this);
			bound = false;
		}
	}

	private class IncomingHandler extends Handler {

		static final int MSG_START = 1;

		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after disconnect released the binding connects nothing.
			if (msg.what == MSG_START && bound) {
				// A missing or malformed address leaves the URI null, which connect reports as a
				// failed connection.
				URI uri = null;

				Bundle data = msg.getData();
				if (data.containsKey("address")) {
					try {
						uri = new URI(data.getString("address"));
					} catch (URISyntaxException e) {
					}
				}

				connect(uri);

				// The binding is only needed to fetch the address and is released as soon as the
				// reply arrives.
				if (bound) {
					context.unbindService(LocalConnector.this);
					bound = false;
				}
			} else {
				super.handleMessage(msg);
			}
		}
	}
}
