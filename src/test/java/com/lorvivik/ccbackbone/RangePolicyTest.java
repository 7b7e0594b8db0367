/*
 * Checks RangePolicy's altitude range formula, its override argument and its two-range distance
 * test through direct calls with worked numbers.
 */
package com.lorvivik.ccbackbone;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RangePolicyTest {
    @Test
    void rangeGrowsLinearlyWithAltitudeAbove96() {
        // With maxY 320, high is reached at y 319 and growth continues past it; below 96 it is base.
        assertEquals(64, RangePolicy.range(64, 384, 50, 320, 1));
        // The argument order is base, high, y, maxY and a multiplier. Here y 319 gives exactly
        // high, 384.
        assertEquals(384, RangePolicy.range(64, 384, 319, 320, 1), 1e-9);
        // The slope is (384 - 64) / (319 - 96) = 320/223 per block. y 542 is 446 blocks above 96,
        // so the range is 64 + 640 = 704.
        assertEquals(704, RangePolicy.range(64, 384, 542, 320, 1), 1e-9);
    }

    @Test
    void nonNegativeOverrideWins() {
        assertEquals(10, RangePolicy.range(64, 384, 319, 320, 2, 10));
        assertEquals(0, RangePolicy.range(64, 384, 319, 320, 2, 0));
        // An override of -1 is ignored, and multiplier 2 doubles 384 to 768.
        assertEquals(768, RangePolicy.range(64, 384, 319, 320, 2, -1), 1e-9);
    }

    @Test
    void withinRangeUsesTheLargerRangeAndRejectsBadDistances() {
        // The distance is compared with the larger of the two ranges, whichever argument holds it,
        // and a distance equal to that range passes.
        assertTrue(RangePolicy.withinRange(200, 100, 200));
        assertTrue(RangePolicy.withinRange(200, 200, 100));
        assertFalse(RangePolicy.withinRange(201, 100, 200));
        assertFalse(RangePolicy.withinRange(Double.NaN, 100, 200));
        // An infinite distance fails even against an infinite range.
        assertFalse(RangePolicy.withinRange(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0));
        assertFalse(RangePolicy.withinRange(-1, 100, 200));
    }
}
