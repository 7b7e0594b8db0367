package com.lorvivik.ccbackbone;

public final class RangePolicy {
    private RangePolicy() {
    }

    /** CC's base/altitude/multiplier model without Minecraft's storm branch. */
    public static double range(double base, double high, double altitude, int maxY, double multiplier) {
        return range(base, high, altitude, maxY, multiplier, -1.0);
    }

    public static double range(double base, double high, double altitude, int maxY,
            double multiplier, double globalOverride) {
        // A non-negative override ignores altitude and multiplier entirely.
        if (globalOverride >= 0.0) {
            return globalOverride;
        }
        double range = base;
        // The range grows linearly from base at altitude 96 to high at maxY - 1, and keeps growing
        // above that. The maxY guard keeps the divisor positive.
        if (altitude > 96 && high > base && maxY > 97) {
            range += (altitude - 96.0) * (high - base) / (maxY - 1.0 - 96.0);
        }
        // A negative product is clamped to zero.
        return Math.max(0.0, range * multiplier);
    }

    /** A pair is in range if one of the two modems covers the distance. */
    public static boolean withinRange(double distance, double leftRange, double rightRange) {
        // A NaN, infinite or negative distance is never in range.
        return Double.isFinite(distance) && distance >= 0.0
                && distance <= Math.max(leftRange, rightRange);
    }
}
