// Stand-in for the local server app (package org.cyrovio.server), for runs and tests: what its
// START_SERVICE service does for LocalConnector, answering message 1 with the XMMS2 address.
package localserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class LocalServerStandIn {
    public static final String PACKAGE = "org.cyrovio.server";
    private static final int MSG_START = 1;

    private final Messenger messenger;

    /**
     * Answers on the main looper, with the address of an XMMS2 server on 127.0.0.1 at that port.
     */
    public LocalServerStandIn(final int port) {
        messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != MSG_START || msg.replyTo == null) return;
                Message reply = Message.obtain(null, MSG_START);
                Bundle data = new Bundle();
                data.putString("address", "tcp://127.0.0.1:" + port);
                reply.setData(data);
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    /**
     * Marks the package installed and answers LocalConnector's bind with this stand-in's binder.
     */
    public static void install(Application application, int port) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(info);
        LocalServerStandIn server = new LocalServerStandIn(port);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PACKAGE + ".START_SERVICE").setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".ServerService"), server.messenger.getBinder());
    }
}
