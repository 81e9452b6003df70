/*
 * Keeps a client-side copy of the server's playlists: visible names (those not starting with "_")
 * with their entry ids, hidden ones kept apart, the active playlist name and positions per
 * playlist. The constructor requests the initial state and subscribes to broadcasts. Loading a
 * playlist as active fetches its entries through PlaylistListener, and playlistChangedListener
 * then patches that list one entry at a time. Shuffling works on a hidden copy whose name is
 * SHUFFLED_PLAYLIST plus the original name, and the getters map the original name to that copy.
 * Monitors are told after each stored change.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.playlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.cyrovio.eclipser.client.commands.AbstractListener;
import org.cyrovio.eclipser.client.commands.Collection;
import org.cyrovio.eclipser.client.commands.Playlist;
import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.client.commands.SignalListener;
import org.cyrovio.eclipser.client.protocol.types.CollectionChangedAction;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.PlaylistChangedAction;
import org.cyrovio.eclipser.client.protocol.types.Value;
import org.cyrovio.eclipser.client.protocol.types.collections.IdListType;
import org.cyrovio.eclipser.client.protocol.types.collections.MediaCollection;
import org.cyrovio.eclipser.client.protocol.types.collections.MediaList;
import org.cyrovio.eclipser.client.protocol.types.collections.OrderType;
import org.cyrovio.eclipser.client.protocol.types.collections.Reference;
import org.cyrovio.eclipser.xmmsclient.clientservice.BusyHandler;
import org.cyrovio.eclipser.xmmsclient.clientservice.ServerCommander;

/**
 * Handles everything regarding playlists.
 */
public class PlaylistHandler {

	/**
	 * The prefix starts with "_", so the copy is stored in hiddenPlaylists and skipped by both
	 * name listeners.
	 */
	private static final String SHUFFLED_PLAYLIST = "_playground_shuffled.";

	private final ServerCommander commander;
	private String activePlaylistName;
	/**
	 * Sorted by name. A visible playlist's list stays empty until that playlist has been loaded as
	 * the active one.
	 */
	private final Map<String, List<Long>> playlists;
	private final Map<String, List<Long>> hiddenPlaylists;
	private final Set<PlaylistMonitor> playlistMonitors;
	private final Map<String, Integer> playlistPositions;
	private final Set<PlaylistNamesMonitor> playlistNamesMonitors;

	private final AbstractListener<Dict> collectionChangedListener = new AbstractListener<Dict>() {
		@Override
		public void handleResponse(Dict dict) {
			String name = dict.getString("name");

			// Only visible playlists are tracked, and RENAME moves the already fetched entries to
			// the new name. Names monitors are told on every collection change, even filtered
			// ones, and they get the live key view of the synchronized map.
			if (dict.getString("namespace").equals("Playlists") && !name.startsWith("_")) {
				switch (dict.getEnum("type", CollectionChangedAction.class)) {
				case ADD:
					playlists.put(name, new ArrayList<Long>());
					break;
				case RENAME:
					List<Long> list = playlists.remove(name);
					playlists.put(dict.getString("newname"), list);
					break;
				case REMOVE:
					playlists.remove(name);
					break;
				default:
					break;
				}
			}

			for (PlaylistNamesMonitor playlistNamesMonitor : playlistNamesMonitors)
				playlistNamesMonitor.newSetOfPlaylistNames(playlists.keySet());
		}
	};

	private final AbstractListener<List<String>> collectionListListener = new AbstractListener<List<String>>() {
		@Override
		public void handleResponse(List<String> response) {
			for (String playlist : response) {
				if (playlist.startsWith("_"))
					continue;

				// Known names are skipped so that entries already fetched aren't replaced by an
				// empty list.
				if (playlists.containsKey(playlist))
					continue;

				playlists.put(playlist, new ArrayList<Long>());
			}

			for (PlaylistNamesMonitor playlistNamesMonitor : playlistNamesMonitors)
				playlistNamesMonitor.newSetOfPlaylistNames(playlists.keySet());
		}
	};

	private final SignalListener<Dict> playlistChangedListener = new AbstractListener<Dict>() {
		@Override
		public void handleResponse(Dict dict) {
			PlaylistChangedAction type = dict.getEnum("type", PlaylistChangedAction.class);
			String name = dict.getString("name");

			// Changes to other playlists are ignored; only the active playlist's entries are kept
			// current.
			if (name.equals(activePlaylistName)) {
				List<Long> list;
				if (name.startsWith("_"))
					list = hiddenPlaylists.get(name);
				else
					list = playlists.get(name);
				// A hidden playlist has no entries until the fetch that its loading started answers,
				// and that answer already holds this change; only an UPDATE, which touches no entry,
				// still reaches the monitors.
				if (list == null && type != PlaylistChangedAction.UPDATE)
					return;
				Value position = dict.get("position");
				Value id = dict.get("id");

				switch (type) {
				case ADD:
					list.add(id.getLong());
					break;
				case INSERT:
					list.add(position.getLong().intValue(), id.getLong());
					break;
				case REMOVE:
					// intValue makes this List.remove(int), which deletes by index; a boxed Long
					// would call remove(Object) and delete an equal value instead.
					list.remove(position.getLong().intValue());
					break;
				case MOVE:
					// MOVE removes at the old index, then inserts at the new one. Example: [5, 7,
					// 9] with position 0, newposition 2 and id 5 becomes [7, 9] and then [7, 9,
					// 5].
					list.remove(position.getLong().intValue());
					list.add(dict.getLong("newposition").intValue(), id.getLong());
					break;
				case UPDATE:
					break;
				// Any other action refetches the whole list through the active-name listener, so
				// monitors get playlistUpdated instead of playlistChanged.
				default:
					// Something went wrong, lets do brute-force
					activePlaylistNameListener.handleResponse(name);
					return;
				}

				// -1 stands for an id or position missing from the message.
				long changedId = -1;
				int changedPosition = -1;
				if (id != null)
					changedId = id.getLong();
				if (position != null)
					changedPosition = position.getLong().intValue();

				for (PlaylistMonitor playlistMonitor : playlistMonitors)
					playlistMonitor.playlistChanged(name, type, changedId, changedPosition);
			}
		}
	};

	private final AbstractListener<String> activePlaylistNameListener = new AbstractListener<String>() {
		@Override
		public void handleResponse(final String response) {
			// Fires for the initial request and for every load broadcast. The listener is bound to
			// this name, so the reply is filed under the name it was requested for, even if
			// another load follows.
			activePlaylistName = response;
			commander.execute(Playlist.listEntries(activePlaylistName), new PlaylistListener(response));
		}

		@Override
		public void handleError(org.cyrovio.eclipser.client.protocol.types.Error error) {
			// On failure the current active name is requested again with this same listener.
			commander.execute(Playlist.currentActive(), this);
		}
	};

	private final class PlaylistListener extends AbstractListener<List<Long>> {
		final String playlistName;

		private PlaylistListener(String playlistName) {
			this.playlistName = playlistName;
		}

		@Override
		public void handleResponse(List<Long> response) {
			// The fetched list replaces any earlier one, and it is the list that
			// playlistChangedListener later edits in place.
			if (playlistName.startsWith("_"))
				hiddenPlaylists.put(playlistName, response);
			else
				playlists.put(playlistName, response);

			for (PlaylistMonitor playlistMonitor : playlistMonitors)
				playlistMonitor.playlistUpdated(playlistName, response);
		}
	}

	private final AbstractListener<Dict> playlistPositionListener = new AbstractListener<Dict>() {
		@Override
		public void handleResponse(Dict response) {
			// Replies lacking a name or a position are ignored. A position is stored under the
			// name the reply carries, not under the requested "_active".
			if (response.containsKey("name") && response.containsKey("position")) {
				String name = response.getString("name");
				int position = response.getLong("position").intValue();

				playlistPositions.put(name, position);
				for (PlaylistMonitor playlistMonitor : playlistMonitors)
					playlistMonitor.playlistPositionUpdated(name, position);
			}
		}
	};

	public PlaylistHandler(ServerCommander commander) {
		this.commander = commander;
		playlists = Collections.synchronizedMap(new TreeMap<String, List<Long>>());
		hiddenPlaylists = Collections.synchronizedMap(new TreeMap<String, List<Long>>());
		// Monitor sets are copy-on-write, so a monitor can unregister from inside its own callback
		// without breaking the loop that is calling it.
		playlistMonitors = new CopyOnWriteArraySet<PlaylistMonitor>();
		playlistPositions = Collections.synchronizedMap(new TreeMap<String, Integer>());
		playlistNamesMonitors = new CopyOnWriteArraySet<PlaylistNamesMonitor>();

		// Each piece of state is requested once and then followed by its broadcast, and both are
		// answered by the same listener.
		commander.execute(Collection.list("Playlists"), collectionListListener);
		commander.execute(Playlist.currentPosition("_active"), playlistPositionListener);
		commander.execute(Playlist.currentPositionBroadcast(), playlistPositionListener);
		commander.execute(Playlist.currentActive(), activePlaylistNameListener);
		commander.execute(Playlist.loadedBroadcast(), activePlaylistNameListener);
		commander.execute(Playlist.changedBroadcast(), playlistChangedListener);
		commander.execute(Collection.changedBroadcast(), collectionChangedListener);
	}

	public void load(String name) {
		if (!name.equals(activePlaylistName))
			commander.execute(Playlist.load(name), BusyHandler.getInstance().gettingBusy());
	}

	public void create(String name, final ResponseListener<Void> listener) {
		// Names are checked against both maps, but hidden names are known only once they have been
		// loaded. On success the caller is told first and the new playlist is then loaded.
		if (playlists.containsKey(name) || hiddenPlaylists.containsKey(name))
			listener.handleError(new org.cyrovio.eclipser.client.protocol.types.Error("Playlist already exists"));
		else
			commander.execute(Collection.save(name, "Playlists", MediaList.idList()), new ResponseListener<Void>() {
				@Override
				public void handleResponse(Void response) {
					listener.handleResponse(response);
					load(name);
				}

				@Override
				public void handleError(org.cyrovio.eclipser.client.protocol.types.Error error) {
					listener.handleError(error);
				}

			});
	}

	public void registerPlaylistMonitor(PlaylistMonitor playlistMonitor) {
		playlistMonitors.add(playlistMonitor);
	}

	public void unregisterPlaylistMonitor(PlaylistMonitor playlistMonitor) {
		playlistMonitors.remove(playlistMonitor);
	}

	public void registerPlaylistNamesMonitor(PlaylistNamesMonitor playlistNamesMonitor) {
		playlistNamesMonitor.newSetOfPlaylistNames(playlists.keySet());
		playlistNamesMonitors.add(playlistNamesMonitor);
	}

	public void unregisterPlaylistNamesMonitor(PlaylistNamesMonitor playlistNamesMonitor) {
		playlistNamesMonitors.remove(playlistNamesMonitor);
	}

	public String getActivePlaylistName() {
		// Strips the shuffle prefix, so "_playground_shuffled.Rock" is reported as "Rock"; a null
		// name stays null.
		return activePlaylistName != null && activePlaylistName.startsWith(SHUFFLED_PLAYLIST) ? activePlaylistName
				.substring(SHUFFLED_PLAYLIST.length()) : activePlaylistName;
	}

	public List<Long> getPlaylist(String name) {
		if (playlists == null)
			return null;

		// While the shuffled copy of this name is active, the copy's entries are returned; names
		// starting with "_" are read from hiddenPlaylists.
		if ((SHUFFLED_PLAYLIST + name).equals(activePlaylistName))
			name = activePlaylistName;

		return name.startsWith("_") ? hiddenPlaylists.get(name) : playlists.get(name);
	}

	public int getPlaylistPosition(String name) {
		if ((SHUFFLED_PLAYLIST + name).equals(activePlaylistName))
			name = activePlaylistName;
		Integer pos = playlistPositions.get(name);
		// -1 when no position is known for the name.
		return pos == null ? -1 : pos;
	}

	public void clearCurrentPlaylist() {
		commander.execute(Playlist.replace("_active", MediaList.idList(), Playlist.PositionAction.FORGET), null);
	}

	/**
	 * The active name must be known before this is called, because it is used without a check. The
	 * first call copies the cached entries of the active playlist into the hidden copy, loads the
	 * copy and sets the next entry to the current position. The copy keeps the original order, so
	 * that position points at the same song. Every call then replaces the copy with a random
	 * ordering of itself.
	 */
	public void shuffle() {
		String shuffledName = activePlaylistName;

		if (!shuffledName.startsWith(SHUFFLED_PLAYLIST)) {
			shuffledName = SHUFFLED_PLAYLIST + shuffledName;
			MediaList list = MediaList.idList(IdListType.LIST, playlists.get(activePlaylistName), null);
			commander.execute(Collection.save(shuffledName, "Playlists", list), null);
			commander.execute(Playlist.load(shuffledName), null);
			Integer position = playlistPositions.get(activePlaylistName);
			if (position != null)
				commander.execute(Playlist.setNext(Long.valueOf(position)), null);
		}

		MediaCollection shuffled = Reference.playlist(shuffledName).order(null, null, OrderType.RANDOM, null);
		commander.execute(Playlist.replace(shuffledName, shuffled, Playlist.PositionAction.MOVE_TO_FRONT),
				BusyHandler.getInstance().gettingBusy());
	}

	public void unshuffle() {
		// Loads the original playlist again by stripping the prefix; does nothing while no
		// shuffled copy is active.
		if (activePlaylistName.startsWith(SHUFFLED_PLAYLIST))
			commander.execute(Playlist.load(activePlaylistName.substring(SHUFFLED_PLAYLIST.length())),
					BusyHandler.getInstance().gettingBusy());
	}

	public void remove(List<Long> items) {
		// Sends one removal per value, the same command that remove(long) sends; nothing is sent
		// while no active name is known.
		if (activePlaylistName != null)
			for (Long item : items)
				commander.execute(Playlist.removeEntry(activePlaylistName, item), null);
	}

	public void remove(long position) {
		if (activePlaylistName != null)
			commander.execute(Playlist.removeEntry(activePlaylistName, position), null);
	}

	public void move(long from, long to) {
		if (activePlaylistName != null)
			commander.execute(Playlist.moveEntry(activePlaylistName, from, to), null);
	}

}
