/*
 * Wraps a Client for commands and opens a second connection, named with a "-status" suffix, that
 * the playback status handler uses. The constructor builds a commander for each connection and
 * then follows the main client's status. Each change may wait briefly for the status connection.
 * It then runs on the Handler's thread to build the playback, metadata and playlist handlers on
 * CONNECTED, tell StatusListeners, and drop the handlers on DISCONNECTED. Commands go through
 * ServerCommanderImpl, which sends only while its client is CONNECTED.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyrovio.eclipser.client.Client;
import org.cyrovio.eclipser.client.ClientStatus;
import org.cyrovio.eclipser.client.ClientStatusListener;
import org.cyrovio.eclipser.client.commands.Command;
import org.cyrovio.eclipser.client.commands.Config;
import org.cyrovio.eclipser.client.commands.Playback;
import org.cyrovio.eclipser.client.commands.Playlist;
import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.client.commands.Signal;
import org.cyrovio.eclipser.client.commands.SignalListener;
import org.cyrovio.eclipser.client.commands.Xform;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.PlaylistChangedAction;
import org.cyrovio.eclipser.xmmsclient.clientservice.metadata.MetadataHandler;
import org.cyrovio.eclipser.xmmsclient.clientservice.playback.StatusHandler;
import org.cyrovio.eclipser.xmmsclient.clientservice.playlist.PlaylistHandler;
import org.cyrovio.eclipser.xmmsclient.clientservice.playlist.PlaylistMonitor;

/**
 * This encapsulates the whole client functionality.
 */
public class XmmsClient implements ClientStatusListener {

    private MetadataHandler metadataHandler;
    private StatusHandler playbackStatusHandler;
    private PlaylistHandler playlistHandler;
    /**
     * Also serves as the monitor for wait/notify in clientStatusChanged. A notify with no thread
     * waiting is lost, so a waiter that starts late relies on its 1000 ms timeout.
     */
    private final ClientStatusListener statusClientListener = new ClientStatusListener() {
        @Override
        public void clientStatusChanged(Client client, ClientStatus clientStatus) {
            if (clientStatus == ClientStatus.CONNECTED) {
                synchronized (statusClientListener) {
                    statusClientListener.notify();
                }
            }
        }
    };
    /**
     * Keeps cached song info in step with playlists; it uses metadataHandler, which is set when
     * the handlers are built on CONNECTED.
     */
    private final PlaylistMonitor playlistMonitor = new PlaylistMonitor() {
        @Override
        public void playlistUpdated(String name, List<Long> response) {
            // An empty list has no songs to look up, so nothing is requested.
            if (!response.isEmpty()) {
                metadataHandler.updateSongInfos(name);
            }
        }

        @Override
        public void playlistPositionUpdated(String name, int position) {
        }

        @Override
        public void playlistChanged(String name, PlaylistChangedAction type, long item, int position) {
            // Requests info only for an item not yet cached, so repeated changes to one item don't
            // refetch it.
            if (metadataHandler.getSongInfo(item) == null) {
                metadataHandler.updateSongInfo(item);
            }
        }
    };
    /**
     * Plain HashSet: added to and removed from on the caller's thread, iterated on the Handler's
     * thread.
     */
    private Set<StatusListener> statusListeners = new HashSet<StatusListener>();
    /**
     * Starts READY and changes only inside the posted runnable, so getStatus reports the last
     * change the Handler's thread has processed.
     */
    private ClientStatus status = ClientStatus.READY;
    private final Context context;
    /**
     * Package-private so XmmsClientService can read the address of the current connection.
     */
    final Client client;
    private final Client statusClient;
    private final ServerCommander statusCommander;
    private final Handler handler;
    private final ServerCommander commander;

    XmmsClient(Context context, Client client) {
        this.context = context;
        this.client = client;
        // The commander is made before the status client connects, so neither stays null if that
        // connect throws IOException; the commander then sends nothing.
        Client statusClient = null;
        ServerCommander statusCommander = null;
        try {
            statusClient = new Client(client.getName() + "-status", client.getAddress());
            statusCommander = new ServerCommanderImpl(statusClient);
            statusClient.connect(statusClientListener);
        } catch (IOException ignored) {
        }
        this.statusClient = statusClient;
        this.statusCommander = statusCommander;
        // new Handler() binds to the constructing thread's Looper, so that thread must have one;
        // the status runnables run there.
        handler = new Handler();
        commander = new ServerCommanderImpl(this.client);
        // Reports the status the client already has, so one that connected before this constructor
        // still gets its handlers built.
        clientStatusChanged(client, client.getStatus());
        client.addClientStatusListener(this);
    }

    public void add(String url, boolean recursive) {
        // Adds to the playlist named "_active".
        add("_active", url, recursive);
    }

    public void add(String playlist, String url, boolean recursive) {
        Command<Void> add;
        if (recursive) {
            add = Playlist.radd(playlist, url);
        } else {
            add = Playlist.addUrl(playlist, url);
        }
        // Marks busy until the server answers; the shared listener releases the count on a
        // response or an error.
        commander.execute(add, BusyHandler.getInstance().gettingBusy());
    }

    @Override
    public void clientStatusChanged(final Client client, final ClientStatus status) {
        // Blocks the calling thread for at most 1000 ms until the status connection is also
        // CONNECTED. On timeout or interrupt it goes ahead anyway.
        if (status == ClientStatus.CONNECTED && statusClient.getStatus() != status) {
            try {
                synchronized (statusClientListener) {
                    statusClientListener.wait(1000);
                }
            } catch (InterruptedException ignored) {
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Handlers are built before listeners hear CONNECTED, so a listener can use
                // getPlaylist and the other getters right away.
                if (status == ClientStatus.CONNECTED) {
                    // Playback status uses the status connection; metadata and playlists use the
                    // main one.
                    playbackStatusHandler = new StatusHandler(statusCommander);
                    metadataHandler = new MetadataHandler(handler, context, commander);
                    playlistHandler = new PlaylistHandler(commander);
                    playlistHandler.registerPlaylistMonitor(playlistMonitor);
                }
                XmmsClient.this.status = status;
                for (StatusListener listener : statusListeners) {
                    listener.clientStatusChanged(status);
                }
                // Cleared only after listeners hear DISCONNECTED, so they can still reach the
                // handlers while reacting.
                if (status ==  ClientStatus.DISCONNECTED) {
                    playlistHandler = null;
                    metadataHandler = null;
                    playbackStatusHandler = null;
                }
            }
        });
    }

    public void stop() {
        commander.execute(Playback.stop(), null);
    }

    /**
     * Sends two commands in order, setting the next entry and then tickling playback; with null
     * listeners neither result is seen.
     */
    public void changeSong(int id) {
        commander.execute(Playlist.setNext(Long.valueOf(id)),null);
        commander.execute(Playback.tickle(), null);
    }

    public void changeSongRelative(int change) {
        // Same as changeSong but relative: the change is passed to setNextRelative as a Long.
        commander.execute(Playlist.setNextRelative(Long.valueOf(change)),null);
        commander.execute(Playback.tickle(), null);
    }

    public void registerBusyMonitor(BusyMonitor monitor) {
        BusyHandler.getInstance().registerMonitor(monitor);
    }

    public void unregisterBusyMonitor(BusyMonitor monitor) {
        BusyHandler.getInstance().unregisterMonitor(monitor);
    }

    public void getBrowseRoot(ResponseListener<String> responseListener) {
        // Reads the server config value "android.browse_root"; when not connected nothing is sent
        // and the listener is never called.
        commander.execute(Config.getValue("android.browse_root"), responseListener);
    }

    /**
     * Returns the proxy so the caller can cancel; it is null when not connected.
     */
    public ResponseProxy<List<Dict>> browse(String url, ResponseListener<List<Dict>> responseListener) {
        return commander.execute(Xform.browse(url), responseListener);
    }

    /**
     * These getters return null before the first CONNECTED is processed and after DISCONNECTED.
     */
    public PlaylistHandler getPlaylist() {
        return playlistHandler;
    }

    public MetadataHandler getMetadata() {
        return metadataHandler;
    }

    public StatusHandler getPlayback() {
        return playbackStatusHandler;
    }

    public ClientStatus getStatus() {
        return status;
    }

    public void removeClientStatusListener(StatusListener statusListener) {
        statusListeners.remove(statusListener);
    }

    public void addClientStatusListener(StatusListener statusListener) {
        // A new listener hears the current status first and is added after.
        statusListener.clientStatusChanged(getStatus());
        statusListeners.add(statusListener);
    }

    public void disconnect() throws IOException {
        client.disconnect();
        statusClient.disconnect();
    }

    /**
     * Sends on one Client only while it is CONNECTED; otherwise it returns null, sends nothing and
     * takes no busy count.
     */
    private static class ServerCommanderImpl implements ServerCommander {

        private final Client client;

        private ServerCommanderImpl(Client client) {
            this.client = client;
        }

        @Override
        public <T> ResponseProxy<T> execute(Command<T> command, ResponseListener<T> listener) {
            // Defaults to a result not expected to be large, so no busy status is shown.
            return execute(command, listener, false);
        }

        @Override
        public <T> ResponseProxy<T> execute(Command<T> command, ResponseListener<T> listener,
                                            boolean resultProbablyLarge) {
            ResponseProxy<T> proxy = null;
            if (client.getStatus() == ClientStatus.CONNECTED) {
                proxy = new ResponseProxy<T>(listener, resultProbablyLarge);
                client.execute(command, proxy);
            }
            return proxy;
        }

        @Override
        public <T> SignalProxy<T> execute(Signal<T> signal, SignalListener<T> listener) {
            SignalProxy<T> proxy = null;
            if (client.getStatus() == ClientStatus.CONNECTED) {
                proxy = new SignalProxy<T>(listener);
                client.execute(signal, proxy);
            }
            return proxy;
        }
    }

}
