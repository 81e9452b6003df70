/*
 * Callback receiving the new playback status whenever it changes.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.playback;

import org.cyrovio.eclipser.client.protocol.types.PlaybackStatus;

public interface PlaybackStatusMonitor {
    void playbackStatusChanged(PlaybackStatus status);
}
