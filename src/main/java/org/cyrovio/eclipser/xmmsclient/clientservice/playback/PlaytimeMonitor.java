/*
 * Callback receiving each new playtime value as it is reported.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.playback;

public interface PlaytimeMonitor {
    void playtimeUpdated(long playtime);
}
