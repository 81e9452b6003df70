/*
 * Runs the playlist-wide edit action mode: it tags the mode so the fragment turns on drag sorting,
 * puts a spinner of playlist names in the bar and maps the menu entries to client playlist
 * commands. The name adapter is created when the mode starts and registers itself with the client,
 * so onDestroyActionMode has to unregister it. The listener is told when the mode starts and when
 * it ends.
 */
package org.cyrovio.eclipser.xmmsclient.playlist;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.cyrovio.eclipser.xmmsclient.R;
import org.cyrovio.eclipser.xmmsclient.browser.BrowserActivity;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClient;

class PlaylistEditMode implements ActionMode.Callback {
    private final Context context;
    private final FragmentManager fragmentManager;
    private PlaylistNameAdapter playlistNameAdapter;
    private Spinner spinner;
    private final ActionModeListener actionModeListener;
    private final XmmsClient client;

    public PlaylistEditMode(Context context, FragmentManager fragmentManager, ActionModeListener actionModeListener, XmmsClient client) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.actionModeListener = actionModeListener;
        this.client = client;
    }

    private static final String CREATE_PLAYLIST_DIALOG_TAG = "CREATE_PLAYLIST_DIALOG";

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The tag is what PlaylistFragment.setActionModeActive checks to enable drag handles and
        // dragging; the item selection mode leaves it unset.
        mode.setTag(Boolean.TRUE);
        MenuInflater menuInflater = mode.getMenuInflater();
        menuInflater.inflate(R.menu.edit_mode, menu);
	
	actionModeListener.setActionModeActive(mode, true);

        spinner = new Spinner(context);
        playlistNameAdapter = new PlaylistNameAdapter(context,
                client);
        spinner.setAdapter(playlistNameAdapter);
        // Whenever the names or a playlist change, the spinner is moved to the active playlist's
        // index as computed by the adapter.
        playlistNameAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                spinner.setSelection(playlistNameAdapter.getPosition(client.getPlaylist().getActivePlaylistName()));
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a name asks the client to load that playlist.
                client.getPlaylist().load((String) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mode.setCustomView(spinner);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Add leaves for the browser and closes the mode, while the other entries keep it open;
        // every item, known or not, is reported as handled.
        int itemId = item.getItemId();
        if (itemId == R.id.add) {
            context.startActivity(new Intent(context, BrowserActivity.class));
            mode.finish();
        } else if (itemId == R.id.clear) {
            client.getPlaylist().clearCurrentPlaylist();
        } else if (itemId == R.id.shuffle) {
            client.getPlaylist().shuffle();
        } else if (itemId == R.id.unshuffle) {
            client.getPlaylist().unshuffle();
        } else if (itemId == R.id.new_playlist) {
            CreatePlaylistDialog
                    .newInstance()
                    .show(fragmentManager, CREATE_PLAYLIST_DIALOG_TAG);
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
	actionModeListener.setActionModeActive(mode, false);

        // Stops the client monitors the name adapter registered in its constructor.
        playlistNameAdapter.unregister();
    }
}
