/*
 * Receives active-playlist events: single-entry changes with id and position (-1 when absent),
 * whole-list reloads and position updates.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.playlist;

import java.util.List;

import org.cyrovio.eclipser.client.protocol.types.PlaylistChangedAction;

public interface PlaylistMonitor {
    void playlistChanged(String name, PlaylistChangedAction type, long id, int position);
    void playlistUpdated(String playlistName, List<Long> playlist);
    void playlistPositionUpdated(String name, int position);
}
