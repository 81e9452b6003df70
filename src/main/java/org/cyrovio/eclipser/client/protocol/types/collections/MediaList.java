/*
 * The subclass used for ORDER, LIMIT and IDLIST nodes. limit wraps this list in a new LIMIT node,
 * and idList builds a leaf node from explicit ids and optional extra attributes.
 */
package org.cyrovio.eclipser.client.protocol.types.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.cyrovio.eclipser.client.protocol.types.CollectionType;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.Value;

public class MediaList extends MediaCollection {
    protected MediaList(CollectionType type) {
        super(type);
    }

    public MediaList limit(long start, long length, LimitType type, String... fields) {
        MediaList limited = new MediaList(CollectionType.LIMIT);
        // Example: limit(10, 5, null) stores start 10 and length 5 through autoboxing, and stores
        // no type key.
        limited.attributes.put("start", new Value(start));
        limited.attributes.put("length", new Value(length));
        if (type != null)
            limited.attributes.put("type", new Value(type.toString().toLowerCase()));
        // An omitted varargs list arrives as an empty array, not null, so an empty fields list is
        // stored unless null is passed explicitly.
        if (fields != null)
            limited.attributes.put("fields", new Value(Arrays.asList(fields)));
        limited.operands.add(this);
        return limited;
    }

    public static MediaList idList(Long... idlist) {
        // Sets neither a list type nor extra attributes, so only the ids are stored.
        return idList(null, Arrays.asList(idlist), null);
    }

    public static MediaList idList(IdListType type, Collection<Long> idlist,
                                   Map<String, Value> attributes) {
        MediaList list = new MediaList(CollectionType.IDLIST);
        if (idlist != null)
            list.idlist.addAll(idlist);
        if (type != null)
            list.attributes.put("type", new Value(type.toString().toLowerCase()));
        // Extra attributes are copied in after the type, so an entry keyed "type" replaces the
        // value set from the IdListType.
        if (attributes != null)
            list.attributes.putAll(attributes);

        return list;
    }

    MediaList(final CollectionType type,
              final Dict attributes,
              final List<Long> idlist,
              final List<MediaCollection> operands)
    {
        super(type, attributes, idlist, operands);
    }
}
