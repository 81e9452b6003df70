package org.cyrovio.eclipser.client.protocol.types.collections;

public enum OrderType {
VALUE, ID, RANDOM;
}
