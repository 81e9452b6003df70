/*
 * Builds the dict that asks the server for metadata. Each setter stores one part and returns this
 * so calls can be chained, and build writes only the parts that were set, under their protocol
 * keys.
 */
package org.cyrovio.eclipser.client.protocol.fetchspecification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.Value;

/**
 * Builds {"type": "metadata", "get": [...], "fields": [...], "aggregate": ...}; parts never set are
 * left out, so the server's defaults apply.
 */
public class MetadataSpecification {
    /**
     * Holds the lower-cased enum names, so Get.FIELD is stored as "field"; Locale.ENGLISH keeps
     * that lowering the same on every device locale.
     */
    private List<String> get;
    private List<String> fields;
    private Aggregate aggregate;

    /**
     * Package-private, so instances are made only from inside this package.
     */
    MetadataSpecification() {
    }

    /**
     * Each call replaces the earlier list. A call with no arguments still sets an empty list,
     * which build then sends, while a list never set is left out.
     */
    public MetadataSpecification get(Get... get) {
        this.get = new ArrayList<String>();
        for (Get item : get) {
            this.get.add(item.toString().toLowerCase(Locale.ENGLISH));
        }
        return this;
    }

    public MetadataSpecification fields(String... fields) {
        // Arrays.asList gives a fixed-size list backed by the caller's array, so later writes to
        // that array show up in the list.
        this.fields = Arrays.asList(fields);
        return this;
    }

    public MetadataSpecification aggregate(Aggregate aggregate) {
        this.aggregate = aggregate;
        return this;
    }

    public Dict build() {
        Dict specification = new Dict();
        specification.put("type", new Value("metadata"));
        if (get != null) {
            specification.put("get", new Value(get));
        }
        if (fields != null) {
            specification.put("fields", new Value(fields));
        }
        if (aggregate != null) {
            // Sent the same way as get, as the lower-case enum name.
            specification.put("aggregate", new Value(aggregate.toString().toLowerCase(Locale.ENGLISH)));
        }
        return specification;
    }
}
