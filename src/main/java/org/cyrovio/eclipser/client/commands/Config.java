/*
 * Builds the one config command, which asks the server for the string value of key.
 */
package org.cyrovio.eclipser.client.commands;

/**
 * Object 3, CONFIG.
 */
public final class Config {
    private Config() {
    }

    public static Command<String> getValue(String key) {
        return new Command<String>(3, 32, Command.STRING, key);
    }
}
