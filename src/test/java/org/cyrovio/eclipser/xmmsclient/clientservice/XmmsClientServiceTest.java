/*
 * Checks that XmmsClientService saves the address of an offered client under "address" in the
 * "persist" preferences. A later bind that offers no client reconnects to that address, and
 * disconnect removes the key. Each bind builds a new service through Robolectric and reads the
 * client that getClient hands to its callback.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URI;

import org.cyrovio.eclipser.client.Client;
import org.cyrovio.eclipser.client.ClientStatus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Host;
import xmms2.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class XmmsClientServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @After
    public void close() {
        if (server != null) server.close();
    }

    @Test
    public void reconnectsToLastAddressWhenBoundAgainAndForgetsItOnDisconnect() throws Exception {
        server = Host.server(folder.getRoot());
        String address = "tcp://127.0.0.1:" + server.getPort();
        SharedPreferences persist = RuntimeEnvironment.getApplication().getSharedPreferences("persist", Context.MODE_PRIVATE);
        Client offered = new Client("playground", new URI(address));
        offered.connect(null);
        // ConnectFragment offers a client once it is connected.
        assertTrue(Host.until(() -> offered.getStatus() == ClientStatus.CONNECTED, 10000));
        // The first service adopts the offered client and saves its address.
        XmmsClient first = bind(offered);
        assertTrue(Host.until(() -> first.getStatus() == ClientStatus.CONNECTED, 10000));
        assertEquals(address, persist.getString("address", null));

        // A new service with no client offered must rebuild one from the saved address.
        XmmsClient again = bind(null);
        assertNotNull(again);
        assertTrue(Host.until(() -> again.getStatus() == ClientStatus.CONNECTED, 10000));
        assertEquals(address, again.client.getAddress().toString());
        again.disconnect();
        // The key's removal is waited for rather than checked at once.
        assertTrue(Host.until(() -> !persist.contains("address"), 10000));
    }

    /**
     * Binds a new service, as a fresh start of the app does, and offers it the client if one is given.
     */
    private static XmmsClient bind(Client client) {
        Application application = RuntimeEnvironment.getApplication();
        XmmsClientService service = Robolectric.buildService(XmmsClientService.class).create().get();
        XmmsClientService.LocalBinder binder =
                (XmmsClientService.LocalBinder) service.onBind(new Intent(application, XmmsClientService.class));
        binder.setClient(client);
        XmmsClient[] ready = new XmmsClient[1];
        // The array cell lets the callback store its argument; it is read right after getClient
        // returns, so it stays null unless the callback has run by then.
        binder.getClient(xmmsClient -> ready[0] = xmmsClient);
        return ready[0];
    }
}
