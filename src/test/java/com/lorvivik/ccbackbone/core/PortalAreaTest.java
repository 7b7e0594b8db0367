/*
 * Checks that the PortalArea constructor accepts only block sets shaped like a vanilla Nether
 * frame interior, End portal floor or single arrival block. The cases include spans of exactly 21
 * blocks and one block more.
 */
package com.lorvivik.ccbackbone.core;

import static com.lorvivik.ccbackbone.core.PortalArea.Kind.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PortalAreaTest {
    /**
     * Each triple is packed with Position.pack. The constructor runs only when the Executable
     * does, so assertThrows sees the exception.
     */
    static Executable area(PortalArea.Kind kind, int... xyz) {
        long[] blocks = new long[xyz.length / 3];
        for (int i = 0; i < blocks.length; i++) blocks[i] = Position.pack(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]);
        return () -> new PortalArea("minecraft:overworld", kind, blocks);
    }

    @Test
    void rejectsShapesNoVanillaPortalHas() {
        // The refusals are a Nether area differing in both x and z, an End area on two y levels,
        // an arrival area of two blocks, and Nether spans of 22 blocks along z, x and y.
        for (Executable bad : List.of(area(NETHER, 0, 64, 0, 1, 64, 1), area(END, 0, 64, 0, 1, 65, 0),
                area(ARRIVAL, 0, 64, 0, 0, 65, 0), area(NETHER, 0, 64, 0, 0, 64, 21),
                area(NETHER, 0, 64, 0, 21, 64, 0), area(NETHER, 0, 64, 0, 0, 85, 0)))
            assertThrows(IllegalArgumentException.class, bad);
        // Spans of exactly 21 blocks, across zero; an ARRIVAL seen twice is still one block.
        for (Executable good : List.of(area(NETHER, 0, -10, -10, 0, 10, 10), area(NETHER, -10, -10, 0, 10, 10, 0),
                area(END, -10, 0, -10, 10, 0, 10), area(ARRIVAL, 0, 64, 0, 0, 64, 0)))
            assertDoesNotThrow(good);
    }
}
