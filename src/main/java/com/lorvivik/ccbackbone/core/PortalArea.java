/*
 * Validates and normalizes one observed portal: a dimension name, a kind and packed block
 * positions. The positions are deduplicated and sorted, so equality, hashing, contains and
 * stableKey do not depend on input order or duplicates. The constructor derives an axis-aligned
 * bounding box and checks it against a 21-block span and a shape rule for each kind. isNear
 * measures the distance from a point to that box, treating each block as a unit cube.
 */
package com.lorvivik.ccbackbone.core;

import java.util.Arrays;
import java.util.Objects;

/** Immutable portal observation. */
public final class PortalArea {
    public enum Kind { NETHER, END, ARRIVAL }

    private final String dimension;
    private final Kind kind;
    private final long[] blocks;
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public PortalArea(String dimension, Kind kind, long[] blocks) {
        if (dimension == null || dimension.isBlank() || dimension.length() > 256)
            throw new IllegalArgumentException("Invalid portal dimension");
        if (blocks.length == 0 || blocks.length > 21 * 21)
            throw new IllegalArgumentException("A portal observation must contain 1-441 positions");
        this.dimension = dimension;
        this.kind = Objects.requireNonNull(kind);
        // Sorting is required for the binary search in contains and makes stableKey canonical.
        this.blocks = Arrays.stream(blocks).distinct().sorted().toArray();

        int lx = Integer.MAX_VALUE, ly = Integer.MAX_VALUE, lz = Integer.MAX_VALUE;
        int hx = Integer.MIN_VALUE, hy = Integer.MIN_VALUE, hz = Integer.MIN_VALUE;
        for (long block : this.blocks) {
            int x = Position.x(block), y = Position.y(block), z = Position.z(block);
            lx = Math.min(lx, x); ly = Math.min(ly, y); lz = Math.min(lz, z);
            hx = Math.max(hx, x); hy = Math.max(hy, y); hz = Math.max(hz, z);
        }
        // A span of up to 20 allows 21 blocks per axis: x from 0 to 20 passes, 0 to 21 fails.
        if (hx - lx > 20 || hy - ly > 20 || hz - lz > 20)
            throw new IllegalArgumentException("Portal observation exceeds vanilla portal bounds");
        // && binds tighter than ||, so a NETHER portal must be flat in x or z, an END portal flat
        // in y, and an ARRIVAL a single block.
        if (kind == Kind.NETHER && hx != lx && hz != lz
                || kind == Kind.END && hy != ly
                || kind == Kind.ARRIVAL && this.blocks.length != 1)
            throw new IllegalArgumentException("Portal observation is not a surface or arrival point");
        minX = lx; minY = ly; minZ = lz; maxX = hx; maxY = hy; maxZ = hz;
    }

    public String dimension() { return dimension; }
    public Kind kind() { return kind; }
    public int minX() { return minX; }
    public int minZ() { return minZ; }
    public int maxX() { return maxX; }
    public int maxZ() { return maxZ; }
    public int blockCount() { return blocks.length; }
    public long[] blocks() { return blocks.clone(); }
    public boolean contains(long position) { return Arrays.binarySearch(blocks, position) >= 0; }

    public boolean isNear(double x, double y, double z, double radius) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(radius) || radius < 0)
            return false;
        // The +1.0 covers the far block's full width: blocks 5 to 7 on x give the interval 5 to 8,
        // so x = 8.0 has gap 0 and 9.0 has gap 1.
        double dx = gap(x, minX, maxX + 1.0);
        double dy = gap(y, minY, maxY + 1.0);
        double dz = gap(z, minZ, maxZ + 1.0);
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    public String stableKey() {
        return dimension + '/' + kind + '/' + Arrays.toString(blocks);
    }

    private static double gap(double value, double min, double max) {
        // Zero inside the interval, otherwise the distance to the nearer edge.
        return value < min ? min - value : Math.max(0, value - max);
    }

    @Override public String toString() { return dimension + " (" + minX + ", " + minY + ", " + minZ + ")"; }

    @Override
    public boolean equals(Object other) {
        return other instanceof PortalArea area && dimension.equals(area.dimension) && kind == area.kind
                && Arrays.equals(blocks, area.blocks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension, kind, Arrays.hashCode(blocks));
    }
}
