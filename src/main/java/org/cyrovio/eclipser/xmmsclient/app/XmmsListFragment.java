/*
 * Gives list fragments a ClientBinding that is made on attach, bound from onStart to onStop, and
 * forwards each status to statusChanged for subclasses to override.
 */
package org.cyrovio.eclipser.xmmsclient.app;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockListFragment;

import org.cyrovio.eclipser.client.Client;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClient;

/**
 * A list fragment bound to XmmsClientService while started; subclasses follow the client through
 * statusChanged.
 */
public class XmmsListFragment extends SherlockListFragment {

	private ClientBinding binding;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Made here rather than in a constructor because the binding needs the Activity as its
		// Context; a new binding is made on each attach.
		binding = new ClientBinding(activity) {
			@Override
			protected void statusChanged(ServiceConnectionStatus status) {
				XmmsListFragment.this.statusChanged(status);
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		binding.bind();
	}

	@Override
	public void onStop() {
		super.onStop();
		binding.unbind();
	}

	public XmmsClient getClient() {
		return binding.getClient();
	}

	public void offerClient(Client client) {
		binding.offerClient(client);
	}

	/**
	 * Does nothing by default, so a subclass that has no need to follow the client can leave it
	 * alone.
	 */
	public void statusChanged(ServiceConnectionStatus status) {
	}
}
