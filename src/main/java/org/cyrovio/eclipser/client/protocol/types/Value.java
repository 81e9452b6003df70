/*
 * Wraps one protocol payload together with its TypeID. Each constructor fixes the tag from the
 * static type of its argument, and the typed getters cast the stored object back without checking
 * the tag.
 */
package org.cyrovio.eclipser.client.protocol.types;

import java.util.List;

import org.cyrovio.eclipser.client.implementation.ReverseEnumMap;
import org.cyrovio.eclipser.client.protocol.types.collections.MediaCollection;

public class Value {
    public Value(Long value) {this.value = value; this.typeId = TypeID.INTEGER; }
    public Value(String value) {this.value = value; this.typeId = TypeID.STRING; }
    public Value(MediaCollection value) {this.value = value; this.typeId = TypeID.COLLECTION; }
    public Value(byte[] value) {this.value = value; this.typeId = TypeID.BINARY; }
    public Value(List<?> value) {this.value = value; this.typeId = TypeID.LIST; }
    public Value(Dict value) {this.value = value; this.typeId = TypeID.DICTIONARY; }
    /**
     * IdEnum constants are tagged INTEGER but stored as the enum object itself, and getLong
     * converts them to their id.
     */
    public Value(IdEnum value) {this.value = value; this.typeId = TypeID.INTEGER; }
    public Value(Float value) {this.value = value; this.typeId = TypeID.FLOAT; }

    private final Object value;
    private final TypeID typeId;

    /**
     * Example: new Value(PlaybackStatus.PAUSE).getLong() returns 2 through getId, while a plain
     * Long is cast straight back.
     */
    public Long getLong() {return value instanceof IdEnum ? Long.valueOf(((IdEnum) value).getId()) : (Long) value;}
    public String getString() {return (String) value;}
    public MediaCollection getCollection() {return (MediaCollection) value;}
    public Dict getDict() {return (Dict) value;}
    public List<Value> getList() {return (List<Value>) value;}
    public byte[] getBin() {return (byte[]) value;}
    public Float getFloat() {return (Float) value;}
    public TypeID getTypeId() {return typeId;}
    /**
     * Builds a new ReverseEnumMap for clazz on every call and looks up the id from getLong, so
     * this works both for Values made from a Long and for Values made from an IdEnum.
     */
    public <T extends Enum<T> & IdEnum> T getEnum(Class<T> clazz) {
        return new ReverseEnumMap<T>(clazz).get(getLong());
    }

    /**
     * Picks a constructor by runtime type. An IdEnum, a null or any unlisted class yields null
     * instead of a Value.
     */
    public static Value create(Object value) {
        if (value instanceof Long) return new Value((Long) value);
        if (value instanceof String) return new Value((String) value);
        if (value instanceof List<?>) return new Value((List<?>) value);
        if (value instanceof Dict) return new Value((Dict) value);
        if (value instanceof byte[]) return new Value((byte[]) value);
        if (value instanceof MediaCollection) return new Value((MediaCollection) value);
        if (value instanceof Float) return new Value((Float) value);
        return null;
    }

    @Override
    public String toString() {
        return this.value.toString();
    }
}
