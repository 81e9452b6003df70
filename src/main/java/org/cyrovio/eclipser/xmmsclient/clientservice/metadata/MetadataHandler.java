/*
 * Keeps a local cache of song metadata and refreshes it from the server. Entry-changed broadcasts
 * call updateSongInfo, which gathers ids and posts one delayed batch fetch on the given Handler.
 * Every fetch uses FETCH_SPEC and is answered through songInfosListener, which merges the reply
 * into songInfos and then tells each registered SongInfosMonitor to reread through getSongInfo.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.metadata;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.cyrovio.eclipser.client.commands.AbstractListener;
import org.cyrovio.eclipser.client.commands.Collection;
import org.cyrovio.eclipser.client.commands.Medialib;
import org.cyrovio.eclipser.client.protocol.fetchspecification.Aggregate;
import org.cyrovio.eclipser.client.protocol.fetchspecification.FetchSpecification;
import org.cyrovio.eclipser.client.protocol.fetchspecification.Get;
import org.cyrovio.eclipser.client.protocol.fetchspecification.MetadataSpecification;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.Value;
import org.cyrovio.eclipser.client.protocol.types.collections.MediaList;
import org.cyrovio.eclipser.client.protocol.types.collections.Reference;
import org.cyrovio.eclipser.xmmsclient.clientservice.ServerCommander;

/**
 * Handles all metadata (title, artist etc.), covers etc. using the medialib
 * commands and some local caching of the metadata.
 */
public class MetadataHandler {

	/**
	 * Requests id, field name and value for five fields, and Aggregate.FIRST keeps one value for a
	 * field that has several.
	 */
	private static final MetadataSpecification FETCH_SPEC = FetchSpecification.metadata()
			.get(Get.ID, Get.FIELD, Get.VALUE).fields("artist", "title", "duration", "url", "picture_front")
			.aggregate(Aggregate.FIRST);

	private final ServerCommander commander;
	private Dict songInfos = new Dict();
	private final Set<SongInfosMonitor> songInfosMonitors;
	private final CoverArtSource coverArtSource;
	private final Handler handler;

	private AbstractListener<Value> songInfosListener = new AbstractListener<Value>() {
		@Override
		public void handleResponse(Value response) {
			if (response != null) {
				// putAll overwrites the cached entry of each id in the reply and leaves other ids
				// alone, so nothing is ever dropped from the cache. Monitors are told after the
				// merge, so their reads see the new data.
				songInfos.putAll(response.getDict());
				for (SongInfosMonitor monitor : songInfosMonitors)
					monitor.songInfosUpdated();
			}
		}

		@Override
		public void handleError(org.cyrovio.eclipser.client.protocol.types.Error error) {
			super.handleError(error);
			Log.e("playground", error.reason);
		}
	};

	// Changed ids are collected here and fetched together by the updater
	private ArrayList<Long> changedIds = null;
	/**
	 * Runs on the Handler's thread once updateSongInfo's delay has passed. It sends one query for
	 * all gathered ids and empties the list under the same lock that updateSongInfo adds under.
	 */
	private Runnable updater = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				updateSongInfos(changedIds);
				changedIds.clear();
			}
		}
	};
	private final Object lock = new Object();

	public MetadataHandler(Handler handler, Context context, ServerCommander commander) {
		this.handler = handler;
		this.commander = commander;
		songInfosMonitors = new CopyOnWriteArraySet<SongInfosMonitor>();

		AbstractListener<Long> entryChangedListener = new AbstractListener<Long>() {
			@Override
			public void handleResponse(Long id) {
				updateSongInfo(id);
			}
		};

		commander.execute(Medialib.entryChangedBroadcast(), entryChangedListener);
		// Covers take up to 4 MB of the cache folder.
		coverArtSource = new CoverArtSource(context, commander, 4 * 1024 * 1024);
	}

	public CoverArtSource getCoverArt() {
		return coverArtSource;
	}

	/**
	 * Looks up the decimal string of the id, the key form the merged reply uses, and returns null
	 * until a fetch covering that id has answered.
	 */
	public Dict getSongInfo(long id) {
		String key = String.valueOf(id);
		return songInfos != null && songInfos.containsKey(key) ? songInfos.get(key).getDict() : null;
	}

	public void updateSongInfos(List<Long> ids) {
		if (!ids.isEmpty()) {
			commander.execute(
					Collection.query(MediaList.idList(null, ids, null).mediaSet(), FETCH_SPEC.build()),
					songInfosListener, true);
		}
	}

	public void registerSongInfosMonitor(SongInfosMonitor songInfosMonitor) {
		songInfosMonitors.add(songInfosMonitor);
	}

	public void unregisterSongInfosMonitor(SongInfosMonitor songInfosMonitor) {
		songInfosMonitors.remove(songInfosMonitor);
	}

	/**
	 * Each of the first nine ids in a batch cancels the pending update and reposts it 500 ms
	 * later. From the tenth id on, the pending post is left alone, so a steady stream of changes
	 * can't push the fetch back forever. Example: ids arriving every 100 ms keep restarting the
	 * delay until the tenth, and the update then fires 500 ms after the ninth.
	 */
	public void updateSongInfo(long id) {
		if (changedIds == null)
			changedIds = new ArrayList<>();

		synchronized (lock) {
			changedIds.add(id);

			if (changedIds.size() < 10) {
				handler.removeCallbacks(updater);
				handler.postDelayed(updater, 500);
			}

		}

	}

	/**
	 * Fetches metadata for every song of the named playlist; a null name sends nothing.
	 */
	public void updateSongInfos(String playlistName) {
		if (playlistName != null) {
			commander.execute(
					Collection.query(Reference.playlist(playlistName).mediaSet(), FETCH_SPEC.build()),
					songInfosListener, true);
		}
	}
}
