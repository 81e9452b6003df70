/*
 * Assigns the wire ids 0 to 2 to the plugin categories, and getTypeClass returns null for each.
 */
package org.cyrovio.eclipser.client.protocol.types;

public enum PluginType implements IdEnum {
    ALL(0),
    OUTPUT(1),
    XFORM(2),
    ;

    private PluginType(long id) {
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
