package org.cyrovio.eclipser.xmmsclient.browser;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.Error;
import org.cyrovio.eclipser.xmmsclient.app.ClientBinding;
import org.cyrovio.eclipser.xmmsclient.app.ServiceConnectionStatus;
import org.cyrovio.eclipser.xmmsclient.clientservice.ResponseProxy;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClient;

/**
 * Lists the server's files from its browse root: a tap opens a folder or adds a file to the active
 * playlist, a long press adds a folder with everything under it, back goes to the folder above.
 */
public class BrowserActivity extends SherlockListActivity {

	/** The opened folders; the top one is shown. */
	private final Stack<String> urls = new Stack<String>();
	/**
	 * Runs parallel to the adapter's rows: a row's position indexes this list.
	 */
	private List<Dict> entries = new ArrayList<Dict>();
	private ArrayAdapter<String> adapter;
	/**
	 * The browse request in flight. It is cancelled when another folder is opened or the activity
	 * is left.
	 */
	private ResponseProxy<List<Dict>> pending;
	private ClientBinding binding;
	/** Kept from the first connection on, so the entries shown work while the service is rebound. */
	private XmmsClient client;

	private final ResponseListener<String> rootListener = new ResponseListener<String>() {
		@Override
		public void handleResponse(final String root) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A second answer, after the service was bound again, is dropped.
					if (urls.isEmpty()) {
						open(root);
					}
				}
			});
		}

		@Override
		public void handleError(Error error) {
			showError(error);
		}
	};

	private final ResponseListener<List<Dict>> browseListener = new ResponseListener<List<Dict>>() {
		@Override
		public void handleResponse(final List<Dict> response) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Swapped together with the adapter rows, so positions stay aligned.
					entries = response;
					adapter.clear();
					for (Dict entry : entries) {
						adapter.add(getName(entry));
					}
				}
			});
		}

		@Override
		public void handleError(Error error) {
			showError(error);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only folders take a long press. For a file, false leaves the press unconsumed.
				Dict entry = entries.get(position);
				if (isDir(entry)) {
					client.add(entry.getString("path"), true);
					return true;
				}
				return false;
			}
		});

		binding = new ClientBinding(this) {
			@Override
			protected void statusChanged(ServiceConnectionStatus status) {
				if (status == ServiceConnectionStatus.CONNECTED) {
					client = getClient();
					// Only the first connection asks for the root. After a rebind, the folder
					// shown stays.
					if (urls.isEmpty()) {
						client.getBrowseRoot(rootListener);
					}
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		binding.bind();
	}

	@Override
	protected void onStop() {
		super.onStop();
		binding.unbind();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Dict entry = entries.get(position);
		if (isDir(entry)) {
			open(entry.getString("path"));
		} else {
			client.add(entry.getString("path"), false);
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves the folder shown. From the root this empties the stack, and the activity
		// closes.
		if (!urls.isEmpty()) {
			urls.pop();
		}
		if (urls.isEmpty()) {
			// So no browse answer reaches the list after the activity is left.
			cancelPending();
			super.onBackPressed();
		} else {
			browse(urls.peek());
		}
	}

	private void open(String url) {
		urls.push(url);
		browse(url);
	}

	/**
	 * Empties the list until the folder's entries arrive; the answer for the folder left is
	 * dropped.
	 */
	private void browse(String url) {
		cancelPending();
		entries = new ArrayList<Dict>();
		adapter.clear();
		pending = client.browse(url, browseListener);
	}

	private void cancelPending() {
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
	}

	private void showError(final Error error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BrowserActivity.this, error.reason, Toast.LENGTH_LONG).show();
			}
		});
	}

	private static boolean isDir(Dict entry) {
		// A folder has isdir 1; any other value counts as a file.
		return entry.getLong("isdir") == 1;
	}

	/**
	 * The last part of the decoded path, folders ending in "/".
	 */
	private static String getName(Dict entry) {
		String path = entry.getString("path");
		try {
			// Paths come URL-encoded. UTF-8 is always available in Java, so the catch is never
			// taken.
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException ignored) {
		}
		String name = new File(path).getName();
		return isDir(entry) ? name + "/" : name;
	}
}
