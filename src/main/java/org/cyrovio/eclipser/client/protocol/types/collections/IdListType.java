package org.cyrovio.eclipser.client.protocol.types.collections;

public enum IdListType {
    LIST,
    QUEUE,
    PSHUFFLE;
}
