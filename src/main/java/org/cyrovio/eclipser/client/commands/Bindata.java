package org.cyrovio.eclipser.client.commands;

import org.cyrovio.eclipser.client.protocol.types.Value;

/**
 * Object 10, BINDATA.
 */
public final class Bindata {
    private Bindata() {
    }

    /**
     * A hash the server doesn't know gives an error.
     */
    public static Command<byte[]> retrieve(String hash) {
        // Command 32 with the hash as the only argument; the reply is read through getBin.
        return new Command<byte[]>(10, 32, new Command.Converter<byte[]>() {
            @Override
            public byte[] convert(Value value) {
                return value.getBin();
            }
        }, hash);
    }
}
