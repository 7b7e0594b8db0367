/*
 * Checks that PortalLink.observed puts a pair in the same order and gives it the same id whichever
 * end was seen first. It also checks that moving one end by a single block gives a different id.
 */
package com.lorvivik.ccbackbone.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PortalLinkTest {
    static PortalArea area(String dimension, int x) {
        return new PortalArea(dimension, PortalArea.Kind.NETHER, new long[] {Position.pack(x, 64, 0)});
    }

    @Test
    void idIsTheSameWhicheverDirectionThePairWasObserved() {
        PortalArea overworld = area("minecraft:overworld", 0), nether = area("minecraft:the_nether", 0);
        PortalLink there = PortalLink.observed(overworld, nether, null), back = PortalLink.observed(nether, overworld, null);
        assertEquals(there.id(), back.id());
        assertEquals(there.first(), back.first());
        assertEquals(there.second(), back.second());
        assertNotEquals(there.id(), PortalLink.observed(overworld, area("minecraft:the_nether", 1), null).id());
    }
}
