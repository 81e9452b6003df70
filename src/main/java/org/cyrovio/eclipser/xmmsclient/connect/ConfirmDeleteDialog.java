/*
 * The static delete method stores the server and listener on a new dialog. onCreateDialog builds
 * an alert that names the server, and only the yes button calls listener.delete with that server.
 * The server entry goes into the saved state and comes back from it when the dialog is re-created.
 */
package org.cyrovio.eclipser.xmmsclient.connect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.cyrovio.eclipser.xmmsclient.R;

/**
 * Asks before a saved server is deleted; the entry is kept in the instance state so it survives
 * re-creation.
 */
public class ConfirmDeleteDialog extends SherlockDialogFragment {

	public interface DeleteListener {
		void delete(ConnectionInfo info);
	}

	/**
	 * The listener is not saved with the state, so after re-creation setListener must be called
	 * again before yes is tapped.
	 */
	private DeleteListener listener;
	private ConnectionInfo info;

	public static ConfirmDeleteDialog delete(DeleteListener listener, ConnectionInfo info) {
		ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
		dialog.info = info;
		dialog.listener = listener;

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The restored entry replaces the one set by the factory only when the dialog is being
		// re-created.
		if (savedInstanceState != null) {
			info = (ConnectionInfo) savedInstanceState.getSerializable("info");
		}

		// The server's title is filled into the confirm_delete format string.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.confirm_delete, info.getTitle()))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						listener.delete(info);
					}
				})
				// The dialog closes itself on either button.
				.setNegativeButton(android.R.string.no, null)
				.create();
	}

	public void setListener(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// ConnectionInfo is Serializable, so the whole entry fits in the Bundle under "info".
		outState.putSerializable("info", info);
	}
}
