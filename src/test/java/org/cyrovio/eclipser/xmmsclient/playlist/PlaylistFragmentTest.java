package org.cyrovio.eclipser.xmmsclient.playlist;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import localserver.LocalServerStandIn;
import org.cyrovio.eclipser.client.Client;
import org.cyrovio.eclipser.client.commands.Command;
import org.cyrovio.eclipser.client.commands.Playlist;
import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.xmmsclient.R;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Host;
import xmms2.StandInServer;

/**
 * The playlist screen against the XMMS2 stand-in, reached through the Local server entry; a second
 * client of the real library reads and changes the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {
    private static final String MORNING = "The Larks|Morning", NOON = "The Larks|Noon", UNTAGGED = "|03 untagged.wav",
            EVENING = "Nightjar|Evening", REAL_SPINNER = "robolectric.useRealSpinnerSelection";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private Client other;
    private FragmentActivity activity;
    private PlaylistFragment fragment;
    private DragSortListView list;

    @After
    public void close() {
        server.close();
        System.clearProperty(REAL_SPINNER);
    }

    /** Connects through the Local server entry and waits until the playlist shows its tags. */
    private void connect() throws Exception {
        // Robolectric's spinner else reports every setSelection as a new selection, which no device does.
        System.setProperty(REAL_SPINNER, "true");
        server = Host.server(folder.getRoot(), Host.music(folder.getRoot()));
        LocalServerStandIn.install(RuntimeEnvironment.getApplication(), server.getPort());
        Host.service();
        activity = Host.launch();
        Host.list(activity, R.id.connect).performItemClick(null, 0, 0);
        fragment = (PlaylistFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playlist);
        list = (DragSortListView) fragment.getListView();
        await(asList(MORNING, NOON, UNTAGGED, EVENING), this::rows);
        other = new Client("test", URI.create("tcp://127.0.0.1:" + server.getPort()));
        other.connect(null);
    }

    /** Each row as "artist|title", with "*" when its marker shows. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.artist)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.title)).getText()
                    + (row.findViewById(R.id.marker).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return rows;
    }

    private List<Object> ids() {
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) ids.add(fragment.getListAdapter().getItem(i));
        return ids;
    }

    private void await(Object expected, Callable<?> actual) throws Exception {
        Host.until(() -> {
            try {
                return expected.equals(actual.call());
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        assertEquals(expected, actual.call());
    }

    private <T> T ask(Command<T> command) throws Exception {
        CompletableFuture<T> answer = new CompletableFuture<>();
        other.execute(command, new ResponseListener<T>() {
            public void handleResponse(T response) {
                answer.complete(response);
            }

            public void handleError(org.cyrovio.eclipser.client.protocol.types.Error error) {
                answer.completeExceptionally(new AssertionError(error.reason));
            }
        });
        return answer.get(10, TimeUnit.SECONDS);
    }

    private ActionMode mode() throws Exception {
        Field field = PlaylistFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    /** Taps an item of the open action mode's menu, else of the options menu. */
    private void click(int item) throws Exception {
        if (mode() != null) mode().getMenu().performIdentifierAction(item, 0);
        else activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
        Host.idle(300);
    }

    @Test
    public void showsTagsOrFileNameMarksCurrentAndFollowsServer() throws Exception {
        connect();
        ask(Playlist.setNext(2L));
        await(asList(MORNING, NOON, UNTAGGED + "*", EVENING), this::rows);
        server.add(Host.wav(folder.newFile("05 Night.wav"), "Owls", "Night", 500).toURI().toString());
        await(asList(MORNING, NOON, UNTAGGED + "*", EVENING, "Owls|Night"), this::rows);
        ask(Playlist.removeEntry("Default", 0));
        await(asList(NOON, UNTAGGED + "*", EVENING, "Owls|Night"), this::rows);
    }

    @Test
    public void tapMakesEntryCurrent() throws Exception {
        connect();
        list.performItemClick(null, 1, 0);
        await(1L, () -> ask(Playlist.currentPosition("Default")).getLong("position"));
        await(asList(MORNING, NOON + "*", UNTAGGED, EVENING), this::rows);
    }

    @Test
    public void longPressSelectsAndDeleteRemovesFromServer() throws Exception {
        connect();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("1 selected", mode().getTitle());
        list.performItemClick(null, 2, 0);
        assertEquals("2 selected", mode().getTitle());
        click(R.id.delete);
        await(asList(NOON, EVENING), this::rows);
        assertEquals(asList(2L, 4L), ask(Playlist.listEntries("Default")));
        mode().finish();
        Host.idle(300);
        // The rows are made anew: none stays selected, none is collapsed.
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(list.getChildAt(i).getHeight() > 0 && !list.getChildAt(i).isActivated());
        }
    }

    @Test
    public void editModeCreatesAndSwitchesPlaylists() throws Exception {
        connect();
        click(R.id.edit);
        Spinner spinner = (Spinner) mode().getCustomView();
        EditText name = create("Mine");
        await("Mine", () -> ask(Playlist.currentActive()));
        await(asList("Default", "Mine", "Mine"), () -> asList(spinner.getItemAtPosition(0),
                spinner.getItemAtPosition(1), spinner.getSelectedItem()));
        assertEquals(asList(), ids());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CREATE_PLAYLIST_DIALOG"));
        name = create("Default");
        assertEquals("Playlist already exists", String.valueOf(name.getError()));
        spinner.setSelection(0);
        await("Default", () -> ask(Playlist.currentActive()));
        await(asList(MORNING, NOON, UNTAGGED, EVENING), this::rows);
    }

    private EditText create(String name) throws Exception {
        click(R.id.new_playlist);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CREATE_PLAYLIST_DIALOG")).getDialog();
        EditText field = dialog.findViewById(R.id.name);
        field.setText(name);
        dialog.findViewById(R.id.save).performClick();
        Host.idle(300);
        return field;
    }

    @Test
    public void editModeMovesRemovesShufflesAndClears() throws Exception {
        connect();
        click(R.id.edit);
        list.moveItem(0, 2);
        await(asList(2L, 3L, 1L, 4L), () -> ask(Playlist.listEntries("Default")));
        list.removeItem(1);
        await(asList(2L, 1L, 4L), () -> ask(Playlist.listEntries("Default")));
        // Shuffle copies the app's mirror of the playlist, so the removal must have reached it.
        await(asList(2L, 1L, 4L), () -> fragment.getClient().getPlaylist().getPlaylist("Default"));
        click(R.id.shuffle);
        await("_playground_shuffled.Default", () -> ask(Playlist.currentActive()));
        await(true, () -> ids().equals(ask(Playlist.listEntries("_active"))) && ids().size() == 3);
        click(R.id.unshuffle);
        await("Default", () -> ask(Playlist.currentActive()));
        await(asList(2L, 1L, 4L), this::ids);
        click(R.id.clear);
        await(asList(), () -> ask(Playlist.listEntries("Default")));
        await(asList(), this::ids);
    }
}
