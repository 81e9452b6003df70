/*
 * Builds leaf filter nodes of a collection query. Each static factory picks a CollectionType, and
 * the constructors store field, value, type, collation and source preference as string Value
 * entries in the inherited attributes Dict. A new filter starts with no operand, and
 * MediaCollection.apply later sets the collection it narrows. The package-private four-argument
 * constructor lets MediaCollection.create rebuild a filter from parts that are already parsed.
 */
package org.cyrovio.eclipser.client.protocol.types.collections;

import java.util.Arrays;
import java.util.List;

import org.cyrovio.eclipser.client.protocol.types.CollectionType;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.Value;

public class Filter extends MediaCollection {
    /**
     * The setters run on the fresh, empty Dict made by super(collectionType), so their remove
     * branches have nothing to remove here, and a null argument just leaves its key out.
     */
    private Filter(CollectionType collectionType, String field, String value, FilterType type,
                   Collation collation, String[] sourcePreference) {
        super(collectionType);
        setType(type);
        setField(field);
        setValue(value);
        setCollation(collation);
        setSourcePreference(sourcePreference);
    }

    /**
     * Used for HAS, which takes only a field, so value, type and collation are null and stay
     * absent.
     */
    private Filter(CollectionType collectionType, String field, String[] sourcePreference) {
        this(collectionType, field, null, null, null, sourcePreference);
    }

    /**
     * Used for TOKEN, which takes no FilterType.
     */
    private Filter(CollectionType collectionType, String field, String value, Collation collation,
                  String[] sourcePreference) {
        this(collectionType, field, value, null, collation, sourcePreference);
    }

    public static Filter has(String field, String... sourcePreference) {
        return new Filter(CollectionType.HAS, field, sourcePreference);
    }

    /**
     * Shorthand with no FilterType and no collation, so neither key is stored.
     */
    public static Filter match(String field, String value, String... sourcePreference) {
        return match(field, value, null, null, sourcePreference);
    }
    
    public static Filter match(String field, String value, FilterType type, Collation collation,
                               String... sourcePreference) {
        // The assert is checked only when assertions are enabled with -ea, and otherwise NATCOLL
        // is stored like any other collation.
        assert (collation != Collation.NATCOLL); // NATCOLL is not allowed for MATCH
        return new Filter(CollectionType.MATCH, field, value, type, collation, sourcePreference);
    }

    public static Filter token(String field, String value, String... sourcePreference) {
        return token(field, value, null, sourcePreference);
    }

    public static Filter token(String field, String value, Collation collation, String... sourcePreference) {
        return new Filter(CollectionType.TOKEN, field, value, collation, sourcePreference);
    }

    /**
     * The comparison factories eq through gteq differ only in the CollectionType they set, and a
     * null type or collation leaves that key absent.
     */
    public static Filter eq(String field, String value, FilterType type, Collation collation,
                            String... sourcePreference) {
        return new Filter(CollectionType.EQUALS, field, value, type, collation, sourcePreference);
    }

    public static Filter neq(String field, String value, FilterType type, Collation collation,
                             String... sourcePreference) {
        return new Filter(CollectionType.NOTEQUAL, field, value, type, collation, sourcePreference);
    }

    public static Filter lt(String field, String value, FilterType type, Collation collation,
                            String... sourcePreference) {
        return new Filter(CollectionType.SMALLER, field, value, type, collation, sourcePreference);
    }

    public static Filter lteq(String field, String value, FilterType type, Collation collation,
                              String... sourcePreference) {
        return new Filter(CollectionType.SMALLEREQ, field, value, type, collation, sourcePreference);
    }

    public static Filter gt(String field, String value, FilterType type, Collation collation,
                            String... sourcePreference) {
        return new Filter(CollectionType.GREATER, field, value, type, collation, sourcePreference);
    }

    public static Filter gteq(String field, String value, FilterType type, Collation collation,
                              String... sourcePreference) {
        return new Filter(CollectionType.GREATEREQ, field, value, type, collation, sourcePreference);
    }

    private void setType(FilterType type) {
        if (type != null) {
            // Example: FilterType.ID is stored as the string "id".
            attributes.put("type", new Value(type.toString().toLowerCase()));
        } else {
            attributes.remove("type");
        }
    }

    private void setValue(String value) {
        if (value != null) {
            attributes.put("value", new Value(value));
        }
    }

    private void setField(String field) {
        if (field != null) {
            attributes.put("field", new Value(field));
        } else {
            attributes.remove("field");
        }
    }

    /**
     * An empty varargs array, as when no preference is passed, counts like null and stores no key.
     * Otherwise Arrays.asList wraps the array, so the Value holds a fixed-size List view of that
     * same array.
     */
    private void setSourcePreference(String[] sourcePreference) {
        if (sourcePreference != null && sourcePreference.length > 0) {
            attributes.put("source-preference", new Value(Arrays.asList(sourcePreference)));
        } else {
            attributes.remove("source-preference");
        }
    }

    private void setCollation(Collation collation) {
        if (collation != null) {
            // The collation keeps its upper-case constant name, such as "NOCASE", while the type
            // is lower-cased.
            attributes.put("collation", new Value(collation.toString()));
        } else {
            attributes.remove("collation");
        }
    }

    /**
     * Takes the parts as given, without the setters' null handling, for use by
     * MediaCollection.create.
     */
    Filter(final CollectionType type,
           final Dict attributes,
           final List<Long> idlist,
           final List<MediaCollection> operands) {
        super(type, attributes, idlist, operands);
    }
}
