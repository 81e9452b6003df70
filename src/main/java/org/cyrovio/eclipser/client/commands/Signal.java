package org.cyrovio.eclipser.client.commands;

import org.cyrovio.eclipser.client.protocol.types.Value;

/**
 * A request for events of one id (object 0): a broadcast (command 33) delivers every event until
 * disconnect, a signal (command 32) delivers one event and is asked for again while the listener
 * returns a delay above 0.
 */
public class Signal<T> {
    public static final int SIGNAL = 32;
    public static final int BROADCAST = 33;

    public final int command;
    public final byte[] payload;
    private final Command.Converter<T> converter;

    Signal(int command, long id, Command.Converter<T> converter) {
        this.command = command;
        this.converter = converter;
        // Built once and reused unchanged for every re-request of a signal.
        this.payload = Command.serialize(id);
    }

    static <T> Signal<T> broadcast(long id, Command.Converter<T> converter) {
        return new Signal<T>(BROADCAST, id, converter);
    }

    static <T> Signal<T> signal(long id, Command.Converter<T> converter) {
        return new Signal<T>(SIGNAL, id, converter);
    }

    public T convert(Value value) {
        // A NONE value gives null, so handleSignal may receive null.
        return value == null ? null : converter.convert(value);
    }
}
