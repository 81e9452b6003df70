package org.cyrovio.eclipser.client.protocol.types.collections;

public enum FilterType {
    VALUE,
    ID,
}
