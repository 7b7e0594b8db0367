/*
 * Builds the NeoForge config spec for Ender Modem limits and keeps a snapshot of its values in one
 * volatile record, so callers read settings() instead of the spec. Until reload() copies the spec
 * values across, settings() returns defaults that match the spec's own defaults: enabled,
 * multiplier 2.0, weatherproof, cross-dimension allowed and an access range of 8.
 */
package com.lorvivik.ccbackbone;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Ender modem policy. The default range is twice CC's normal range. */
public final class EnderConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue ENABLED;
    private static final ModConfigSpec.DoubleValue RANGE_MULTIPLIER;
    private static final ModConfigSpec.BooleanValue WEATHERPROOF;
    private static final ModConfigSpec.BooleanValue ALLOW_CROSS_DIMENSION;
    private static final ModConfigSpec.DoubleValue PORTAL_ACCESS_RANGE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ENABLED = builder.comment("Enable Ender Modem limits. False restores CC's original behavior.")
                .define("enabled", true);
        // Bounded to 0 through 1024; the spec rejects values outside that range.
        RANGE_MULTIPLIER = builder.comment(
                        "Ender range as a multiple of CC's normal wireless range, including altitude scaling.",
                        "The default is 2.0: 128 blocks when CC's ordinary range is 64.",
                        "Normal range overrides from cc-backbone-radio.toml are included.")
                .defineInRange("rangeMultiplier", 2.0D, 0.0D, 1024.0D);
        WEATHERPROOF = builder.comment(
                        "Ender Modems ignore storm range penalties when true.",
                        "Set false to apply CC's configured storm ranges before multiplying.")
                .define("weatherproof", true);
        ALLOW_CROSS_DIMENSION = builder.comment(
                        "Allow Ender links through observed, active Nether and End portal connections.",
                        "Both direct endpoints must be Ender Modems near opposite ends of the same link.",
                        "Use a portal once to learn Minecraft's real destination; no terrain is loaded to search.",
                        "Registered relay stations can also bridge dimensions through their Ender ports.")
                .define("allowCrossDimension", true);
        // Bounded to 0 through 64 blocks; the default of 8 matches the initial snapshot below.
        PORTAL_ACCESS_RANGE = builder.comment(
                        "Maximum distance from each Ender Modem to its portal surface or arrival point.",
                        "Measured independently at each end, with no coordinate-projection shortcut.",
                        "Replaces beta.1's crossDimensionRange setting, which did not check real portals.")
                .defineInRange("portalAccessRange", 8.0D, 0.0D, 64.0D);
        SPEC = builder.build();
    }

    /**
     * Volatile so a snapshot swapped in by reload is seen by other threads; readers get one
     * consistent record rather than five values read at different moments.
     */
    private static volatile Settings settings = new Settings(true, 2D, true, true, 8D);

    private EnderConfig() {}

    public static Settings settings() {
        return settings;
    }

    /**
     * Reads all five spec values and publishes them as one new record; it must run only after the
     * config is loaded, because get() on an unloaded ModConfigSpec value fails.
     */
    public static void reload() {
        settings = new Settings(
                ENABLED.get(),
                RANGE_MULTIPLIER.get(),
                WEATHERPROOF.get(),
                ALLOW_CROSS_DIMENSION.get(),
                PORTAL_ACCESS_RANGE.get());
    }

    /**
     * Immutable view handed to callers; a caller that keeps one instance sees the values fixed at
     * the last reload.
     */
    public record Settings(
            boolean enabled,
            double rangeMultiplier,
            boolean weatherproof,
            boolean allowCrossDimension,
            double portalAccessRange) {}
}
