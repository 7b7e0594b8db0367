/*
 * Freezes a list of portal links into immutable maps: links by id, and a grid of 64-block x/z
 * cells per dimension in which each link end is filed under every cell its bounding box touches.
 * nearby scans the cells covering the radius around a point and keeps ends whose area lies within
 * that radius. It returns an empty list when too many candidates or matches appear. connects calls
 * nearby at the source, then tests the opposite end of each matching link against the target
 * dimension and point.
 */
package com.lorvivik.ccbackbone.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Immutable snapshot with bounded, grid-indexed portal traversal lookup. */
public final class PortalIndex {
    /**
     * first is true for the link's first area and false for its second.
     */
    public record Endpoint(String linkId, boolean first) {}

    private record Cell(String dimension, int x, int z) {}
    private record IndexedEnd(Endpoint endpoint, PortalArea area) {}

    private static final PortalIndex EMPTY = new PortalIndex(Map.of(), Map.of(), 0);
    private static final int CELL_SIZE = 64;
    private static final int MAX_MATCHES = 64;
    private static final int MAX_CANDIDATES = 512;

    private final Map<String, PortalLink> links;
    private final Map<Cell, List<IndexedEnd>> cells;
    private final double radius;

    private PortalIndex(Map<String, PortalLink> links, Map<Cell, List<IndexedEnd>> cells,
            double radius) {
        this.links = links;
        this.cells = cells;
        this.radius = radius;
    }

    public static PortalIndex empty() { return EMPTY; }

    public static PortalIndex build(List<PortalLink> connections, double radius) {
        if (!Double.isFinite(radius) || radius < 0 || radius > 64)
            throw new IllegalArgumentException("Portal access radius must be between 0 and 64");
        if (connections.size() > 4096)
            throw new IllegalArgumentException("Portal link limit exceeded");

        Map<String, PortalLink> snapshot = new HashMap<>();
        Map<Cell, List<IndexedEnd>> grid = new HashMap<>();
        for (PortalLink link : connections) {
            // A repeated id replaces the earlier link in the snapshot, while the earlier ends stay
            // in the grid and resolve through links.get to the newer link.
            snapshot.put(link.id(), link);
            addEnd(grid, new Endpoint(link.id(), true), link.first());
            addEnd(grid, new Endpoint(link.id(), false), link.second());
        }
        grid.replaceAll((cell, ends) -> List.copyOf(ends));
        return new PortalIndex(Map.copyOf(snapshot), Map.copyOf(grid), radius);
    }

    public int size() { return links.size(); }

    public boolean connects(String sourceDimension, double sx, double sy, double sz,
            String targetDimension, double tx, double ty, double tz) {
        // PortalLink always crosses dimensions, so a same-dimension pair can never match.
        if (sourceDimension.equals(targetDimension)) return false;
        for (Endpoint source : nearby(sourceDimension, sx, sy, sz)) {
            PortalLink link = links.get(source.linkId());
            PortalArea target = source.first() ? link.second() : link.first();
            if (target.dimension().equals(targetDimension) && target.isNear(tx, ty, tz, radius))
                return true;
        }
        return false;
    }

    public List<Endpoint> nearby(String dimension, double x, double y, double z) {
        if (links.isEmpty() || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            return List.of();
        Set<Endpoint> seen = new HashSet<>();
        List<Endpoint> result = new ArrayList<>();
        int inspected = 0;
        // The cell range covers the square reaching radius out from the point: radius 8 at x = 60
        // spans 52 to 68, which is cells 0 to 1.
        long minX = cell(x - radius), maxX = cell(x + radius);
        long minZ = cell(z - radius), maxZ = cell(z + radius);
        for (long cellX = minX; cellX <= maxX; cellX++)
            for (long cellZ = minZ; cellZ <= maxZ; cellZ++) {
                List<IndexedEnd> candidates = cells.get(
                        new Cell(dimension, (int) cellX, (int) cellZ));
                if (candidates == null) continue;
                for (IndexedEnd candidate : candidates) {
                    // Passing 512 inspected candidates or 64 matches yields an empty list, not a
                    // partial one, so callers see no match.
                    if (++inspected > MAX_CANDIDATES) return List.of();
                    // seen skips an end already checked in another cell, since an area that spans
                    // cells is stored in each of them.
                    if (seen.add(candidate.endpoint()) && candidate.area().isNear(x, y, z, radius)) {
                        result.add(candidate.endpoint());
                        if (result.size() > MAX_MATCHES) return List.of();
                    }
                }
            }
        return List.copyOf(result);
    }

    private static void addEnd(Map<Cell, List<IndexedEnd>> grid, Endpoint endpoint,
            PortalArea area) {
        IndexedEnd indexed = new IndexedEnd(endpoint, area);
        // Using maxX + 1.0 matches isNear's far edge, so a block whose far face lies on a cell
        // boundary is also filed in the next cell.
        for (int x = cell(area.minX()); x <= cell(area.maxX() + 1.0); x++)
            for (int z = cell(area.minZ()); z <= cell(area.maxZ() + 1.0); z++)
                grid.computeIfAbsent(new Cell(area.dimension(), x, z), ignored -> new ArrayList<>())
                        .add(indexed);
    }

    private static int cell(double coordinate) {
        // Floor rather than truncation keeps negative coordinates right: -1 maps to cell -1, not
        // 0.
        return (int) Math.floor(coordinate / CELL_SIZE);
    }
}
