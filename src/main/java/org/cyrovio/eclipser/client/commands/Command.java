/*
 * Holds a server call as an object id, a command id and a payload that is serialized once, at
 * construction, plus a Converter that turns the reply Value into T. The shared converters and
 * listOf are reused by the command classes of this package. Client sends the three public fields
 * and calls convert on the reply.
 */
package org.cyrovio.eclipser.client.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyrovio.eclipser.client.protocol.ValueCodec;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.Value;

/**
 * A method call on a server object. The arguments are serialized at construction, so the caller may
 * change them right after; the reply is turned into T by the converter.
 */
public class Command<T> {
    public interface Converter<T> {
        T convert(Value value);
    }

    /**
     * Ignores the reply, so commands without a result give null.
     */
    static final Converter<Void> NONE = new Converter<Void>() {
        @Override
        public Void convert(Value value) {
            return null;
        }
    };
    static final Converter<Long> LONG = new Converter<Long>() {
        @Override
        public Long convert(Value value) {
            return value.getLong();
        }
    };
    static final Converter<String> STRING = new Converter<String>() {
        @Override
        public String convert(Value value) {
            return value.getString();
        }
    };
    static final Converter<Dict> DICT = new Converter<Dict>() {
        @Override
        public Dict convert(Value value) {
            return value.getDict();
        }
    };

    /**
     * Converts each element with element, keeping order; an empty reply list gives an empty
     * ArrayList.
     */
    static <E> Converter<List<E>> listOf(final Converter<E> element) {
        return new Converter<List<E>>() {
            @Override
            public List<E> convert(Value value) {
                List<E> list = new ArrayList<E>();
                for (Value item : value.getList()) {
                    list.add(element.convert(item));
                }
                return list;
            }
        };
    }

    public final int object;
    public final int command;
    /**
     * The tagged argument list, ready to follow the message header.
     */
    public final byte[] payload;
    private final Converter<T> converter;

    /**
     * The arguments are written as one LIST Value; any argument ValueCodec cannot write fails
     * here, at construction, as an IOException wrapped in IllegalArgumentException.
     */
    public Command(int object, int command, Converter<T> converter, Object... arguments) {
        this.object = object;
        this.command = command;
        this.converter = converter;
        this.payload = serialize(arguments);
    }

    /**
     * A NONE reply gives null whatever T is.
     */
    public T convert(Value value) {
        return value == null ? null : converter.convert(value);
    }

    static byte[] serialize(Object... arguments) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Even with no arguments this writes a LIST with zero elements, so the payload is
            // never empty.
            ValueCodec.write(new DataOutputStream(bytes), new Value(Arrays.asList(arguments)));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return bytes.toByteArray();
    }
}
