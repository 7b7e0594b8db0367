// Stand-in for Minecraft's net.minecraft.nbt.NbtIo.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Uncompressed binary files: a root compound written as type id, empty name and payload, each
 * compound entry as type id, name (modified UTF-8) and payload, ended by TAG_END; lists as element
 * type, count and payloads; arrays as length and elements.
 */
public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            writePayload(out, tag);
        }
    }

    /** Reads a file written by {@link #write}; a missing file throws NoSuchFileException. */
    public static CompoundTag read(Path path) throws IOException {
        try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a compound: " + path);
            }
            in.readUTF();
            return readCompound(in);
        }
    }

    private static byte typeOf(Object value) {
        return switch (value) {
            case Byte b -> Tag.TAG_BYTE;
            case Integer i -> Tag.TAG_INT;
            case Long l -> Tag.TAG_LONG;
            case Double d -> Tag.TAG_DOUBLE;
            case byte[] a -> Tag.TAG_BYTE_ARRAY;
            case String s -> Tag.TAG_STRING;
            case long[] a -> Tag.TAG_LONG_ARRAY;
            case Tag t -> t.getId();
            default -> throw new IllegalArgumentException("Not a tag value: " + value.getClass());
        };
    }

    private static void writePayload(DataOutputStream out, Object value) throws IOException {
        switch (value) {
            case Byte b -> out.writeByte(b);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case Double d -> out.writeDouble(d);
            case String s -> out.writeUTF(s);
            case byte[] a -> {
                out.writeInt(a.length);
                out.write(a);
            }
            case long[] a -> {
                out.writeInt(a.length);
                for (long v : a) out.writeLong(v);
            }
            case CompoundTag c -> {
                for (Map.Entry<String, Object> e : c.values.entrySet()) {
                    out.writeByte(typeOf(e.getValue()));
                    out.writeUTF(e.getKey());
                    writePayload(out, e.getValue());
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag l -> {
                out.writeByte(l.items.isEmpty() ? Tag.TAG_END : l.elementType);
                out.writeInt(l.items.size());
                for (Tag t : l.items) writePayload(out, t);
            }
            default -> throw new IllegalArgumentException("Not a tag value: " + value.getClass());
        }
    }

    private static Object readPayload(DataInputStream in, byte type) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return in.readByte();
            case Tag.TAG_INT: return in.readInt();
            case Tag.TAG_LONG: return in.readLong();
            case Tag.TAG_DOUBLE: return in.readDouble();
            case Tag.TAG_STRING: return in.readUTF();
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return a;
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return a;
            }
            case Tag.TAG_COMPOUND: return readCompound(in);
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add((Tag) readPayload(in, elementType));
                return list;
            }
            // Short, float and int-array tags are not handled here and throw, although Minecraft
            // reads every tag type.
            default: throw new IOException("Unsupported tag type " + type);
        }
    }

    private static CompoundTag readCompound(DataInputStream in) throws IOException {
        CompoundTag tag = new CompoundTag();
        // There is no nesting depth limit while reading, unlike Minecraft, whose reader throws
        // once compounds and lists nest too deeply.
        for (byte type = in.readByte(); type != Tag.TAG_END; type = in.readByte()) {
            String key = in.readUTF();
            tag.values.put(key, readPayload(in, type));
        }
        return tag;
    }
}
