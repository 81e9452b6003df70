/*
 * Numbers playlist change kinds from 0 to 8 for IdEnum lookup. Ids come from the constructor
 * argument, not the ordinal, so removing a deprecated constant would not shift the ids of the
 * others.
 */
package org.cyrovio.eclipser.client.protocol.types;

public enum PlaylistChangedAction implements IdEnum {
    ADD(0),
    INSERT(1),
    @Deprecated SHUFFLE(2),
    REMOVE(3),
    @Deprecated CLEAR(4),
    MOVE(5),
    @Deprecated SORT(6),
    UPDATE(7),
    REPLACE(8),
    ;

    private PlaylistChangedAction(long id) {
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
