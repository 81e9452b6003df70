/*
 * Numbers the two seek modes 1 and 2, so each id is its ordinal plus one, and no payload class is
 * given.
 */
package org.cyrovio.eclipser.client.protocol.types;

public enum SeekMode implements IdEnum {
    RELATIVE(1),
    ABSOLUTE(2),
    ;

    private SeekMode(long id) {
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
