package com.lorvivik.ccbackbone.core;

/** A block in a dimension, packed like Minecraft's BlockPos.asLong: x 26 bits, z 26, y 12. */
public record Position(String dimension, long packed) {
    // Offsets by Direction ordinal: DOWN, UP, NORTH, SOUTH, WEST, EAST, so side ^ 1 is the opposite.
    private static final int[] DX = {0, 0, 0, 0, -1, 1}, DY = {-1, 1, 0, 0, 0, 0}, DZ = {0, 0, -1, 1, 0, 0};

    public static int x(long packed) { return (int) (packed >> 38); }
    public static int y(long packed) { return (int) (packed << 52 >> 52); }
    public static int z(long packed) { return (int) (packed << 26 >> 38); }

    public static long pack(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public static long adjacent(long packed, int side) {
        return pack(x(packed) + DX[side], y(packed) + DY[side], z(packed) + DZ[side]);
    }
}
