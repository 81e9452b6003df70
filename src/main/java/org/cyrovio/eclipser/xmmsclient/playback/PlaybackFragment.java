package org.cyrovio.eclipser.xmmsclient.playback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.PlaybackStatus;
import org.cyrovio.eclipser.xmmsclient.R;
import org.cyrovio.eclipser.xmmsclient.app.ClientBinding;
import org.cyrovio.eclipser.xmmsclient.app.ServiceConnectionStatus;
import org.cyrovio.eclipser.xmmsclient.clientservice.BusyMonitor;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClient;
import org.cyrovio.eclipser.xmmsclient.clientservice.metadata.CoverArtReceiver;
import org.cyrovio.eclipser.xmmsclient.clientservice.metadata.MetadataHandler;
import org.cyrovio.eclipser.xmmsclient.clientservice.metadata.SongInfosMonitor;
import org.cyrovio.eclipser.xmmsclient.clientservice.playback.CurrentIdMonitor;
import org.cyrovio.eclipser.xmmsclient.clientservice.playback.PlaybackStatusMonitor;
import org.cyrovio.eclipser.xmmsclient.clientservice.playback.PlaytimeMonitor;
import org.cyrovio.eclipser.xmmsclient.clientservice.playback.StatusHandler;

/**
 * Shows the current song with its cover and playtime, and the playback controls. Monitor
 * callbacks come on the client's thread or the main thread; all fields below are used only on the
 * main thread.
 */
public class PlaybackFragment extends SherlockFragment implements PlaybackStatusMonitor,
		PlaytimeMonitor, CurrentIdMonitor, SongInfosMonitor, BusyMonitor, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private ClientBinding binding;
	/**
	 * The client whose monitors are registered; null when not connected.
	 */
	private XmmsClient client;
	/**
	 * -1 means no current song. Song info is never asked for it.
	 */
	private long currentId = -1;
	/**
	 * Hash of the cover shown or being fetched; null when the song has none.
	 */
	private String coverHash;
	/**
	 * True while the user drags the seek bar.
	 */
	private boolean tracking = false;
	private TextView artist;
	private TextView title;
	private ImageView cover;
	private SeekBar seekBar;
	private Button playPause;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = new ClientBinding(getActivity()) {
			@Override
			protected void statusChanged(ServiceConnectionStatus status) {
				// Every other status, UNBINDING included, releases the monitors before the client
				// goes.
				if (status == ServiceConnectionStatus.CONNECTED) {
					register(getClient());
				} else {
					unregister();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.playback, container, false);
		artist = (TextView) view.findViewById(R.id.artist);
		title = (TextView) view.findViewById(R.id.title);
		cover = (ImageView) view.findViewById(R.id.cover);
		seekBar = (SeekBar) view.findViewById(R.id.seek);
		seekBar.setOnSeekBarChangeListener(this);
		playPause = (Button) view.findViewById(R.id.play_pause);
		playPause.setOnClickListener(this);
		view.findViewById(R.id.previous).setOnClickListener(this);
		view.findViewById(R.id.next).setOnClickListener(this);
		view.findViewById(R.id.stop).setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		binding.bind();
	}

	@Override
	public void onStop() {
		// Unbinding reports UNBINDING first, which unregisters every monitor.
		binding.unbind();
		super.onStop();
	}

	private void register(XmmsClient client) {
		// The service may hand over a new client without a disconnect in between.
		unregister();
		this.client = client;
		StatusHandler playback = client.getPlayback();
		playback.registerPlaybackStatusMonitor(this);
		playback.registerPlaytimeMonitor(this);
		playback.registerCurrentIdMonitor(this);
		client.getMetadata().registerSongInfosMonitor(this);
		client.registerBusyMonitor(this);
	}

	private void unregister() {
		if (client != null) {
			// The handlers are gone once the client has disconnected.
			StatusHandler playback = client.getPlayback();
			if (playback != null) {
				playback.unregisterPlaybackStatusMonitor(this);
				playback.unregisterPlaytimeMonitor(this);
				playback.unregisterCurrentIdMonitor(this);
			}
			MetadataHandler metadata = client.getMetadata();
			if (metadata != null) {
				metadata.unregisterSongInfosMonitor(this);
			}
			// Unlike the others, the busy monitor is kept on the client itself, not on a handler.
			client.unregisterBusyMonitor(this);
			client = null;
		}
	}

	private void runOnUiThread(Runnable runnable) {
		// A callback can still come after the fragment was detached.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

	@Override
	public void playbackStatusChanged(final PlaybackStatus status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Every status other than PLAY offers Play.
				playPause.setText(status == PlaybackStatus.PLAY ? R.string.pause : R.string.play);
			}
		});
	}

	@Override
	public void playtimeUpdated(final long playtime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The user's finger wins over the server while dragging.
				if (!tracking) {
					// The cast keeps playtime in the same unit as duration, which sets the bar's
					// max in showSong.
					seekBar.setProgress((int) playtime);
				}
			}
		});
	}

	@Override
	public void currentIdChanged(final long newCurrentId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentId = newCurrentId;
				// client is null between a disconnect and the next client. The id is still kept,
				// to be shown later.
				MetadataHandler metadata = client == null ? null : client.getMetadata();
				// Asked only here, not on each songInfosUpdated, so an id the server doesn't know
				// is not asked for again and again.
				if (metadata != null && currentId != -1 && metadata.getSongInfo(currentId) == null) {
					metadata.updateSongInfo(currentId);
				}
				showSong();
			}
		});
	}

	@Override
	public void songInfosUpdated() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showSong();
			}
		});
	}

	@Override
	public void busyStatus(final boolean busy) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null once the fragment is detached from its activity.
				if (getSherlockActivity() != null) {
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(busy);
				}
			}
		});
	}

	/**
	 * Shows the current song's name, duration and cover. Until its info is cached, the last song
	 * stays shown.
	 */
	private void showSong() {
		MetadataHandler metadata = client == null ? null : client.getMetadata();
		Dict songInfo = metadata == null ? null : metadata.getSongInfo(currentId);
		if (songInfo == null) {
			return;
		}

		// A missing key counts as empty.
		String artistName = songInfo.containsKey("artist") ? songInfo.getString("artist") : "";
		String titleName = songInfo.containsKey("title") ? songInfo.getString("title") : "";
		// As in the playlist, the decoded file name stands for a song without artist and title.
		if (TextUtils.isEmpty(artistName) && TextUtils.isEmpty(titleName)) {
			String url = songInfo.getString("url");
			try {
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException ignored) {
			}
			titleName = new File(url).getName();
		}
		artist.setText(artistName);
		title.setText(titleName);

		// Without a duration, the max is 0.
		seekBar.setMax(songInfo.containsKey("duration") ? songInfo.getLong("duration").intValue() : 0);

		final String hash = songInfo.containsKey("picture_front") ? songInfo.getString("picture_front") : null;
		// Fetched only when the hash changes, so a repeated songInfosUpdated doesn't reload the
		// same cover. The placeholder is shown while it loads.
		if (!TextUtils.equals(hash, coverHash)) {
			coverHash = hash;
			cover.setImageResource(R.drawable.no_cover);
			if (hash != null) {
				metadata.getCoverArt().getCoverArt(hash, new CoverArtReceiver() {
					@Override
					public void artAvailable(String absolutePath) {
						// Decoded on the caller's thread. That is the main thread for a cached
						// file and the client's thread for a fetched one.
						final Bitmap bitmap = BitmapFactory.decodeFile(absolutePath);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Dropped when the song has changed meanwhile.
								if (hash.equals(coverHash)) {
									cover.setImageBitmap(bitmap);
								}
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The buttons do nothing while no client is connected.
		if (client == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.previous:
			// -1 and 1 move one song back or forward.
			client.changeSongRelative(-1);
			break;
		case R.id.next:
			client.changeSongRelative(1);
			break;
		case R.id.play_pause:
			client.getPlayback().toggle();
			break;
		case R.id.stop:
			client.stop();
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// A drag seeks once, when it ends; other user moves (keys) seek at once.
		if (fromUser && !tracking && client != null) {
			client.getPlayback().seek(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Cleared first, so playtime updates move the bar again after this seek.
		tracking = false;
		if (client != null) {
			client.getPlayback().seek(seekBar.getProgress());
		}
	}
}
