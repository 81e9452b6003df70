/*
 * Callback receiving the new current song id whenever it changes.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.playback;

public interface CurrentIdMonitor {
    void currentIdChanged(long newCurrentId);
}
