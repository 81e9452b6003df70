/*
 * Numbers the 18 collection node kinds from 0 to 17 for IdEnum lookup, and MediaCollection.create
 * switches on these constants to pick the Java class that models each node.
 */
package org.cyrovio.eclipser.client.protocol.types;

public enum CollectionType implements IdEnum {
    REFERENCE(0),
    UNIVERSE(1),
    UNION(2),
    INTERSECTION(3),
    COMPLEMENT(4),
    HAS(5),
    MATCH(6),
    TOKEN(7),
    EQUALS(8),
    NOTEQUAL(9),
    SMALLER(10),
    SMALLEREQ(11),
    GREATER(12),
    GREATEREQ(13),
    ORDER(14),
    LIMIT(15),
    MEDIASET(16),
    IDLIST(17),
    ;

    private CollectionType(long id) {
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
