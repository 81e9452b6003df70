package org.cyrovio.eclipser.client.commands;

import java.util.List;

import org.cyrovio.eclipser.client.protocol.types.Dict;

/**
 * Object 9, XFORM.
 */
public final class Xform {
    private Xform() {
    }

    /**
     * The URL goes as given; each answered dict has "path" (already URL-encoded) and "isdir".
     */
    public static Command<List<Dict>> browse(String url) {
        // Command 32 of object 9; the reply list is converted dict by dict.
        return new Command<List<Dict>>(9, 32, Command.listOf(Command.DICT), url);
    }
}
