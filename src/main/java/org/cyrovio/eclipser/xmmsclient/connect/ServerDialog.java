/*
 * Dialog for adding or editing one server entry, with a name field and an address field. add
 * starts from a new ConnectionInfo, while edit works on the given one. The entry survives
 * recreation through the saved-state bundle, but the SaveListener does not and must be set again
 * with setListener. On save, both fields are checked, the address is normalised to a tcp URI with
 * a port, and the entry goes to the listener. The dialog closes only if that call succeeds.
 */
package org.cyrovio.eclipser.xmmsclient.connect;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;

import org.cyrovio.eclipser.xmmsclient.R;

public class ServerDialog extends SherlockDialogFragment implements View.OnClickListener {

	public interface SaveListener {
		void save(ConnectionInfo info) throws SQLException;
	}

	private SaveListener listener;
	private ConnectionInfo info;

	private EditText name;
	private EditText address;

	public static ServerDialog edit(SaveListener listener, ConnectionInfo info) {
		ServerDialog dialog = new ServerDialog();
		dialog.info = info;
		dialog.listener = listener;

		return dialog;
	}

	public static ServerDialog add(SaveListener listener) {
		ServerDialog dialog = new ServerDialog();
		dialog.info = new ConnectionInfo();
		dialog.listener = listener;

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the entry saved in onSaveInstanceState, because the field set by add or edit is
		// lost when the fragment is recreated.
		if (savedInstanceState != null) {
			info = (ConnectionInfo) savedInstanceState.getSerializable("info");
		}

		View view = inflater.inflate(R.layout.add_server, container);
		getDialog().setTitle(R.string.add_server);

		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);

		save.setOnClickListener(this);
		cancel.setOnClickListener(this);

		name = (EditText) view.findViewById(R.id.name);
		name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing clears any error left by a failed save.
				name.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		name.setText(info.getTitle());

		address = (EditText) view.findViewById(R.id.address);
		address.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				address.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		// The address field is filled only when the entry already has a URI.
		if (info.getUri() != null) {
			address.setText(info.getUri().toString());
		}

		return view;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.cancel) {
			getDialog().cancel();
		} else if (view.getId() == R.id.save) {
			// Both fields are checked before giving up, so both errors can show at once.
			boolean valid = true;

			String titleText = null;
			if (TextUtils.isEmpty(name.getText())) {
				valid = false;
				name.setError(getString(R.string.name_empty_error));
			} else {
				titleText = name.getText().toString();
			}

			URI addressURI = null;
			if (TextUtils.isEmpty(address.getText())) {
				valid = false;
				address.setError(getString(R.string.address_error));
			} else {
				String addressText = address.getText().toString();
				try {
					if (!addressText.startsWith("tcp://")) {
						addressText = "tcp://" + addressText;
					}

					addressURI = new URI(addressText);

					if (addressURI.getPort() <= 0) {
						addressURI = new URI(addressText + ":9667");
					}
				} catch (URISyntaxException e) {
					valid = false;
					address.setError(getString(R.string.address_error));
				}
			}

			if (valid) {
				try {
					info.setUri(addressURI);
					info.setTitle(titleText);
					listener.save(info);
					getDialog().dismiss();
				} catch (SQLException e) {
					// A database failure is shown on the name field, and the dialog stays open for
					// another try.
					name.setError(getString(R.string.name_error));
				}
			}
		}
	}

	/**
	 * Called by the host after recreation, since the listener is not kept in the saved state.
	 */
	public void setListener(SaveListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("info", info);
	}
}
