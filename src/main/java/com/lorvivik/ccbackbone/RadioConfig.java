/*
 * Defines two wireless range overrides in a NeoForge config spec and exposes their effective
 * values as one immutable Settings snapshot. Both overrides default to -1 and accept values from
 * -1 to 16384. The static field starts at (-1, -1) and keeps that value until reload() reads the
 * spec's current values into a new record. Callers of settings() therefore see the default until
 * the first reload.
 */
package com.lorvivik.ccbackbone;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Immutable effective radio settings. */
public final class RadioConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.DoubleValue NORMAL_RANGE;
    private static final ModConfigSpec.DoubleValue ENDER_RANGE;
    /**
     * Volatile, and replaced whole rather than mutated, so a reader never sees one new override
     * paired with one old one.
     */
    private static volatile Settings settings = new Settings(-1.0, -1.0);

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        NORMAL_RANGE = builder
                .comment("Fixed normal wireless modem range in blocks, at every altitude and in all weather.",
                        "Set -1 to retain CC's configured altitude and storm ranges. Example: 1500.0.")
                .defineInRange("normalRangeOverride", -1.0, -1.0, 16384.0);
        // The same -1 sentinel means "no override" here, matching the lower bound of the allowed
        // range.
        ENDER_RANGE = builder
                .comment("Fixed Ender Modem range in blocks, at every altitude and in all weather.",
                        "Set -1 to use the normal range (including its override) times rangeMultiplier.",
                        "Applies only while Ender limits are enabled in cc-backbone.toml.")
                .defineInRange("enderRangeOverride", -1.0, -1.0, 16384.0);
        SPEC = builder.build();
    }

    private RadioConfig() {
    }

    public static Settings settings() {
        return settings;
    }

    /**
     * Reads both values and publishes them in a single assignment; changes in the spec have no
     * effect until this runs again.
     */
    public static void reload() {
        settings = new Settings(NORMAL_RANGE.get(), ENDER_RANGE.get());
    }

    public record Settings(double normalRangeOverride, double enderRangeOverride) {
    }
}
