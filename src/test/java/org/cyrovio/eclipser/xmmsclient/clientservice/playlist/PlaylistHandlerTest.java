/*
 * Tests PlaylistHandler without a server. The ServerCommander given to it stores each listener in
 * listeners under a key built from object, command and payload. The test then plays the server by
 * looking those listeners up and calling them. answer removes a command's entry, so a command can
 * be answered only once for each time it is sent, while signal only reads an entry, so broadcast
 * listeners stay registered. The test runs an active-playlist question, an entry listing, a series
 * of change broadcasts, and a loaded broadcast for a shuffled copy.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.playlist;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyrovio.eclipser.client.commands.Command;
import org.cyrovio.eclipser.client.commands.Playlist;
import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.client.commands.Signal;
import org.cyrovio.eclipser.client.commands.SignalListener;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.Error;
import org.cyrovio.eclipser.client.protocol.types.PlaylistChangedAction;
import org.cyrovio.eclipser.client.protocol.types.Value;
import org.cyrovio.eclipser.xmmsclient.clientservice.ResponseProxy;
import org.cyrovio.eclipser.xmmsclient.clientservice.ServerCommander;
import org.cyrovio.eclipser.xmmsclient.clientservice.SignalProxy;
import org.junit.Test;

public class PlaylistHandlerTest {
    /**
     * The listeners of the requests sent, under the request's bytes; a command is answered once.
     */
    private final Map<String, Object> listeners = new HashMap<>();
    private final PlaylistHandler handler = new PlaylistHandler(new ServerCommander() {
        public <T> ResponseProxy<T> execute(Command<T> command, ResponseListener<T> listener) {
            // Arrays.toString puts the payload's contents into the key, so listing "Default" and
            // listing another name get different keys.
            listeners.put(command.object + "/" + command.command + Arrays.toString(command.payload), listener);
            return null;
        }

        public <T> ResponseProxy<T> execute(Command<T> command, ResponseListener<T> listener, boolean large) {
            return execute(command, listener);
        }

        public <T> SignalProxy<T> execute(Signal<T> signal, SignalListener<T> listener) {
            // Signals are keyed with "0" where a command has its object.
            listeners.put("0/" + signal.command + Arrays.toString(signal.payload), listener);
            return null;
        }
    });
    private final List<String> told = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> ResponseListener<T> answer(Command<T> command) {
        // Because the entry is removed, answering a command the handler has not sent again returns
        // null and fails at the call.
        return (ResponseListener<T>) listeners.remove(command.object + "/" + command.command + Arrays.toString(command.payload));
    }

    private <T> void reply(Command<T> command, Value value) {
        // convert turns the raw Value into the command's own response type before it reaches the
        // listener.
        answer(command).handleResponse(command.convert(value));
    }

    private static Value ids(long... ids) {
        List<Value> values = new ArrayList<>();
        for (long id : ids) values.add(new Value(id));
        return new Value(values);
    }

    /**
     * Uses get, not remove, so the same broadcast can be signalled any number of times.
     */
    @SuppressWarnings("unchecked")
    private <T> void signal(Signal<T> signal, Value value) {
        ((SignalListener<T>) listeners.get("0/" + signal.command + Arrays.toString(signal.payload)))
                .handleSignal(signal.convert(value));
    }

    /**
     * The varargs alternate key and value, so an odd count fails at i + 1; "name" is put last and
     * overrides any "name" among the pairs.
     */
    private void change(String name, Object... keysAndValues) {
        Dict dict = new Dict();
        for (int i = 0; i < keysAndValues.length; i += 2) dict.put((String) keysAndValues[i], Value.create(keysAndValues[i + 1]));
        dict.put("name", new Value(name));
        signal(Playlist.changedBroadcast(), new Value(dict));
    }

    @Test
    public void appliesEachKindOfChangeToTheActivePlaylist() {
        handler.registerPlaylistMonitor(new PlaylistMonitor() {
            public void playlistUpdated(String name, List<Long> entries) {
                told.add(name + entries);
            }

            public void playlistPositionUpdated(String name, int position) {
            }

            public void playlistChanged(String name, PlaylistChangedAction action, long id, int position) {
                told.add(action + " " + id + " " + position);
            }
        });
        // A failed question for the active playlist is asked again.
        answer(Playlist.currentActive()).handleError(new Error("busy"));
        // This works only because the handler sent the question again after the error, adding a
        // new entry under the same key.
        reply(Playlist.currentActive(), new Value("Default"));
        reply(Playlist.listEntries("Default"), ids(1, 2, 3));
        // Starting from [1, 2, 3]: add 4 at 3 gives [1, 2, 3, 4]; insert 5 at 0 gives [5, 1, 2, 3,
        // 4]; remove at 1 gives [5, 2, 3, 4]; move 5 from 0 to 2 gives [2, 3, 5, 4].
        change("Default", "type", 0L, "id", 4L, "position", 3L);
        change("Default", "type", 1L, "id", 5L, "position", 0L);
        // With no id in the dict the monitor hears -1, as "REMOVE -1 1" shows; type 7 below gives
        // -1 for both id and position.
        change("Default", "type", 3L, "position", 1L);
        change("Default", "type", 5L, "id", 5L, "position", 0L, "newposition", 2L);
        change("Default", "type", 7L);
        // A change to a playlist that isn't active leaves no line in told and doesn't change
        // "Default".
        change("Other", "type", 0L, "id", 9L, "position", 0L);
        assertEquals(asList(2L, 3L, 5L, 4L), handler.getPlaylist("Default"));
        // This type reaches the monitor as no change line; it makes the handler list the entries
        // again, which is why the reply below finds a listener.
        change("Default", "type", 8L);
        reply(Playlist.listEntries("Default"), ids(7));
        assertEquals(asList("Default[1, 2, 3]", "ADD 4 3", "INSERT 5 0", "REMOVE -1 1", "MOVE 5 0", "UPDATE -1 -1",
                "Default[7]"), told);
        // A shuffled copy's changes go to the copy, which stands for the playlist it was made from.
        signal(Playlist.loadedBroadcast(), new Value("_playground_shuffled.Default"));
        // The loaded copy is listed like any playlist, and getPlaylist("Default") then returns the
        // copy's entries.
        reply(Playlist.listEntries("_playground_shuffled.Default"), ids(8));
        change("_playground_shuffled.Default", "type", 0L, "id", 7L, "position", 1L);
        assertEquals(asList(8L, 7L), handler.getPlaylist("Default"));
    }
}
