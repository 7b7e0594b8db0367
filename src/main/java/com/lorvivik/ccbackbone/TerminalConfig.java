/*
 * Holds the policy for terminal-based station setup in a NeoForge config spec and publishes it as
 * an immutable Settings snapshot. The snapshot is stored in a volatile field and defaults to
 * enabled with a limit of 128. It changes only when reload() copies the spec's values into a new
 * record.
 */
package com.lorvivik.ccbackbone;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Policy for station setup from a computer terminal. */
public final class TerminalConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue ENABLED;
    private static final ModConfigSpec.IntValue MAX_STATIONS;
    /**
     * These defaults equal the spec defaults, so behaviour before the first reload matches an
     * untouched config.
     */
    private static volatile Settings settings = new Settings(true, 128);

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ENABLED = builder.comment("Allow station setup from a locally opened CC computer.").define("enabled", true);
        MAX_STATIONS = builder
                .comment("Maximum stations owned by one player through terminal setup.",
                        "Existing command registrations count toward this limit.",
                        "Operators bypass this player limit, but never the global station limit.")
                .defineInRange("maxStationsPerPlayer", 128, 1, 16384);
        SPEC = builder.build();
    }

    private TerminalConfig() {}

    public static Settings settings() { return settings; }

    /**
     * Both values are swapped in together, so readers never mix an old flag with a new limit.
     */
    public static void reload() {
        settings = new Settings(ENABLED.get(), MAX_STATIONS.get());
    }

    public record Settings(boolean enabled, int maxStationsPerPlayer) {}
}
