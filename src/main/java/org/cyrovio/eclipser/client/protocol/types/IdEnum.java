/*
 * Contract for constants that carry a numeric wire id and an optional payload class.
 */
package org.cyrovio.eclipser.client.protocol.types;

public interface IdEnum {
    long getId();
    Class getTypeClass();
}
