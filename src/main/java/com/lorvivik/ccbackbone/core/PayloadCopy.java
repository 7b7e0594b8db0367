/*
 * Copies a tree of Lua packet values (null, strings, booleans, numbers, byte arrays, and maps with
 * string, number or boolean keys) while charging an estimated byte cost for each value against a
 * fixed limit. Depth, entry count, budget or cycle failures throw IllegalArgumentException. The
 * public copy enters the recursive private copy, which charges each value through add, and the
 * identity map holds the maps on the current recursion path. The byte and entry counters keep
 * accumulating across calls on one instance.
 */
package com.lorvivik.ccbackbone.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Graph-safe copying of Lua packet values with an explicit memory budget.
 */
public final class PayloadCopy {
    private final int limit;
    private final IdentityHashMap<Object, Boolean> active = new IdentityHashMap<>();
    private long bytes;
    private int entries;

    public PayloadCopy(int limit) {
        this.limit = limit;
    }

    public int bytes() {
        return (int) bytes;
    }

    public Object copy(Object value) {
        return copy(value, 0);
    }

    /**
     * Depth counts from 0, so a value at depth 17 fails. Entries counts every value visited, keys
     * included: a map with 3 entries consumes 7.
     */
    private Object copy(Object value, int depth) {
        if (depth > 16 || ++entries > 8192)
            throw new IllegalArgumentException("Payload nesting/entry limit");

        if (value == null) {
            add(8);
            return null;
        }
        if (value instanceof String string) {
            add(32L + string.length() * 2L);
            return string;
        }
        if (value instanceof Boolean) {
            add(24);
            return value;
        }
        if (value instanceof Number) {
            add(24);
            return value;
        }
        if (value instanceof byte[] bytes) {
            add(24L + bytes.length);
            return bytes.clone();
        }
        if (value instanceof Map<?, ?> source) {
            // Identity, not equality, decides a cycle, and only maps still on the current path are
            // rejected. A table shared by two siblings is copied twice.
            if (active.put(value, true) != null)
                throw new IllegalArgumentException("Cyclic Lua table");
            add(64);
            Map<Object, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                add(48);
                Object key = entry.getKey();
                if (!(key instanceof String || key instanceof Number || key instanceof Boolean))
                    throw new IllegalArgumentException("Unsupported table key");
                copy.put(copy(key, depth + 1), copy(entry.getValue(), depth + 1));
            }
            // Removal happens only on success, so after an exception the map stays marked.
            active.remove(value);
            return copy;
        }
        throw new IllegalArgumentException("Unsupported packet value");
    }

    private void add(long amount) {
        bytes += amount;
        if (bytes > limit)
            throw new IllegalArgumentException("Packet memory budget exceeded");
    }
}
