/*
 * Callback for busy status: true when work starts, false when all is done.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

public interface BusyMonitor {

    public abstract void busyStatus(boolean busy);
}
