/*
 * Checks that PortalIndex finds link ends near a point and that connects matches two points only
 * across dimensions. It builds one Nether link with radius 8, and distances are measured to each
 * end's block box.
 */
package com.lorvivik.ccbackbone.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class PortalIndexTest {
    static final String OW = "minecraft:overworld", NE = "minecraft:the_nether";
    // Observed from the Nether side; the overworld end still sorts first.
    final PortalLink link = PortalLink.observed(new PortalArea(NE, PortalArea.Kind.NETHER, new long[] {Position.pack(100, 64, 100)}),
            new PortalArea(OW, PortalArea.Kind.NETHER, new long[] {Position.pack(0, 64, 0)}), null);
    /**
     * The second argument is the search radius, 8 blocks.
     */
    final PortalIndex index = PortalIndex.build(List.of(link), 8);

    @Test
    void nearbyFindsAnEndWithinRadiusOfItsBlockBox() {
        // The block at x = 0 covers [0, 1), so x = 9 and x = -8 are exactly 8 away.
        for (double x : new double[] {9, -8})
            assertEquals(List.of(new PortalIndex.Endpoint(link.id(), true)), index.nearby(OW, x, 64.5, 0.5));
        // The box top is y 65, so y 72 is 7 above it and within 8. false marks the Nether end, the
        // link's second.
        assertEquals(List.of(new PortalIndex.Endpoint(link.id(), false)), index.nearby(NE, 100.5, 72, 100.5));
        // 9.01 and -8.01 lie just past the 8-block radius.
        assertEquals(List.of(), index.nearby(OW, 9.01, 64.5, 0.5));
        assertEquals(List.of(), index.nearby(OW, -8.01, 64.5, 0.5));
        // Nothing is found in the Nether near the origin, because the Nether end is at (100, 64,
        // 100).
        assertEquals(List.of(), index.nearby(NE, 0.5, 64.5, 0.5));
    }

    @Test
    void connectsOnlyAcrossDimensionsWithBothEndsWithinRadius() {
        // (5, 64, 0) is 4 from the overworld block, and z 95 is 5 short of the Nether block's box
        // at z 100, so both lie within 8. The order of the two points does not matter.
        assertTrue(index.connects(OW, 5, 64, 0, NE, 100, 64, 95));
        assertTrue(index.connects(NE, 100, 64, 95, OW, 5, 64, 0));
        assertFalse(index.connects(OW, 5, 64, 0, OW, 5, 64, 0));
        assertFalse(index.connects(OW, 5, 64, 0, "minecraft:the_end", 100, 64, 95));
        // z 80 is 20 from the Nether box.
        assertFalse(index.connects(OW, 5, 64, 0, NE, 100, 64, 80));
        // x 20 is 19 from the overworld block.
        assertFalse(index.connects(OW, 20, 64, 0, NE, 100, 64, 95));
    }
}
