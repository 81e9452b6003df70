/*
 * Android service that owns the current XmmsClient and hands it to bound components. Binding
 * starts the service and connects to the address in the intent or the last saved one. Unbinding
 * schedules a stop after 30 seconds that a rebind cancels. LocalBinder swaps in each new client
 * and passes it to registered ClientReceivers, and as a StatusListener the service saves the
 * address on CONNECTED and removes it on DISCONNECTED.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cyrovio.eclipser.client.Client;
import org.cyrovio.eclipser.client.ClientStatus;

public class XmmsClientService extends Service implements StatusListener {

    public class LocalBinder extends Binder {
        /**
         * A null client is ignored. The old client is disconnected only if it isn't already
         * DISCONNECTED; if disconnect throws, the service stays registered as its listener.
         */
        public void setClient(Client xmms2Client) {
            if (xmms2Client == null) {
                return;
            }
            if (xmmsClient != null && xmmsClient.getStatus() !=ClientStatus.DISCONNECTED) {
                try {
                    xmmsClient.disconnect();
                    xmmsClient.removeClientStatusListener(XmmsClientService.this);
                } catch (IOException ignored) {
                }
            }
            // Under the receivers lock, a receiver added by getClient at the same moment either
            // sees the new client there or is told in this loop, never both.
            synchronized (receivers) {
                xmmsClient = new XmmsClient(getApplicationContext(), xmms2Client);
                // The listener is called at once with the current status; a fresh XmmsClient still
                // reports READY, so that first call leaves the saved address unchanged.
                xmmsClient.addClientStatusListener(XmmsClientService.this);
                for (ClientReceiver receiver : receivers) {
                    receiver.clientReady(xmmsClient);
                }
            }
        }

        /**
         * Hands over the current client if there is one, then keeps the receiver for later
         * clients.
         */
        public void getClient(ClientReceiver clientReceiver) {
            synchronized (receivers) {
                if (xmmsClient != null) {
                    clientReceiver.clientReady(xmmsClient);
                }
                receivers.add(clientReceiver);
            }
        }

        public void unregisterClientReceiver(ClientReceiver clientReceiver) {
            synchronized (receivers) {
                receivers.remove(clientReceiver);
            }
        }
    }
    private final LocalBinder binder = new LocalBinder();
    private XmmsClient xmmsClient;
    private final Collection<ClientReceiver> receivers = new HashSet<ClientReceiver>();
    private final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * Set by onUnbind; onRebind cancels it.
     */
    private ScheduledFuture<?> shutdown;


    private void connect(Intent intent) {
        final String address;
        // An address in the intent takes priority over the one saved on the last connect.
        if (intent.hasExtra("address")) {
            address = intent.getStringExtra("address");
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences("persist", MODE_PRIVATE);
            address = sharedPreferences.getString("address", null);
        }
        // Reconnects only when the address differs from the current client's. A malformed URI
        // leaves the old state unchanged. The client is handed over before it connects, so its
        // XmmsClient hears CONNECTED however soon it comes.
        if (address != null && (xmmsClient == null || !xmmsClient.client.getAddress().toString().equals(address))) {
            try {
                // Named "playground", so the status connection becomes "playground-status".
                Client client = new Client("playground", new URI(address));
                binder.setClient(client);
                client.connect(null);
            } catch (IOException ignored) {
            } catch (URISyntaxException e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        startService(intent);
        connect(intent);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Rebinding follows an unbind that returned true, so the pending stop exists; cancel(true)
        // interrupts it if it is already running.
        shutdown.cancel(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true below makes later binds call onRebind, which cancels this stop.
        shutdown = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 30, TimeUnit.SECONDS);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the thread that ran the delayed stop; each service instance has its own.
        scheduler.shutdownNow();
        // The listener is removed before disconnecting, so the DISCONNECTED status doesn't remove
        // the saved address and the next start reconnects to it.
        if (xmmsClient != null && xmmsClient.getStatus() == ClientStatus.CONNECTED) {
            try {
                xmmsClient.removeClientStatusListener(this);
                xmmsClient.disconnect();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void clientStatusChanged(ClientStatus status) {
        SharedPreferences preferences = getSharedPreferences("persist", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // CONNECTED saves the address and DISCONNECTED removes it; any other status commits an
        // unchanged editor.
        if (status == ClientStatus.CONNECTED) {
            edit.putString("address", xmmsClient.client.getAddress().toString());
        } else if (status == ClientStatus.DISCONNECTED) {
            edit.remove("address");
        }
        // commit writes synchronously before returning.
        edit.commit();
    }
}
