/*
 * Tags each value kind with its numeric wire id and the Java class that carries its payload, and
 * Value records one of these tags for whatever its constructor received. The ids skip 8, going
 * from DICTIONARY at 7 to FLOAT at 9.
 */
package org.cyrovio.eclipser.client.protocol.types;

import java.util.List;

import org.cyrovio.eclipser.client.protocol.types.collections.MediaCollection;

public enum TypeID implements IdEnum {
    NONE(0, Void.class),
    ERROR(1, Error.class),
    INTEGER(2, Long.class),
    STRING(3, String.class),
    COLLECTION(4, MediaCollection.class),
    BINARY(5, byte[].class),
    LIST(6, List.class),
    DICTIONARY(7, Dict.class),
    FLOAT(9, Float.class),
    ;

    private TypeID(long id, Class clazz) {
        this.id = id;
        this.typeClass = clazz;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public Class getTypeClass() {
        return this.typeClass;
    }

    private final long id;
    private final Class typeClass;
}
