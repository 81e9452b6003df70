/*
 * Callback that takes the absolute path of a cover art file once it is available.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice.metadata;

public interface CoverArtReceiver {
    void artAvailable(String absolutePath);
}
