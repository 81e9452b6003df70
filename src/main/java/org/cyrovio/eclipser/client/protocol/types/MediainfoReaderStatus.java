/*
 * Gives the two reader states the ids 0 and 1 through IdEnum, and getTypeClass returns null for
 * both.
 */
package org.cyrovio.eclipser.client.protocol.types;

public enum MediainfoReaderStatus implements IdEnum {
    IDLE(0),
    RUNNING(1),
    ;

    private MediainfoReaderStatus(long id) {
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
