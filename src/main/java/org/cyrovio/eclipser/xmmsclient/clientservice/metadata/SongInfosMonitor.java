/*
 * Callback telling a listener that the cached song metadata has changed.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.metadata;

public interface SongInfosMonitor {
    void songInfosUpdated();
}
