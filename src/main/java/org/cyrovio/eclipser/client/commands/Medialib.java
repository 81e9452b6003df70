package org.cyrovio.eclipser.client.commands;

/**
 * Events of object 5, MEDIALIB.
 */
public final class Medialib {
    private Medialib() {
    }

    /**
     * Delivers the id of each changed medialib entry.
     */
    public static Signal<Long> entryChangedBroadcast() {
        // Broadcast id 10; it stays active until the connection ends.
        return Signal.broadcast(10, Command.LONG);
    }
}
