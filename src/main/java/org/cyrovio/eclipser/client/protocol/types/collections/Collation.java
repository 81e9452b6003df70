package org.cyrovio.eclipser.client.protocol.types.collections;

public enum Collation {
    NOCASE,BINARY,NATCOLL;
}
