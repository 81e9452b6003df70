package org.cyrovio.eclipser.client.protocol.types.collections;

public enum LimitType {
    POSITION,
    VALUE;
}
