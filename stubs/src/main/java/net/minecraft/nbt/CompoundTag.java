// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Named values. Plain values are kept boxed (Byte for booleans, Integer, Long, Double, String,
 * byte[], long[]); nested ones as CompoundTag or ListTag. A missing or differently typed key reads
 * as 0, "", false, an empty array, an empty list or an empty compound, as in the game.
 */
public final class CompoundTag implements Tag {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public void putInt(String key, int value) { set(key, value); }
    public void putLong(String key, long value) { set(key, value); }
    public void putDouble(String key, double value) { set(key, value); }
    public void putBoolean(String key, boolean value) { set(key, (byte) (value ? 1 : 0)); }
    public void putString(String key, String value) { set(key, value); }
    public void putByteArray(String key, byte[] value) { set(key, value); }
    public void putLongArray(String key, long[] value) { set(key, value); }
    public void put(String key, Tag value) { set(key, value); }

    private void set(String key, Object value) {
        values.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public int getInt(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public long getLong(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public double getDouble(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0; }
    public boolean getBoolean(String key) { return values.get(key) instanceof Number n && n.byteValue() != 0; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public byte[] getByteArray(String key) { return values.get(key) instanceof byte[] a ? a : new byte[0]; }
    public long[] getLongArray(String key) { return values.get(key) instanceof long[] a ? a : new long[0]; }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under key, or a new empty list if there is none or its elements are not of {@code type}. */
    public ListTag getList(String key, int type) {
        return values.get(key) instanceof ListTag l && (l.items.isEmpty() || l.elementType == type) ? l : new ListTag();
    }
}
