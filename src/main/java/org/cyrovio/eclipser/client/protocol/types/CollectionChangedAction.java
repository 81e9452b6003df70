/*
 * Maps each collection change kind to a fixed numeric id through IdEnum, and getTypeClass returns
 * null for every constant.
 */
package org.cyrovio.eclipser.client.protocol.types;

public enum CollectionChangedAction implements IdEnum {
    ADD(0),
    UPDATE(1),
    RENAME(2),
    REMOVE(3),
    ;

    private CollectionChangedAction(long id) {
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
