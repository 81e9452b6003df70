/*
 * Models one node of a collection query tree: a CollectionType plus an attributes Dict, a list of
 * ids and child operands. Most builder methods wrap this node as the first operand of a new node,
 * while apply and a set operation of the node's own type change an existing node in place, so
 * trees share nodes instead of copying them. create maps a parsed type back to the subclass that
 * models it.
 */
package org.cyrovio.eclipser.client.protocol.types.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyrovio.eclipser.client.protocol.types.CollectionType;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.Value;

public class MediaCollection {
    /**
     * A single shared instance, returned by create for every UNIVERSE type while ignoring the
     * parts passed in, so any change to its lists is seen by every user.
     */
    public static final MediaCollection UNIVERSE =
        new MediaCollection(CollectionType.UNIVERSE);

    public final CollectionType type;
    protected final Dict attributes;
    protected final List<Long> idlist;
    protected final List<MediaCollection> operands;

    /**
     * Keeps the given Dict and lists by reference, and the getters below return them directly, so
     * callers can change the node.
     */
    MediaCollection(final CollectionType type,
                    final Dict attributes,
                    final List<Long> idlist,
                    final List<MediaCollection> operands) {
        this.type = type;
        this.attributes = attributes;
        this.idlist = idlist;
        this.operands = operands;
    }

    /**
     * Starts with empty mutable containers that the builder methods fill.
     */
    MediaCollection(CollectionType type) {
        this.type = type;
        this.attributes = new Dict();
        this.idlist = new ArrayList<Long>();
        this.operands = new ArrayList<MediaCollection>();
    }

    public Dict getAttributes() {
        return attributes;
    }

    public List<MediaCollection> getOperands() {
        return operands;
    }

    public List<Long> getIdlist() {
        return idlist;
    }

    /**
     * Replaces any earlier operand of the filter with this collection and returns that same filter
     * object, so applying one Filter to two collections leaves it pointing only at the second.
     */
    public MediaCollection apply(Filter filter) {
        filter.operands.clear();
        filter.operands.add(this);
        return filter;
    }

    public MediaCollection complement() {
        MediaCollection complement = new MediaCollection(CollectionType.COMPLEMENT);
        complement.operands.add(this);
        return complement;
    }

    public MediaList order(Direction direction, Collation collation,
                                   OrderType type, String field) {
        // Only ID or RANDOM ordering may omit the field, and a null type counts as VALUE. Example:
        // order(ASC, null, null, null) throws, while order(null, null, OrderType.RANDOM, null)
        // succeeds with only the type "random".
        if ((type == null || type == OrderType.VALUE) && field == null) {
            throw new IllegalArgumentException("Ordering by value requires a field");
        }
        
        MediaList ordered = new MediaList(CollectionType.ORDER);
        ordered.operands.add(this);
        if (direction != null) {
            // The direction and collation keep their upper-case names, such as "DESC", while the
            // type is lower-cased.
            ordered.attributes.put("direction", new Value(direction.toString()));
        }
        if (collation != null) {
            ordered.attributes.put("collation", new Value(collation.toString()));
        }
        if (type != null) {
            ordered.attributes.put("type", new Value(type.toString().toLowerCase()));
        }
        if (field != null) {
            ordered.attributes.put("field", new Value(field));
        }
        
        return ordered;
    }

    public MediaCollection intersection(MediaCollection... collections) {
        return createSetOperation(CollectionType.INTERSECTION, collections);
    }

    public MediaCollection union(MediaCollection... collections) {
        return createSetOperation(CollectionType.UNION, collections);
    }

    /**
     * If this node is already the requested operation, the new operands are appended to it and it
     * is returned. Example: a.union(b) makes a UNION with operands a and b, and a following
     * union(c) on that node appends c, giving one UNION of a, b and c instead of nesting.
     */
    private MediaCollection createSetOperation(CollectionType operationType, MediaCollection[] collections)
    {
        MediaCollection operation = this;
        if (type == operationType)
            Collections.addAll(operands, collections);
        else {
            operation = new MediaCollection(operationType);
            operation.operands.add(this);
            Collections.addAll(operation.operands, collections);
        }
        return operation;
    }
    
    public MediaCollection mediaSet() {
        MediaCollection mediaSet = new MediaCollection(CollectionType.MEDIASET);
        mediaSet.operands.add(this);
        return mediaSet;
    }

    public static MediaCollection create(final CollectionType type,
                                         final Dict attributes,
                                         final List<Long> idlist,
                                         final List<MediaCollection> operands) {
        // A null type throws NullPointerException at the switch.
        switch (type) {
            case REFERENCE:
                return new Reference(type, attributes, idlist, operands);
            case UNIVERSE:
                return UNIVERSE;
            case UNION:
            case INTERSECTION:
            case MEDIASET:
            case COMPLEMENT:
                return new MediaCollection(type, attributes, idlist, operands);
            case HAS:
            case MATCH:
            case TOKEN:
            case EQUALS:
            case NOTEQUAL:
            case SMALLER:
            case SMALLEREQ:
            case GREATER:
            case GREATEREQ:
                return new Filter(type, attributes, idlist, operands);
            case ORDER:
            case LIMIT:
            case IDLIST:
                return new MediaList(type, attributes, idlist, operands); 
        }
    
        // Reached for no current CollectionType, since each of the 18 constants has a case above.
        throw new IllegalArgumentException();
    }
}
