/*
 * Tests BrowserActivity against a StandInServer whose browse root is a temporary folder. connect
 * launches the app, taps the Local server entry and waits until the client knows its active
 * playlist. The first test then opens the browser from the playlist's edit mode, adds entries by
 * click and long click, and opens a directory. The second test starts the server with no folder
 * and expects a toast. connect sets the static client that entries reads, so it must run first;
 * PlaybackFragmentTest also calls it.
 */
package org.cyrovio.eclipser.xmmsclient.browser;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServerStandIn;
import org.cyrovio.eclipser.xmmsclient.R;
import org.cyrovio.eclipser.xmmsclient.app.XmmsListFragment;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import start.Host;
import xmms2.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    /**
     * Static because the static connect sets it and entries reads it; it holds the client of the
     * latest connect.
     */
    private static XmmsClient client;

    @After
    public void close() {
        server.close();
    }

    /**
     * MainActivity connected to the server through its Local server entry, the only one, once the active
     * playlist is known.
     */
    public static FragmentActivity connect(StandInServer server) throws Exception {
        // Makes the Local server entry, position 0 of the connect list, reach this server's port.
        LocalServerStandIn.install(RuntimeEnvironment.getApplication(), server.getPort());
        Host.service();
        FragmentActivity main = Host.launch();
        // Position 0 is the Local server entry; a null view and id -1 are enough for the list's
        // click listener.
        Host.list(main, R.id.connect).performItemClick(null, 0, -1);
        XmmsListFragment playlist = (XmmsListFragment) main.getSupportFragmentManager().findFragmentById(R.id.playlist);
        // The assignment inside the condition captures the client as soon as the fragment has one;
        // all three checks must pass because the tests then read getPlaylist() without null
        // checks.
        assertTrue(Host.until(() -> (client = playlist.getClient()) != null && client.getPlaylist() != null
                && client.getPlaylist().getActivePlaylistName() != null, 20000));
        return main;
    }

    /**
     * The menu shown in the action bar, or in the action mode's bar while one is open, if it has the item.
     */
    private static Menu menu(View view, int item) {
        // A menu bar counts only while shown, so the action bar hidden under an open action mode
        // is skipped; a shown bar without the item returns null instead of being searched further.
        if (view instanceof ActionMenuView && view.isShown()) {
            Menu menu = ((ActionMenuView) view).getMenu();
            return menu.findItem(item) != null ? menu : null;
        }
        Menu menu = null;
        // Depth-first search over the view tree that stops at the first child holding the item,
        // because the condition checks menu == null.
        for (int i = 0; menu == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            menu = menu(((ViewGroup) view).getChildAt(i), item);
        }
        return menu;
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // Each item is cast to String, which fits the browser's adapter of plain names.
        for (int i = 0; i < adapter.getCount(); i++) names.add((String) adapter.getItem(i));
        return names;
    }

    /**
     * True once the "Default" playlist holds exactly count entries, waiting up to 5 seconds.
     */
    private static boolean entries(int count) {
        return Host.until(() -> client.getPlaylist().getPlaylist("Default").size() == count, 5000);
    }

    @Test
    public void editModesAddItemBrowsesAndAdds() throws Exception {
        Host.music(folder.getRoot());
        server = Host.server(folder.getRoot());
        FragmentActivity main = connect(server);
        View decor = main.getWindow().getDecorView();
        // Edit opens the action mode; the wait below holds once the edit item is no longer in a
        // shown bar, so the mode's own bar, with add, is in place.
        menu(decor, R.id.edit).performIdentifierAction(R.id.edit, 0);
        assertTrue(Host.until(() -> menu(decor, R.id.edit) == null, 5000));
        menu(decor, R.id.add).performIdentifierAction(R.id.add, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get().getListView();
        // The folder gives three files and one directory; directories are listed with a trailing
        // '/'.
        assertTrue(Host.until(() -> list.getCount() == 4, 5000));
        assertEquals(asList("01 Morning.wav", "02 Noon.wav", "03 untagged.wav", "Album/"), names(list.getAdapter()));
        // Position 1 is "02 Noon.wav": one plain click adds one entry, so the count goes from 0 to
        // 1.
        list.performItemClick(null, 1, 0);
        assertTrue(entries(1));
        // A long click on position 3, "Album/", adds two entries at once, taking the count from 1
        // to 3.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
        assertTrue(entries(3));
        // A plain click on a directory opens it instead of adding it, so the list changes and the
        // count stays at 3.
        list.performItemClick(null, 3, 0);
        assertTrue(Host.until(() -> names(list.getAdapter()).equals(asList("04 Evening.wav", "cover.jpg")), 5000));
        assertTrue(entries(3));
    }

    @Test
    public void serverWithoutBrowseRootShowsTheError() throws Exception {
        // With a null folder the server has no browse root, so the browser's first listing fails.
        server = Host.server(null);
        connect(server);
        // Built without an intent: the browser starts at its default location and must still
        // report the failure as a toast.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        assertTrue(Host.until(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(0, browser.getListView().getCount());
    }
}
