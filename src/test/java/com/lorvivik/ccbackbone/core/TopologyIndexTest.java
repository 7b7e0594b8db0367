/*
 * Checks TopologyIndex.build, which merges wired blocks, stations, radio ports and portal links
 * into components. wiredRoot and radioRoots read the component ids back. Wires come as
 * per-dimension maps from packed positions to side masks. build gives each station an isolated
 * mask-0 tag block holding its wired port, so a station's component can be read through wiredRoot
 * at that tag. The tests cover mutual-facing wire joins, a station joining the component of its
 * wired port, radio joins by range, group and the wet flag, the comparison budget, and Ender joins
 * across a portal.
 */
package com.lorvivik.ccbackbone.core;

import static org.junit.jupiter.api.Assertions.*;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class TopologyIndexTest {
    static final String OW = "minecraft:overworld", NE = "minecraft:the_nether";

    static Position at(String dimension, int x, int y, int z) { return new Position(dimension, Position.pack(x, y, z)); }

    /**
     * The radio port takes its position, the true flag, the ender and wet flags, coordinates at y
     * 64 and the range. The wired ports elsewhere pass false and zeros.
     */
    static Station.Port radio(String dimension, int x, int z, double range, boolean ender, boolean wet) {
        return new Station.Port(at(dimension, x, 64, z), true, ender, wet, x, 64, z, range);
    }

    /** Station i also has a wired port on its own unlinked wire, so wiredRoot reports its component. */
    static Station station(int i, String group, Station.Port radio) {
        return new Station("s" + i, group, "o", tag(i), List.of(radio, new Station.Port(tag(i), false, false, false, 0, 0, 0, 0)));
    }

    /**
     * Tags are 4 blocks apart at z 5000, away from every radio used here.
     */
    static Position tag(int i) { return at(OW, 4 * i, 0, 5000); }

    /**
     * Each tag gets mask 0, so no tag wire joins another, and stations meet only through their
     * radio ports or portals.
     */
    static TopologyIndex build(int budget, PortalIndex portals, Station... stations) {
        Long2ByteOpenHashMap tags = new Long2ByteOpenHashMap();
        for (int i = 0; i < stations.length; i++) tags.put(tag(i).packed(), (byte) 0);
        return TopologyIndex.build(Map.of(OW, tags), List.of(stations), 0, 1000, budget, portals);
    }

    static List<Integer> roots(TopologyIndex index, int count) {
        List<Integer> roots = new ArrayList<>();
        for (int i = 0; i < count; i++) roots.add(index.wiredRoot(tag(i)));
        return roots;
    }

    @Test
    void wiresJoinOnlyWhereBothMasksFaceEachOther() {
        // Mask bits by side: DOWN 1, UP 2, NORTH 4, SOUTH 8, WEST 16, EAST 32. The chain a-b-c-d
        // crosses zero on every axis; d faces e, which does not face back, and f faces d, which does not.
        long a = Position.pack(-1, -1, -1), b = Position.pack(-1, 0, -1), c = Position.pack(-1, 0, 0),
                d = Position.pack(0, 0, 0), e = Position.pack(1, 0, 0), f = Position.pack(0, 1, 0);
        // a points up to b, and b points down to a and south to c. c points north to b and east to
        // d, and d points west to c. d also points east to e, but e faces only south. f faces down
        // onto d, but d has no up bit.
        Long2ByteOpenHashMap masks = new Long2ByteOpenHashMap(
                new long[] {a, b, c, d, e, f}, new byte[] {2, 1 | 8, 4 | 32, 16 | 32, 8, 1});
        TopologyIndex index = TopologyIndex.build(Map.of(OW, masks), List.of(), 0, 0, 0);
        int root = index.wiredRoot(new Position(OW, a));
        assertEquals(List.of(root, root, root), List.of(b, c, d).stream().map(p -> index.wiredRoot(new Position(OW, p))).toList());
        assertNotEquals(root, index.wiredRoot(new Position(OW, e)));
        assertNotEquals(root, index.wiredRoot(new Position(OW, f)));
    }

    @Test
    void stationJoinsItsWiredPortComponent() {
        long a = Position.pack(0, 0, 0), b = Position.pack(1, 0, 0);
        // a faces east and b faces west, so they join. The station's wired port at b and its radio
        // at x 500 with range 10 put both in a's component, which a radius-0 query at the radio
        // finds.
        Long2ByteOpenHashMap masks = new Long2ByteOpenHashMap(new long[] {a, b}, new byte[] {32, 16});
        Station station = new Station("s", "g", "o", at(OW, 9, 0, 0), List.of(
                new Station.Port(new Position(OW, b), false, false, false, 0, 0, 0, 0), radio(OW, 500, 0, 10, false, false)));
        TopologyIndex index = TopologyIndex.build(Map.of(OW, masks), List.of(station), 0, 1000, 0);
        assertEquals(Set.of(index.wiredRoot(new Position(OW, a))), index.radioRoots(OW, 500, 64, 0, 0));
    }

    @Test
    void radiosJoinWithinTheLargerRangeInOneGroupWhenDry() {
        // Station 1 is 90 from station 0, inside 0's range of 100. Station 2 is 150 from station
        // 0, inside only its own range of 200, and the larger range decides. Station 5 is 150 from
        // station 0, beyond both ranges.
        TopologyIndex index = build(1 << 20, PortalIndex.empty(),
                station(0, "g", radio(OW, 0, 0, 100, false, false)),
                station(1, "g", radio(OW, 90, 0, 10, false, false)), // within 0's range
                station(2, "g", radio(OW, -150, 0, 200, false, false)), // within its own range only
                station(3, "h", radio(OW, 0, 50, 100, false, false)), // other group
                station(4, "g", radio(OW, 50, 0, 100, false, true)), // wet
                station(5, "g", radio(OW, 0, -150, 100, false, false))); // beyond both ranges
        List<Integer> roots = roots(index, 6);
        int root = roots.get(0);
        assertEquals(List.of(root, root), roots.subList(1, 3));
        roots.subList(3, 6).forEach(other -> assertNotEquals(root, other));
        // Even a query at the wet radio's own spot does not return its component.
        assertFalse(index.radioRoots(OW, 50, 64, 0, 0).contains(roots.get(4).intValue()));
    }

    @Test
    void radioComparisonBudgetThrowsWhenExceeded() {
        // Three radios in one cell take 0 + 1 + 2 comparisons, other groups included.
        Station[] three = {station(0, "g", radio(OW, 0, 0, 10, false, false)),
                station(1, "h", radio(OW, 1, 0, 10, false, false)), station(2, "i", radio(OW, 2, 0, 10, false, false))};
        // Three comparisons fit a budget of 3, and a budget of 2 throws IllegalStateException.
        assertDoesNotThrow(() -> build(3, PortalIndex.empty(), three));
        assertThrows(IllegalStateException.class, () -> build(2, PortalIndex.empty(), three));
    }

    @Test
    void enderRadiosOfOneGroupJoinAcrossBothEndsOfAPortal() {
        PortalArea overworld = new PortalArea(OW, PortalArea.Kind.NETHER, new long[] {Position.pack(0, 64, 0)});
        PortalArea nether = new PortalArea(NE, PortalArea.Kind.NETHER, new long[] {Position.pack(0, 64, 0)});
        // The overworld and Nether ends both sit at (0, 64, 0), with an 8-block radius.
        PortalIndex portals = PortalIndex.build(List.of(PortalLink.observed(overworld, nether, null)), 8);
        // Ranges are 0, so no two radios join by distance.
        TopologyIndex index = build(1 << 20, portals,
                station(0, "g", radio(OW, 3, 0, 0, true, false)),
                station(1, "g", radio(NE, 3, 0, 0, true, false)), // other end, same group
                station(2, "g", radio(NE, 0, 3, 0, false, false)), // not ender
                station(3, "h", radio(NE, -3, 0, 0, true, false)), // other group, alone at its end
                station(4, "g", radio(NE, 40, 0, 0, true, false))); // far from the portal
        // Stations 0 and 1 are 3 blocks from the portal in their dimensions and join. Station 2's
        // radio is not Ender, station 3 is in another group, and station 4, at x 40, is beyond the
        // 8-block radius.
        List<Integer> roots = roots(index, 5);
        int root = roots.get(0);
        assertEquals(root, roots.get(1));
        roots.subList(2, 5).forEach(other -> assertNotEquals(root, other));
    }
}
