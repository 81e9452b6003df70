package org.cyrovio.eclipser.client.implementation;

import java.util.HashMap;
import java.util.Map;

import org.cyrovio.eclipser.client.protocol.types.IdEnum;

/**
 * Maps a wire id back to the constant whose getId matches; unknown ids give null.
 */
public class ReverseEnumMap<T extends Enum<T> & IdEnum> {
    private final Map<Long, T> map = new HashMap<Long, T>();

    public ReverseEnumMap(Class<T> clazz) {
        for (T constant : clazz.getEnumConstants()) {
            // If two constants share an id, the later one wins.
            map.put(constant.getId(), constant);
        }
    }

    public T get(Long id) {
        return map.get(id);
    }
}
