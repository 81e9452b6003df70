/*
 * Callback that receives an XmmsClient once the service has one.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

public interface ClientReceiver {

    void clientReady(XmmsClient xmmsClient);
}
