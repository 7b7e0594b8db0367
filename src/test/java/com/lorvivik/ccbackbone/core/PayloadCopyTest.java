/*
 * Checks PayloadCopy, which deep-copies maps, byte arrays and scalars and charges each copy
 * against a byte budget held by the instance. The tests cover cycle detection, rejected key and
 * value types, the budget carried across calls, and that the copies are new objects equal in
 * content.
 */
package com.lorvivik.ccbackbone.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PayloadCopyTest {
    /**
     * 1 << 20 is 1,048,576 bytes, far more than any payload here needs.
     */
    static final int ROOM = 1 << 20;

    @Test
    void cyclicTableThrowsButATableSharedBySiblingsCopies() {
        Map<Object, Object> loop = new HashMap<>();
        // loop holds a map whose only value is loop itself, so the copy would revisit it.
        loop.put("self", Map.of("back", loop));
        // The message tells the cycle check apart from the nesting limit, which would also stop it.
        assertEquals("Cyclic Lua table",
                assertThrows(IllegalArgumentException.class, () -> new PayloadCopy(ROOM).copy(loop)).getMessage());
        // shared is reached twice, but never from inside itself, so the copy succeeds and equals
        // the source.
        Map<String, Object> shared = Map.of("v", 1), twice = Map.of("a", shared, "b", shared);
        assertEquals(twice, new PayloadCopy(ROOM).copy(twice));
    }

    @Test
    void unsupportedKeyOrValueThrows() {
        // A byte[] is a valid value but not a valid key.
        for (Object bad : new Object[] {Map.of(new byte[1], 1), Map.of("k", new Object()), new Object()})
            assertThrows(IllegalArgumentException.class, () -> new PayloadCopy(ROOM).copy(bad));
    }

    @Test
    void byteBudgetCoversTheWholeCopyAndLaterCalls() {
        // 64 for the table, 48 for the entry, 34 for each one-char string.
        Map<String, String> table = Map.of("a", "b");
        // 64 + 48 + 34 + 34 = 180, so a budget of 179 fails and 180 fits exactly.
        assertThrows(IllegalArgumentException.class, () -> new PayloadCopy(179).copy(table));
        PayloadCopy copy = new PayloadCopy(180);
        assertEquals(table, copy.copy(table));
        // The 180 bytes are used up by the first copy, so even copying null on this instance
        // throws.
        assertThrows(IllegalArgumentException.class, () -> copy.copy(null));
    }

    @Test
    void copyIsANewMapEqualInContent() {
        // The keys mix a Double and a String, and the map is a mutable HashMap, so identity checks
        // below compare against new objects.
        Map<Object, Object> inner = new HashMap<>(Map.of(1.0, true, "s", "t"));
        Map<Object, Object> source = new HashMap<>(Map.of("inner", inner, "n", 3));
        Map<?, ?> copy = (Map<?, ?>) new PayloadCopy(ROOM).copy(source);
        assertEquals(source, copy);
        assertNotSame(source, copy);
        assertNotSame(inner, copy.get("inner"));
        // A byte array is copied into a new array with the same contents.
        byte[] raw = {1, 2};
        Object rawCopy = new PayloadCopy(ROOM).copy(raw);
        assertArrayEquals(raw, (byte[]) rawCopy);
        assertNotSame(raw, rawCopy);
    }
}
