/*
 * A collection node that names a stored playlist or collection by putting a namespace string and a
 * reference string in its attributes.
 */
package org.cyrovio.eclipser.client.protocol.types.collections;

import java.util.List;

import org.cyrovio.eclipser.client.protocol.types.CollectionType;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.Value;

public class Reference extends MediaCollection {
    private static final String NAMESPACE_ATTRIBUTE = "namespace";
    private static final String REFERENCE_ATTRIBUTE = "reference";

    /**
     * The namespace is "Playlists" here and "Collections" below, and it is the only difference
     * between the two factories.
     */
    public static Reference playlist(String reference) {
        return new Reference("Playlists", reference);
    }

    public static Reference collection(String reference) {
        return new Reference("Collections", reference);
    }

    private Reference(String namespace, String reference) {
        super(CollectionType.REFERENCE);
        setNamespace(namespace);
        setReference(reference);
    }

    /**
     * These public setters overwrite the attribute in place, so a Reference can be changed after
     * it is created, and a null argument is stored as a STRING Value that holds null.
     */
    public void setNamespace(String value) {
        attributes.put(NAMESPACE_ATTRIBUTE, new Value(value));
    }

    public void setReference(String value) {
        attributes.put(REFERENCE_ATTRIBUTE, new Value(value));
    }

    /**
     * Package-private constructor for MediaCollection.create, which keeps the parsed attributes as
     * given.
     */
    Reference(final CollectionType type,
              final Dict attributes,
              final List<Long> idlist,
              final List<MediaCollection> operands) {
        super(type, attributes, idlist, operands);
    }
}
