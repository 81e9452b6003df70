/*
 * Backs the playlist list view with the song ids of the client's active playlist, showing artist
 * and title from the client's metadata and marking the current song. The client's monitors call in
 * on their own thread, and list and position updates are posted to a Handler created on the thread
 * that builds the adapter, where the fields are written and the view is told to refresh. Bursts of
 * playlist change events are folded into one delayed full reload through the updater. Nothing is
 * shown until register is called, and unregister drops both monitors and any pending reload.
 */
package org.cyrovio.eclipser.xmmsclient.playlist;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.PlaylistChangedAction;
import org.cyrovio.eclipser.xmmsclient.R;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClient;
import org.cyrovio.eclipser.xmmsclient.clientservice.metadata.SongInfosMonitor;
import org.cyrovio.eclipser.xmmsclient.clientservice.playlist.PlaylistMonitor;

class PlaylistAdapter extends BaseAdapter {
    private ArrayList<Long> playlist;
    private int currentPosition = -1;
    private XmmsClient client;
    // Counted up on the client's thread and reset on the handler's; atomic, so no reset is lost.
    private final AtomicInteger loadingCount = new AtomicInteger(0);

    /**
     * Full reload of the active playlist, fed through playlistMonitor.playlistUpdated so it takes
     * the same filtering and posting path as a pushed update; it runs on the handler and reopens
     * the reload budget by resetting loadingCount.
     */
    private final Runnable updater = new Runnable() {
	@Override
	public void run() {
	    String name = client.getPlaylist()
	            .getActivePlaylistName();
	    playlistMonitor.playlistUpdated(name,
		    client.getPlaylist().getPlaylist(
			    name));
	    loadingCount.set(0);
	}
    };

    private final PlaylistMonitor playlistMonitor = new PlaylistMonitor() {
	@Override
	public void playlistUpdated(String playlistName,
		final List<Long> response) {
	    // Responses for any playlist other than the active one are dropped, and so are those
	    // arriving while no client is registered.
	    if (response != null && playlistName != null && client != null
		    && playlistName.equals(client.getPlaylist()
		            .getActivePlaylistName())) {
		handler.post(new Runnable() {
		    @Override
		    public void run() {
			// A copy is taken so later move and remove calls change only this adapter's list, and
			// the position is read again because the new list may have shifted it.
			playlist = new ArrayList<Long>(response);
			if (client != null) {
			    currentPosition = client
				    .getPlaylist()
				    .getPlaylistPosition(
					    playlistName);
			}
			notifyDataSetChanged();
		    }
		});
	    }
	}

	@Override
	public void playlistPositionUpdated(final String name,
		final int position) {
	    // Only the active playlist's position moves the marker, and the write is posted so it
	    // lands on the same thread as the list swap.
	    if (name.equals(client.getPlaylist().getActivePlaylistName())) {
		handler.post(new Runnable() {
		    @Override
		    public void run() {
			currentPosition = position;
			notifyDataSetChanged();
		    }
		});
	    }
	}

	@Override
	public void playlistChanged(String name,
		PlaylistChangedAction action, long id,
		int position) {
	    // Limit the reloads of the playlist in order to not overload
	    // the system with expensive reload operations
	    if (loadingCount.incrementAndGet() < 10) {
		// Each accepted change pushes the single pending reload 500 ms further out; counts 1 to 9
		// reschedule, and from the tenth on changes are ignored until the updater runs and resets
		// the count, so a burst of 30 changes reloads 500 ms after the ninth.
		handler.removeCallbacks(updater);
		handler.postDelayed(updater, 500);
	    }
	}
    };

    private final SongInfosMonitor songInfosMonitor = new SongInfosMonitor() {
	@Override
	public void songInfosUpdated() {
	    // Song info arriving only matters once there is a list to redraw.
	    if (playlist != null) {
		handler.post(new Runnable() {
		    @Override
		    public void run() {
			notifyDataSetChanged();
		    }
		});
	    }
	}
    };

    private final LayoutInflater layoutInflater;
    private boolean editMode = false;
    private final Handler handler = new Handler();

    public PlaylistAdapter(Context context) {
	layoutInflater = LayoutInflater.from(context);
    }

    void setEditMode(boolean editMode) {
	this.editMode = editMode;
	// Invalidating makes the list redraw its rows, so each row picks up the new drag handle
	// visibility.
	notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
	return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Object getItem(int position) {
	return playlist.get(position);
    }

    @Override
    public long getItemId(int position) {
	// Every row reports id 0; callers work with positions, as the fragment does for clicks, drops
	// and removes.
	return 0;
    }

    static class ViewHolder {
	TextView artist;
	TextView title;
	ImageView marker;
	ImageView drag_handle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View result = null;

	// With no list yet, or a position past its end, the method returns a null view.
	if (playlist != null && playlist.size() > position) {
	    if (convertView == null) {
		convertView = layoutInflater.inflate(
			R.layout.playlist_item, null);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.artist = (TextView) convertView
		        .findViewById(R.id.artist);
		viewHolder.title = (TextView) convertView
		        .findViewById(R.id.title);
		viewHolder.marker = (ImageView) convertView
		        .findViewById(R.id.marker);
		viewHolder.drag_handle = (ImageView) convertView
		        .findViewById(R.id.drag_handle);

		convertView.setTag(viewHolder);
	    }

	    ViewHolder viewHolder = (ViewHolder) convertView
	            .getTag();
	    viewHolder.marker
	            .setVisibility(position == currentPosition ? View.VISIBLE
	                    : View.INVISIBLE);
	    viewHolder.drag_handle
	            .setVisibility(editMode ? View.VISIBLE : View.GONE);

	    Long item = (Long) this.getItem(position);
	    if (item != null) {
		Dict songInfo = null;
		if (client != null) {
		    songInfo = client.getMetadata().getSongInfo(item);
		}

		// Without metadata for the id, the id itself is shown as the artist and the title is left
		// blank.
		if (songInfo == null) {
		    viewHolder.artist.setText(item.toString());
		    viewHolder.title.setText("");
		} else {
		    String url = "";
		    String artist = "";
		    String title = "";

		    url = songInfo.getString("url");

		   try {
			// In some cases the music data base comes to us as
			// encoded strings and we will have to decode them here!
			url = URLDecoder.decode(url,"UTF-8"); 
		    } catch (UnsupportedEncodingException ignored) {
		    } 

		    url = new File(url).getName();

		    if (songInfo.containsKey("artist")) {
			artist = songInfo.getString("artist");
		    }

		    if (songInfo.containsKey("title")) {
			title = songInfo.getString("title");
		    }

		    // The file name stands in as the title only when both artist and title are missing or
		    // empty.
		    if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(title)) {
			viewHolder.artist.setText("");
			viewHolder.title.setText(url);
		    } else {
			viewHolder.artist.setText(artist);
			viewHolder.title.setText(title);
		    }
		}
		result = convertView;
	    }
	}

	return result;
    }

    public void register(XmmsClient client) {
	this.client = client;

	client.getPlaylist().registerPlaylistMonitor(playlistMonitor);
	client.getMetadata().registerSongInfosMonitor(
		songInfosMonitor);

	// After registering, the client's current list and position are pushed through the same
	// monitor methods so the view fills at once instead of waiting for the next change event; both
	// are posted to the handler in that order.
	String name = client.getPlaylist().getActivePlaylistName();
	if (name != null) {
	    List<Long> songIds = client.getPlaylist()
		    .getPlaylist(name);
	    int pos = client.getPlaylist()
		    .getPlaylistPosition(name);

	    playlistMonitor.playlistUpdated(name, songIds);
	    playlistMonitor.playlistPositionUpdated(name, pos);
	}
    }

    public void unregister() {
	if (client != null) {
	    client.getPlaylist().unregisterPlaylistMonitor(playlistMonitor);
	    client.getMetadata().unregisterSongInfosMonitor(songInfosMonitor);
	    // The updater reads client, which is set to null next, so a queued reload is removed
	    // first.
	    handler.removeCallbacks(updater);
	    client = null;
	}
    }

    public void move(int from, int to) {
	// Reorders locally so a drop shows at once; the fragment sends the same move to the server.
	// Example: [a,b,c,d] with move(0,2) removes a to give [b,c,d], then inserts it at 2 for
	// [b,c,a,d].
	playlist.add(to, playlist.remove(from));
	notifyDataSetChanged();
    }

    public void remove(int which) {
	// Local removal only, paired with the fragment's call to the client.
	playlist.remove(which);
	notifyDataSetChanged();
    }
}
