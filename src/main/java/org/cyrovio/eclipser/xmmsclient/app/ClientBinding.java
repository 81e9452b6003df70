package org.cyrovio.eclipser.xmmsclient.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.cyrovio.eclipser.client.Client;
import org.cyrovio.eclipser.client.ClientStatus;
import org.cyrovio.eclipser.xmmsclient.clientservice.ClientReceiver;
import org.cyrovio.eclipser.xmmsclient.clientservice.StatusListener;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClient;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClientService;

/**
 * The binding to XmmsClientService: receives each XmmsClient the service gets, follows its status
 * and reports it through statusChanged. Bind while started, unbind when stopped.
 */
public abstract class ClientBinding implements ServiceConnection, ClientReceiver, StatusListener {

	private final Context context;

	private XmmsClientService.LocalBinder binder;
	private XmmsClient client;

	public ClientBinding(Context context) {
		this.context = context;
	}

	/**
	 * BIND_AUTO_CREATE starts the service if it is not running. onServiceConnected follows later,
	 * on the main thread.
	 */
	public void bind() {
		context.bindService(new Intent(context, XmmsClientService.class), this, Context.BIND_AUTO_CREATE);
	}

	public void unbind() {
		// Reported before the client is dropped, so users can still release it through getClient.
		statusChanged(ServiceConnectionStatus.UNBINDING);
		if (client != null) {
			client.removeClientStatusListener(this);
			client = null;
		}
		if (binder != null) {
			binder.unregisterClientReceiver(this);
			binder = null;
		}
		context.unbindService(this);
	}

	public XmmsClient getClient() {
		return client;
	}

	/**
	 * Hands a connected Client to the service, which wraps it and tells every receiver. Without
	 * a service the client is dropped.
	 */
	public void offerClient(Client client) {
		if (binder != null) {
			binder.setClient(client);
		}
	}

	protected void statusChanged(ServiceConnectionStatus status) {
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// No binder means no service to get a client from.
		if (iBinder != null) {
			binder = (XmmsClientService.LocalBinder) iBinder;
			binder.getClient(this);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		// Only the binder goes. The client and its status listener stay until unbind.
		binder = null;
	}

	@Override
	public void clientReady(XmmsClient xmmsClient) {
		// Stop following the old client, so its status no longer reaches this binding.
		if (client != null) {
			client.removeClientStatusListener(this);
		}
		// Set before following, since the listener is told the current status at once.
		client = xmmsClient;
		client.addClientStatusListener(this);
	}

	@Override
	public void clientStatusChanged(ClientStatus status) {
		// Every status other than CONNECTED counts as DISCONNECTED.
		statusChanged(status == ClientStatus.CONNECTED ? ServiceConnectionStatus.CONNECTED
				: ServiceConnectionStatus.DISCONNECTED);
	}
}
