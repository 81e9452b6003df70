/*
 * Builds Command and Signal values for the playback object; each method only fixes the command id,
 * the arguments and the converter, and Client does the sending.
 */
package org.cyrovio.eclipser.client.commands;

import org.cyrovio.eclipser.client.protocol.types.PlaybackStatus;
import org.cyrovio.eclipser.client.protocol.types.SeekMode;
import org.cyrovio.eclipser.client.protocol.types.Value;

/**
 * Object 4, PLAYBACK.
 */
public final class Playback {
    private static final int OBJECT = 4;
    /**
     * Decodes the reply with Value.getEnum for PlaybackStatus; shared by status and
     * statusBroadcast.
     */
    private static final Command.Converter<PlaybackStatus> STATUS = new Command.Converter<PlaybackStatus>() {
        @Override
        public PlaybackStatus convert(Value value) {
            return value.getEnum(PlaybackStatus.class);
        }
    };

    private Playback() {
    }

    public static Command<Void> start() {
        return new Command<Void>(OBJECT, 32, Command.NONE);
    }

    public static Command<Void> stop() {
        return new Command<Void>(OBJECT, 33, Command.NONE);
    }

    public static Command<Void> pause() {
        return new Command<Void>(OBJECT, 34, Command.NONE);
    }

    /**
     * Makes playback jump to the entry chosen by setNext.
     */
    public static Command<Void> tickle() {
        return new Command<Void>(OBJECT, 35, Command.NONE);
    }

    public static Command<Long> playtime() {
        return new Command<Long>(OBJECT, 36, Command.LONG);
    }

    /**
     * Both arguments are serialized here, milliseconds first and then mode, as elements of the
     * argument list.
     */
    public static Command<Void> seekMs(long milliseconds, SeekMode mode) {
        return new Command<Void>(OBJECT, 37, Command.NONE, milliseconds, mode);
    }

    public static Command<PlaybackStatus> status() {
        return new Command<PlaybackStatus>(OBJECT, 39, STATUS);
    }

    public static Command<Long> currentId() {
        return new Command<Long>(OBJECT, 40, Command.LONG);
    }

    public static Signal<PlaybackStatus> statusBroadcast() {
        return Signal.broadcast(5, STATUS);
    }

    public static Signal<Long> currentIdBroadcast() {
        return Signal.broadcast(7, Command.LONG);
    }

    /**
     * Unlike the broadcasts this is a one-shot signal: Client requests it again only while the
     * listener returns a delay above 0, for example 1000 for one playtime update per second.
     */
    public static Signal<Long> playtimeSignal() {
        return Signal.signal(8, Command.LONG);
    }
}
