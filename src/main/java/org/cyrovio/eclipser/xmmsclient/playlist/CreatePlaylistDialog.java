/*
 * Dialog that names and creates a playlist on the server through the bound client. The binding
 * follows the fragment's start and stop. Save checks that the name is not empty and then sends
 * create. The answer is posted back to the name field: success closes the dialog, and an error
 * shows the server's reason on the field.
 */
package org.cyrovio.eclipser.xmmsclient.playlist;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.client.protocol.types.Error;
import org.cyrovio.eclipser.xmmsclient.R;
import org.cyrovio.eclipser.xmmsclient.app.ClientBinding;

/**
 * Asks for a name and creates an empty playlist of that name on the server, which then loads it.
 * A refused name is shown on the field and the dialog stays open.
 */
public class CreatePlaylistDialog extends SherlockDialogFragment implements View.OnClickListener {
    private ClientBinding binding;
    private EditText name;

    public static CreatePlaylistDialog newInstance() {
	return new CreatePlaylistDialog();
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// ClientBinding is abstract, so it needs an empty anonymous subclass; this dialog only uses
	// getClient and ignores status changes.
	binding = new ClientBinding(activity) {
	};
    }

    @Override
    public void onStart() {
	super.onStart();
	// The client is only available while bound, which is from here until onStop.
	binding.bind();
    }

    @Override
    public void onStop() {
	super.onStop();
	binding.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.create_playlist, container);
	getDialog().setTitle(R.string.new_playlist);

	view.findViewById(R.id.save).setOnClickListener(this);
	view.findViewById(R.id.cancel).setOnClickListener(this);
	name = (EditText) view.findViewById(R.id.name);

	return view;
    }

    @Override
    public void onClick(View view) {
	// Cancel closes the dialog without sending anything.
	if (view.getId() == R.id.cancel) {
	    getDialog().cancel();
	} else if (TextUtils.isEmpty(name.getText())) {
	    // An empty name is caught here and never reaches the server.
	    name.setError(getString(R.string.name_empty_error));
	} else {
	    // getClient is null until the service has handed over a client, so save needs the binding
	    // to hold one by the time it is tapped.
	    binding.getClient().getPlaylist()
		    .create(name.getText().toString(), new ResponseListener<Void>() {
			// Answers come on the client's thread, so they are posted to the field's.
			@Override
			public void handleResponse(Void response) {
			    name.post(new Runnable() {
				@Override
				public void run() {
				    // The dialog closes only after the server accepts, so it stays open while the
				    // request is pending.
				    dismiss();
				}
			    });
			}

			@Override
			public void handleError(final Error error) {
			    name.post(new Runnable() {
				@Override
				public void run() {
				    // The server's reason appears on the field and the entered name stays, so the
				    // user can edit it and save again.
				    name.setError(error.reason);
				}
			    });
			}
		    });
	}
    }
}
