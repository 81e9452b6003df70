/*
 * Receives the visible playlist names after every collection change.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.playlist;

import java.util.Set;

public interface PlaylistNamesMonitor {
    void newSetOfPlaylistNames(Set<String> playlistNames);
}
