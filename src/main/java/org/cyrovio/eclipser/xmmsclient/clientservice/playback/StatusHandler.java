/*
 * Mirrors the server's playback status, playtime and current song id. Each value is fetched once
 * at construction and then kept current by a broadcast, or for playtime by a signal. Values are
 * stored in fields and pushed to the matching monitor set, and registering a monitor first hands
 * it the stored value. Until the server answers, the status is null and the playtime and current
 * id are -1.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.playback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.cyrovio.eclipser.client.commands.AbstractListener;
import org.cyrovio.eclipser.client.commands.Playback;
import org.cyrovio.eclipser.client.protocol.types.PlaybackStatus;
import org.cyrovio.eclipser.client.protocol.types.SeekMode;
import org.cyrovio.eclipser.xmmsclient.clientservice.ServerCommander;

/**
 * Handles various data regarding playback status: playtime, current id etc.
 */
public class StatusHandler {
	private final ServerCommander commander;
	private PlaybackStatus playbackStatus;
	private final Set<CurrentIdMonitor> currentIdMonitors;
	private final Set<PlaybackStatusMonitor> playbackStatusMonitors;
	private final Set<PlaytimeMonitor> playtimeMonitors;
	private long playtime = -1;
	private long currentId = -1;

	/**
	 * Shared by the one-off playtime request and the playtime signal. handleSignal stores and
	 * forwards the value, then returns 100 while the status is PLAY and -1 otherwise.
	 */
	private final AbstractListener<Long> playtimeSignalListener = new AbstractListener<Long>() {

		@Override
		public int handleSignal(Long response) {
			handleResponse(response);
			// Automatic polling during playback
			return playbackStatus == PlaybackStatus.PLAY ? 100 : -1;
		}

		@Override
		public void handleResponse(Long response) {
			playtime = response.longValue();
			for (PlaytimeMonitor playtimeMonitor : playtimeMonitors)
				playtimeMonitor.playtimeUpdated(playtime);
		}
	};

	public StatusHandler(ServerCommander commander) {
		this.commander = commander;

		currentIdMonitors = new CopyOnWriteArraySet<CurrentIdMonitor>();
		playtimeMonitors = new CopyOnWriteArraySet<PlaytimeMonitor>();
		playbackStatusMonitors = new CopyOnWriteArraySet<PlaybackStatusMonitor>();

		// Serves both the initial status request and the status broadcast. PLAY requests the
		// playtime signal again, because the signal returns -1 whenever a value arrives outside
		// PLAY. STOP reports a playtime of 0 at once, and other statuses keep the last playtime.
		// Status monitors are told last.
		AbstractListener<PlaybackStatus> statusListener = new AbstractListener<PlaybackStatus>() {
			@Override
			public void handleResponse(PlaybackStatus response) {
				playbackStatus = response;
				if (playbackStatus == PlaybackStatus.PLAY)
					StatusHandler.this.commander.execute(Playback.playtimeSignal(), playtimeSignalListener);
				else if (playbackStatus == PlaybackStatus.STOP)
					playtimeSignalListener.handleResponse(0L);

				for (PlaybackStatusMonitor playbackStatusMonitor : playbackStatusMonitors)
					playbackStatusMonitor.playbackStatusChanged(playbackStatus);
			}
		};

		commander.execute(Playback.status(), statusListener);
		commander.execute(Playback.statusBroadcast(), statusListener);

		commander.execute(Playback.playtime(), playtimeSignalListener);

		AbstractListener<Long> currentIdListener = new AbstractListener<Long>() {
			@Override
			public void handleResponse(Long response) {
				currentId = response.longValue();
				for (CurrentIdMonitor currentIdMonitor : currentIdMonitors)
					currentIdMonitor.currentIdChanged(response);
			}
		};

		commander.execute(Playback.currentId(), currentIdListener);
		commander.execute(Playback.currentIdBroadcast(), currentIdListener);

	}

	/**
	 * A status that is still null counts as not playing, so toggling before the first answer sends
	 * start.
	 */
	public void toggle() {
		if (playbackStatus == PlaybackStatus.PLAY)
			commander.execute(Playback.pause(), null);
		else
			commander.execute(Playback.start(), null);
	}

	public PlaybackStatus getPlaybackStatus() {
		return playbackStatus;
	}

	public long getPlaytime() {
		return playtime;
	}

	public void registerPlaybackStatusMonitor(PlaybackStatusMonitor playbackStatusMonitor) {
		// Each register method hands the monitor the stored value before adding it, so the monitor
		// starts from the current state instead of waiting for the next change.
		playbackStatusMonitor.playbackStatusChanged(playbackStatus);
		playbackStatusMonitors.add(playbackStatusMonitor);
	}

	public void unregisterPlaybackStatusMonitor(PlaybackStatusMonitor playbackStatusMonitor) {
		playbackStatusMonitors.remove(playbackStatusMonitor);
	}

	public void registerPlaytimeMonitor(PlaytimeMonitor playtimeMonitor) {
		playtimeMonitor.playtimeUpdated(playtime);
		playtimeMonitors.add(playtimeMonitor);
	}

	public void unregisterPlaytimeMonitor(PlaytimeMonitor playtimeMonitor) {
		playtimeMonitors.remove(playtimeMonitor);
	}

	public void registerCurrentIdMonitor(CurrentIdMonitor currentIdMonitor) {
		currentIdMonitor.currentIdChanged(currentId);
		currentIdMonitors.add(currentIdMonitor);
	}

	public void unregisterCurrentIdMonitor(CurrentIdMonitor currentIdMonitor) {
		currentIdMonitors.remove(currentIdMonitor);
	}

	public long getCurrentId() {
		return currentId;
	}

	public void seek(long progress) {
		// Seeks to an absolute offset in milliseconds, not one relative to the current playtime.
		commander.execute(Playback.seekMs(progress, SeekMode.ABSOLUTE), null);
	}
}
