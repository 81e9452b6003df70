/*
 * A string-keyed map of Value entries whose typed getters fetch an entry and unwrap it through the
 * matching Value accessor.
 */
package org.cyrovio.eclipser.client.protocol.types;

import java.util.HashMap;
import java.util.List;

import org.cyrovio.eclipser.client.protocol.types.collections.MediaCollection;

public class Dict extends HashMap<String, Value> {
    /**
     * Each getter dereferences the result of get(key), so a missing key throws
     * NullPointerException instead of returning null, and an entry of another kind fails with
     * ClassCastException inside Value.
     */
    public String getString(String key) {
        return this.get(key).getString();
    }

    public Long getLong(String key) {
        return this.get(key).getLong();
    }
  
    public MediaCollection getCollection(String key) {
        return this.get(key).getCollection();
    }

    public Dict getDict(String key) {
        return this.get(key).getDict();
    }

    public byte[] getBin(String key) {
        return this.get(key).getBin();
    }

    /**
     * Returns the entry's whole List payload, not a single Value.
     */
    public List<Value> getValue(String key) {
        return this.get(key).getList();
    }

    public Float getFloat(String key) {
        return this.get(key).getFloat();
    }
    
    /**
     * Turns the stored long id, or an IdEnum's id, back into a constant of clazz through
     * Value.getEnum.
     */
    public <T extends Enum<T> & IdEnum> T getEnum(String key, Class<T> clazz) {
        return this.get(key).getEnum(clazz);
    }
}
