/*
 * Feeds the edit mode's spinner with the client's playlist names. It registers with the client as
 * both a names monitor and a playlist monitor in its constructor, so unregister has to be called
 * once the spinner is no longer used. New name sets are swapped in on the handler, and playlist
 * updates only trigger a refresh so observers can reselect the active playlist.
 */
package org.cyrovio.eclipser.xmmsclient.playlist;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.cyrovio.eclipser.client.protocol.types.PlaylistChangedAction;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClient;
import org.cyrovio.eclipser.xmmsclient.clientservice.playlist.PlaylistMonitor;
import org.cyrovio.eclipser.xmmsclient.clientservice.playlist.PlaylistNamesMonitor;

class PlaylistNameAdapter extends BaseAdapter implements PlaylistNamesMonitor,
        PlaylistMonitor {
    private Set<String> playlists;
    private final LayoutInflater inflater;
    private final Handler handler = new Handler();
    private final XmmsClient client;

    PlaylistNameAdapter(Context context, XmmsClient client) {
        inflater = LayoutInflater.from(context);
        this.client = client;
        client.getPlaylist().registerPlaylistNamesMonitor(this);
        client.getPlaylist().registerPlaylistMonitor(this);
    }

    @Override
    public int getCount() {
        return playlists == null ? 0 : playlists.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions follow the set's iteration order; the set is copied to an array on each call,
        // and getPosition walks the same set, so the two agree for a given set.
        return playlists.toArray()[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View result = null;

        if (playlists != null && position < playlists.size()) {
            if (view == null) {
                view = inflater.inflate(
                        android.R.layout.simple_dropdown_item_1line, viewGroup,
                        false);
                TextView text = (TextView) view
                        .findViewById(android.R.id.text1);
                // The TextView is kept as the tag so recycled rows skip findViewById.
                view.setTag(text);
            }

            TextView text = (TextView) view.getTag();
            text.setText((String) getItem(position));

            result = view;
        }

        return result;
    }

    @Override
    public void newSetOfPlaylistNames(final Set<String> playlistNames) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The set is replaced and the notification sent on the handler's thread, where
                // getView reads it.
                playlists = playlistNames;
                notifyDataSetChanged();
            }
        });
    }

    public void unregister() {
        client.getPlaylist().unregisterPlaylistNamesMonitor(this);
        client.getPlaylist().unregisterPlaylistMonitor(this);
    }

    /**
     * Returns the index of the first name equal to activePlaylistName; with no match the loop runs
     * out and the result equals the number of names, for example 3 for three names.
     */
    public int getPosition(String activePlaylistName) {
        int i = 0;
        for (String playlist : playlists) {
            if (playlist.equals(activePlaylistName)) {
                break;
            }
            i++;
        }
        return i;
    }

    @Override
    public void playlistUpdated(String playlistName, List<Long> response) {
        // The list content does not matter here; the notification makes the edit mode's observer
        // move the spinner to the active playlist again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void playlistPositionUpdated(String name, int position) {
    }

    @Override
    public void playlistChanged(String name, PlaylistChangedAction action,
            long id, int position) {
    }

}
