/*
 * Builds the Command and Signal values for the collection object: listing and saving named
 * collections, querying one with a fetch specification, and the changed broadcast.
 */
package org.cyrovio.eclipser.client.commands;

import java.util.List;

import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.Value;
import org.cyrovio.eclipser.client.protocol.types.collections.MediaCollection;

/**
 * Object 6, COLLECTION. Namespaces are "Collections" and "Playlists".
 */
public final class Collection {
    private static final int OBJECT = 6;

    private Collection() {
    }

    /**
     * Each element of the reply list is turned into a Java String, in the order received.
     */
    public static Command<List<String>> list(String namespace) {
        return new Command<List<String>>(OBJECT, 33, Command.listOf(Command.STRING), namespace);
    }

    /**
     * Stores the collection under name in namespace; the reply carries no value.
     */
    public static Command<Void> save(String name, String namespace, MediaCollection collection) {
        return new Command<Void>(OBJECT, 34, Command.NONE, name, namespace, collection);
    }

    /**
     * The reply's shape follows the fetch specification, so it is handed on as it came.
     */
    public static Command<Value> query(MediaCollection collection, Dict fetchSpecification) {
        return new Command<Value>(OBJECT, 38, new Command.Converter<Value>() {
            @Override
            public Value convert(Value value) {
                return value;
            }
        }, collection, fetchSpecification);
    }

    /**
     * Each event arrives as a Dict and stays registered until disconnect.
     */
    public static Signal<Dict> changedBroadcast() {
        return Signal.broadcast(12, Command.DICT);
    }
}
