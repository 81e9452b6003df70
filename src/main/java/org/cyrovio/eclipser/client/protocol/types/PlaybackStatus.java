/*
 * Assigns the ids 0, 1 and 2 to the stop, play and pause states, and getTypeClass returns null for
 * all three.
 */
package org.cyrovio.eclipser.client.protocol.types;

public enum PlaybackStatus implements IdEnum {
    STOP(0),
    PLAY(1),
    PAUSE(2),
    ;

    private PlaybackStatus(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public Class getTypeClass() {
        return null;
    }

    private final long id;
}
