/*
 * Drives ConnectFragment in the launched main activity. Position 0 of its server list is the Local
 * server entry, and saved servers follow from position 1. Tests add, edit and delete servers
 * through the options menu and context-menu dialogs. Other tests tap entries that point to
 * StandInServer, to a port with nothing listening, or to both in turn, and check the action bar's
 * progress circle, toasts and the playlist. start must run first, because info, save, tap,
 * contextMenu and progress all read activity or servers.
 */
package org.cyrovio.eclipser.xmmsclient.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import android.support.v4.app.FragmentActivity;

import java.net.ServerSocket;
import java.net.URI;

import localserver.LocalServerStandIn;
import org.cyrovio.eclipser.xmmsclient.R;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import start.Host;
import xmms2.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private FragmentActivity activity;
    private ListView servers;

    @After
    public void close() {
        if (server != null) server.close();
    }

    @Test
    public void addRefusesEmptyNameAndBadAddressThenSavesWithDefaultPort() throws Exception {
        start();
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.add, 0));
        Host.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.name), address = dialog.findViewById(R.id.address);
        // With the name empty and a space in the address, the save click sets an error on both
        // fields and saves nothing, so only the Local entry remains.
        address.setText("bad host");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(activity.getString(R.string.name_empty_error), String.valueOf(name.getError()));
        assertEquals(activity.getString(R.string.address_error), String.valueOf(address.getError()));
        assertEquals(1, servers.getAdapter().getCount());
        name.setText("Home");
        address.setText("myhost");
        dialog.findViewById(R.id.save).performClick();
        Host.idle(100);
        assertFalse(dialog.isShowing());
        assertEquals("Home", info(1).getTitle());
        assertEquals("tcp://myhost:9667", info(1).getUri().toString());
    }

    @Test
    public void editAndDeleteThroughContextMenu() throws Exception {
        start();
        save("Home", "tcp://home:9667");
        save("Work", "tcp://work:9667");
        // In the context menu item 0 edits and item 1 deletes; the edit dialog opens filled with
        // the entry's values.
        contextMenu(1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.name);
        assertEquals("Home", name.getText().toString());
        name.setText("Attic");
        dialog.findViewById(R.id.save).performClick();
        Host.idle(100);
        // Still three rows (Local, Attic, Work): editing replaces the entry in place.
        assertEquals(3, servers.getAdapter().getCount());
        assertEquals("Attic", info(1).getTitle());
        // Deleting Work at position 2 needs the confirmation's positive button, leaving Local and
        // Attic.
        contextMenu(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals(2, servers.getAdapter().getCount());
        assertEquals("Attic", info(1).getTitle());
    }

    @Test
    public void tappingSavedServerFillsPlaylist() throws Exception {
        server = Host.server(folder.getRoot(), Host.music(folder.getRoot()));
        start();
        save("Stand-in", "tcp://127.0.0.1:" + server.getPort());
        tap(1);
        assertPlaylistFills();
    }

    @Test
    public void tappingServerWithNothingThereShowsErrorAndStopsProgress() throws Exception {
        // Binding port 0 picks a free port; closing it at once leaves a port where a connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        start();
        save("Nowhere", "tcp://127.0.0.1:" + closed.getLocalPort());
        tap(1);
        // The progress circle shows as soon as the tap is made, then must hide within 10 seconds,
        // with the connection error as the latest toast.
        assertTrue(progress().isShown());
        assertTrue(Host.until(() -> progress().getVisibility() == View.GONE, 10000));
        assertEquals(activity.getString(R.string.error_connecting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingLocalServerFillsPlaylist() throws Exception {
        server = Host.server(folder.getRoot(), Host.music(folder.getRoot()));
        LocalServerStandIn.install(RuntimeEnvironment.getApplication(), server.getPort());
        start();
        assertEquals(activity.getString(R.string.local_server), info(0).getTitle());
        tap(0);
        assertPlaylistFills();
    }

    @Test
    public void tappingAnotherServerBeforeLocalAnswersLeavesLocalUnconnected() throws Exception {
        server = Host.server(folder.getRoot(), Host.music(folder.getRoot()));
        LocalServerStandIn.install(RuntimeEnvironment.getApplication(), server.getPort());
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        start();
        save("Nowhere", "tcp://127.0.0.1:" + closed.getLocalPort());
        // Local is tapped, then Nowhere before Local has connected; the later tap wins, so the
        // playlist must stay empty.
        tap(0);
        tap(1);
        assertTrue(Host.until(() -> progress().getVisibility() == View.GONE, 10000));
        ListView playlist = Host.list(activity, R.id.playlist);
        // assertFalse expects this 3-second wait to run out with no rows.
        assertFalse(Host.until(() -> playlist.getAdapter().getCount() > 0, 3000));
    }

    @Test
    public void localServerNotInstalledDoesNothing() throws Exception {
        start();
        // Without LocalServerStandIn installed, entry 0 reads as unavailable and tapping it starts
        // no progress.
        assertEquals(activity.getString(R.string.local_server_not_available), info(0).getTitle());
        tap(0);
        assertFalse(progress().isShown());
    }

    private void start() throws Exception {
        Host.service();
        activity = Host.launch();
        servers = Host.list(activity, R.id.connect);
    }

    private ConnectionInfo info(int position) {
        return (ConnectionInfo) servers.getAdapter().getItem(position);
    }

    /**
     * Calls the fragment's save directly, without the dialog, using 0 for the second
     * ConnectionInfo argument.
     */
    private void save(String title, String address) throws Exception {
        ((ConnectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.connect))
                .save(new ConnectionInfo(title, 0, new URI(address)));
        Host.idle(100);
    }

    private void tap(int position) {
        // Passes the row's view and id, as a real tap would.
        servers.performItemClick(servers.getChildAt(position), position, servers.getAdapter().getItemId(position));
    }

    private void contextMenu(int position, int item) {
        assertTrue(servers.showContextMenuForChild(servers.getChildAt(position)));
        Host.idle(100);
        // The context menu appears as an AlertDialog whose items are clicked by index.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        Host.idle(100);
    }

    private View progress() {
        // The progress circle is looked up by name in the android package.
        return activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("progress_circular", "id", "android"));
    }

    private void assertPlaylistFills() {
        ListView playlist = Host.list(activity, R.id.playlist);
        // Passes once the playlist shows four rows, waiting up to 20 seconds.
        assertTrue(Host.until(() -> playlist.getAdapter().getCount() == 4, 20000));
    }
}
