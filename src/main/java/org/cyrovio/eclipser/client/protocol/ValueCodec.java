/*
 * Encodes and decodes the tagged Values carried in every message payload: write emits a TypeID tag
 * and then a type-specific body, and read looks the tag up through ReverseEnumMap and recurses for
 * lists, dicts and collections. Strings are length-prefixed with a trailing zero byte, lists carry
 * a restrict tag and a count, dicts a count and key-value pairs, and collections nest attributes,
 * an id list and operand collections. Command.serialize writes argument lists through write, and
 * Client.read decodes each payload with read.
 */
package org.cyrovio.eclipser.client.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyrovio.eclipser.client.implementation.ReverseEnumMap;
import org.cyrovio.eclipser.client.protocol.types.CollectionType;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.IdEnum;
import org.cyrovio.eclipser.client.protocol.types.TypeID;
import org.cyrovio.eclipser.client.protocol.types.Value;
import org.cyrovio.eclipser.client.protocol.types.collections.MediaCollection;

/**
 * Serializes values as XMMS2 IPC protocol 24 does: an int32 type tag, then the body, big-endian.
 * A null Value is NONE; a decoded NONE is null and a decoded ERROR is a STRING Value with its
 * message.
 */
public final class ValueCodec {
    /**
     * Built once from the enum constants; an unknown wire tag gives null, which readBody turns
     * into an IOException.
     */
    private static final ReverseEnumMap<TypeID> TYPES = new ReverseEnumMap<TypeID>(TypeID.class);
    private static final ReverseEnumMap<CollectionType> COLLECTION_TYPES =
        new ReverseEnumMap<CollectionType>(CollectionType.class);

    private ValueCodec() {
    }

    public static void write(DataOutput out, Value value) throws IOException {
        if (value == null) {
            out.writeInt((int) TypeID.NONE.getId());
            return;
        }
        // Tags are written as int32 even though getId returns a long.
        out.writeInt((int) value.getTypeId().getId());
        switch (value.getTypeId()) {
            case INTEGER:
                out.writeLong(value.getLong());
                break;
            case STRING:
                writeString(out, value.getString());
                break;
            case COLLECTION:
                writeCollection(out, value.getCollection());
                break;
            case BINARY:
                out.writeInt(value.getBin().length);
                out.write(value.getBin());
                break;
            case LIST:
                // Elements may be Values or plain Java objects such as the Strings of Arrays.asList.
                List<?> list = value.getList();
                // Write always uses restrict 0, so every element has its own tag; for example the
                // argument list ("x") goes as the LIST tag, 0, count 1, the STRING tag, length 2,
                // byte x, byte 0.
                out.writeInt(0);
                out.writeInt(list.size());
                for (Object element : list) {
                    write(out, element instanceof Value ? (Value) element
                        : element instanceof IdEnum ? new Value((IdEnum) element) : Value.create(element));
                }
                break;
            case DICTIONARY:
                writeDict(out, value.getDict());
                break;
            case FLOAT:
                // frexpf: v = m * 2^e with 0.5 <= |m| < 1, the mantissa scaled to an int32.
                double v = value.getFloat();
                // Example: 3.0 has an exponent field of 1024, so exponent is 2 and mantissa is
                // 0.75; zero gives exponent 0 and mantissa 0.
                int exponent = v == 0 ? 0 : (int) (Double.doubleToLongBits(v) >> 52 & 0x7ff) - 1022;
                double mantissa = v / Math.pow(2, exponent);
                // Positive mantissas scale by 2^31-1 and negative ones by 2^31, so both stay
                // inside int32; 0.75 is written as 1610612735, followed by the exponent 2.
                out.writeInt((int) (mantissa > 0 ? mantissa * 2147483647.0 : mantissa * 2147483648.0));
                out.writeInt(exponent);
                break;
            default:
                // Any type without a case above, such as ERROR, cannot be written.
                throw new IOException("Cannot serialize " + value.getTypeId());
        }
    }

    public static Value read(DataInput in) throws IOException {
        // The tag is read first and readBody switches on it; elements of a restricted list skip
        // this step.
        return readBody(in, in.readInt());
    }

    private static Value readBody(DataInput in, int type) throws IOException {
        TypeID typeId = TYPES.get((long) type);
        if (typeId == null) {
            throw new IOException("Unknown value type " + type);
        }
        switch (typeId) {
            // NONE has no body.
            case NONE:
                return null;
            // An ERROR body is laid out like a string, so it decodes to the same STRING Value;
            // Client tells the two apart by the message's command.
            case ERROR:
            case STRING:
                return new Value(readString(in));
            case INTEGER:
                return new Value(in.readLong());
            case COLLECTION:
                return new Value(readCollection(in));
            case BINARY:
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new Value(data);
            case LIST:
                return new Value(readList(in));
            case DICTIONARY:
                return new Value(readDict(in));
            case FLOAT:
                // Java evaluates left to right, so the mantissa is read before the exponent;
                // 1610612735 and 2 decode to about 0.75 * 4 = 3.0.
                int mantissa = in.readInt();
                return new Value((float) (mantissa / 2147483647.0 * Math.pow(2, in.readInt())));
        }
        throw new IOException("Cannot deserialize " + typeId);
    }

    private static void writeString(DataOutput out, String string) throws IOException {
        // A null string is written as length 0 with no bytes, which readString turns back into
        // null.
        if (string == null) {
            out.writeInt(0);
            return;
        }
        byte[] bytes = string.getBytes("UTF-8");
        // The length counts the trailing zero byte: "ab" goes as 3, a, b, 0.
        out.writeInt(bytes.length + 1);
        out.write(bytes);
        out.writeByte(0);
    }

    private static String readString(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Invalid string length " + length);
        }
        if (length == 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        // The last byte, the terminator, is dropped; a length of 1 gives the empty string.
        return new String(bytes, 0, length - 1, "UTF-8");
    }

    private static void writeDict(DataOutput out, Dict dict) throws IOException {
        // Keys are written as strings and values with their own tags, in the Dict's iteration
        // order.
        out.writeInt(dict.size());
        for (Map.Entry<String, Value> entry : dict.entrySet()) {
            writeString(out, entry.getKey());
            write(out, entry.getValue());
        }
    }

    private static Dict readDict(DataInput in) throws IOException {
        Dict dict = new Dict();
        // A count of 0 or below gives an empty Dict.
        for (int count = in.readInt(); count > 0; count--) {
            String key = readString(in);
            dict.put(key, read(in));
        }
        return dict;
    }

    /**
     * An element list restricted to a type holds bodies without tags.
     */
    private static List<Value> readList(DataInput in) throws IOException {
        // For example, restrict set to the INTEGER tag with count 2 is followed by two bare int64
        // values.
        int restrict = in.readInt();
        int count = in.readInt();
        List<Value> list = new ArrayList<Value>();
        for (int i = 0; i < count; i++) {
            list.add(restrict == 0 ? read(in) : readBody(in, restrict));
        }
        return list;
    }

    private static void writeCollection(DataOutput out, MediaCollection collection) throws IOException {
        // Layout: collection type, attribute dict, then the id list and the operand list, both in
        // the restricted-list form, so readCollection reads them back with readList and readBody.
        out.writeInt((int) collection.type.getId());
        writeDict(out, collection.getAttributes());
        out.writeInt((int) TypeID.INTEGER.getId());
        out.writeInt(collection.getIdlist().size());
        for (Long id : collection.getIdlist()) {
            out.writeLong(id);
        }
        out.writeInt((int) TypeID.COLLECTION.getId());
        if (collection.type == CollectionType.REFERENCE) {
            // A reference always goes with an empty operand list.
            out.writeInt(0);
            return;
        }
        out.writeInt(collection.getOperands().size());
        for (MediaCollection operand : collection.getOperands()) {
            writeCollection(out, operand);
        }
    }

    private static MediaCollection readCollection(DataInput in) throws IOException {
        int type = in.readInt();
        // An unknown collection id fails here with an IOException rather than passing on as null.
        CollectionType collectionType = COLLECTION_TYPES.get((long) type);
        if (collectionType == null) {
            throw new IOException("Unknown collection type " + type);
        }
        Dict attributes = readDict(in);
        List<Long> idlist = new ArrayList<Long>();
        // Ids come back as Values from the restricted list and are unwrapped with getLong;
        // operands are unwrapped likewise with getCollection.
        for (Value id : readList(in)) {
            idlist.add(id.getLong());
        }
        List<MediaCollection> operands = new ArrayList<MediaCollection>();
        for (Value operand : readList(in)) {
            operands.add(operand.getCollection());
        }
        return MediaCollection.create(collectionType, attributes, idlist, operands);
    }
}
