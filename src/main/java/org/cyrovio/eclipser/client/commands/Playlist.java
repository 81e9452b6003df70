/*
 * Builds the Command and Signal values for the playlist object; calls that act on one playlist
 * take its name as the first argument. PositionAction supplies replace with a numeric id through
 * IdEnum, which the argument list writes by wrapping the constant in a Value. The reply converters
 * come from Command's shared set.
 */
package org.cyrovio.eclipser.client.commands;

import java.util.List;

import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.IdEnum;
import org.cyrovio.eclipser.client.protocol.types.collections.MediaCollection;

/**
 * Object 2, PLAYLIST. The name "_active" stands for the loaded playlist.
 */
public final class Playlist {
    private static final int OBJECT = 2;

    /**
     * What replace does with the current position.
     */
    public enum PositionAction implements IdEnum {
        /**
         * These ids are what getId returns to ReverseEnumMap and to the Value built for an IdEnum
         * argument.
         */
        FORGET(0),
        KEEP(1),
        MOVE_TO_FRONT(2),
        ;

        private PositionAction(long id) {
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

    private Playlist() {
    }

    public static Command<Void> replace(String name, MediaCollection collection, PositionAction action) {
        return new Command<Void>(OBJECT, 32, Command.NONE, name, collection, action);
    }

    /**
     * Answers the id of the entry at that position.
     */
    public static Command<Long> setNext(Long position) {
        // The answered id is read as a Long by Command.LONG.
        return new Command<Long>(OBJECT, 33, Command.LONG, position);
    }

    /**
     * Answers with an entry id, read the same way as setNext.
     */
    public static Command<Long> setNextRelative(Long delta) {
        return new Command<Long>(OBJECT, 34, Command.LONG, delta);
    }

    public static Command<Void> addUrl(String name, String url) {
        return new Command<Void>(OBJECT, 35, Command.NONE, name, url);
    }

    /**
     * Positions here are primitive longs, while setNext and setNextRelative take boxed Longs.
     */
    public static Command<Void> removeEntry(String name, long position) {
        return new Command<Void>(OBJECT, 37, Command.NONE, name, position);
    }

    public static Command<Void> moveEntry(String name, long from, long to) {
        return new Command<Void>(OBJECT, 38, Command.NONE, name, from, to);
    }

    /**
     * Each element is converted by Command.LONG, giving the ids in the order the server sent them.
     */
    public static Command<List<Long>> listEntries(String name) {
        return new Command<List<Long>>(OBJECT, 39, Command.listOf(Command.LONG), name);
    }

    /**
     * The answer is a Dict rather than a number, so the caller reads its keys.
     */
    public static Command<Dict> currentPosition(String name) {
        return new Command<Dict>(OBJECT, 40, Command.DICT, name);
    }

    public static Command<String> currentActive() {
        return new Command<String>(OBJECT, 41, Command.STRING);
    }

    public static Command<Void> load(String name) {
        return new Command<Void>(OBJECT, 44, Command.NONE, name);
    }

    /**
     * Adds the URL and, for a folder, everything under it.
     */
    public static Command<Void> radd(String name, String url) {
        return new Command<Void>(OBJECT, 45, Command.NONE, name, url);
    }

    /**
     * This and the two broadcasts below keep their cookie until the connection ends; changed and
     * current position deliver Dicts, loaded delivers a String.
     */
    public static Signal<Dict> changedBroadcast() {
        return Signal.broadcast(1, Command.DICT);
    }

    public static Signal<Dict> currentPositionBroadcast() {
        return Signal.broadcast(2, Command.DICT);
    }

    public static Signal<String> loadedBroadcast() {
        return Signal.broadcast(3, Command.STRING);
    }
}
