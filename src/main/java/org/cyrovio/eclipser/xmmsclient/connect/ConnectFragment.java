/*
 * Lists the saved servers plus a local entry, lets the user add, edit and delete entries through
 * dialogs, and starts a connection when a row is tapped. A tap asks the chosen ConnectionInfo for
 * a Connector and passes this fragment as the status listener. clientStatusChanged then moves each
 * result onto the UI thread, hands a connected client to offerClient and hides the progress
 * spinner. Dialog callbacks write through the ORMLite DAO and then refresh the adapter, which
 * rereads the table. The database helper is acquired lazily from onStart and released in
 * onDestroy.
 */
package org.cyrovio.eclipser.xmmsclient.connect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.cyrovio.eclipser.client.Client;
import org.cyrovio.eclipser.client.ClientStatus;
import org.cyrovio.eclipser.client.ClientStatusListener;
import org.cyrovio.eclipser.xmmsclient.R;
import org.cyrovio.eclipser.xmmsclient.app.XmmsListFragment;

public class ConnectFragment extends XmmsListFragment implements
		ClientStatusListener, ServerDialog.SaveListener, ConfirmDeleteDialog.DeleteListener {

	private static final String SERVER_DIALOG_TAG = "server";
	private static final String CONFIRM_DELETE_DIALOG_TAG = "delete";

	/**
	 * Acquired on first use by getHelper and released in onDestroy; null means no reference is
	 * currently held.
	 */
	private DatabaseHelper helper;

	/**
	 * The connection attempt in progress or last made; it is replaced on each row tap.
	 */
	private Connector connector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The fragment manager restores dialogs that were shown before recreation, but their
		// listener is not saved with them, so it is found by tag and set again here.
		Fragment fragment = getFragmentManager().findFragmentByTag(SERVER_DIALOG_TAG);
		if (fragment != null) {
			((ServerDialog) fragment).setListener(this);
		}
		fragment = getFragmentManager().findFragmentByTag(CONFIRM_DELETE_DIALOG_TAG);
		if (fragment != null) {
			((ConfirmDeleteDialog) fragment).setListener(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new adapter on each start reloads the list from the database. Calling getHelper here
		// also sets the helper field that getConnectionInfoById reads directly.
		setListAdapter(new ConnectionAdapter(getSherlockActivity(), getHelper()));
		registerForContextMenu(getListView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(false);
		return inflater.inflate(R.layout.connect, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Ends the previous attempt first, so at most one connector started by this fragment is
		// active.
		if (connector != null) {
			connector.disconnect();
		}

		final ConnectionInfo currentInfo = (ConnectionInfo) getListAdapter().getItem(position);

		connector = currentInfo.connect(this);

		// connect may return null, and the spinner is shown only when a connector was returned.
		if (connector != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.connect_menu, menu);

		menu.findItem(R.id.add).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ServerDialog dialog = ServerDialog.add(ConnectFragment.this);
				dialog.show(getSherlockActivity().getSupportFragmentManager(), SERVER_DIALOG_TAG);
				return true;
			}
		});
	}

	@Override
	public void clientStatusChanged(final Client client, ClientStatus clientStatus) {
		final SherlockFragmentActivity sherlock = getSherlockActivity();

		if (clientStatus == ClientStatus.CONNECTED) {
			sherlock.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					offerClient(client);
				}
			});
		}

		if (clientStatus == ClientStatus.CONNECTED || clientStatus == ClientStatus.DISCONNECTED) {
			sherlock.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sherlock.setSupportProgressBarIndeterminateVisibility(false);
				}
			});
			client.removeClientStatusListener(this);
		}

		if (clientStatus == ClientStatus.ERROR) {
			sherlock.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(sherlock, R.string.error_connecting, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void save(ConnectionInfo info) throws SQLException {
		// createOrUpdate inserts a new entry or updates an edited one. An SQLException goes back
		// to ServerDialog, which stays open. The adapter override rereads the table before
		// redrawing.
		getHelper().getConnectionInfoDao().createOrUpdate(info);
		((ConnectionAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void delete(ConnectionInfo info) {
		try {
			// A failed delete is only logged, and the list is left as it was.
			getHelper().getConnectionInfoDao().delete(info);
			((ConnectionAdapter) getListAdapter()).notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * OpenHelperManager counts references, and the null check means this fragment takes one
	 * reference. That reference is matched by the single releaseHelper in onDestroy. The
	 * application context ties the helper to the app rather than to this activity.
	 */
	private DatabaseHelper getHelper() {
		if (helper == null) {
			helper = OpenHelperManager.getHelper(getSherlockActivity().getApplicationContext(), DatabaseHelper.class);
		}

		return helper;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops callbacks reaching a paused fragment. The client is still null until
		// Connector.connect has run, for example while a local server has not answered yet.
		if (connector != null && connector.getClient() != null) {
			connector.getClient().removeClientStatusListener(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (helper != null) {
			OpenHelperManager.releaseHelper();
			helper = null;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Rows with id -1 get no edit or delete menu and no header.
		if (info.id != -1) {
			getSherlockActivity().getMenuInflater().inflate(R.menu.connect_edit_menu, menu);
			menu.setHeaderTitle(getConnectionInfoById(info.id).getTitle());
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Rereads the row by id so the dialogs work on the stored version; the result is null if
		// the query fails.
		final ConnectionInfo connectionInfo = getConnectionInfoById(info.id);

		switch (item.getItemId()) {
		case R.id.edit:
			ServerDialog dialog = ServerDialog.edit(this, connectionInfo);
			dialog.show(getSherlockActivity().getSupportFragmentManager(), SERVER_DIALOG_TAG);
			break;
		case R.id.delete:
			ConfirmDeleteDialog deleteDialog = ConfirmDeleteDialog.delete(this, connectionInfo);
			deleteDialog.show(getSherlockActivity().getSupportFragmentManager(), CONFIRM_DELETE_DIALOG_TAG);
			break;
		}

		return true;
	}

	/**
	 * Reads the helper field directly, so it depends on onStart having called getHelper. The long
	 * list id is narrowed to the integer key the DAO uses.
	 */
	private ConnectionInfo getConnectionInfoById(long id) {
		ConnectionInfo info = null;
		try {
			Dao<ConnectionInfo, Integer> dao = helper.getConnectionInfoDao();

			info = dao.queryForId((int) id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return info;
	}
}
