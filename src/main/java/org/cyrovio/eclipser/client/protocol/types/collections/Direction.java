package org.cyrovio.eclipser.client.protocol.types.collections;

public enum Direction {
    ASC,DESC;
}
