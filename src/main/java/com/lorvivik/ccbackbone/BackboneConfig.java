/*
 * Declares the network config spec in a static block and copies its values into an immutable
 * Limits record that the rest of the code reads through limits(). The volatile field starts with
 * hard-coded defaults matching the spec defaults, and reload replaces it whenever BackboneMod
 * receives a loading or reloading event for this spec. Because the whole snapshot is swapped in a
 * single write, readers on other threads see either the old record or the new one, never a mixture
 * of the two.
 */
package com.lorvivik.ccbackbone;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BackboneConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue ENABLED;
    private static final ModConfigSpec.IntValue MAX_NODES, MAX_STATIONS, SURVEYS, QUEUE_PACKETS,
            QUEUE_BYTES, PACKET_BYTES, DELIVERIES, MAX_ENDPOINTS;
    private static final ModConfigSpec.DoubleValue RADIO_LIMIT;

    /**
     * Arguments follow the record's component order: enabled, 500,000 nodes, 4096 stations, 2
     * surveys per tick, 1024 packets, 8 MiB of queued bytes, 64 KiB per packet, 2048 deliveries
     * per tick, 16,384 endpoints and a radio range of 16,384.
     */
    private static volatile Limits limits = new Limits(true, 500_000, 4096, 2, 1024,
            8 * 1024 * 1024, 64 * 1024, 2048, 16_384, 16_384D);

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ENABLED = b.comment("Enable persistent packet routing. Does not alter native CC networking when false.")
                .define("enabled", true);
        MAX_NODES = b.comment("Maximum remembered CC cable/modem blocks across this server.")
                .defineInRange("maxWiredNodes", 500_000, 1024, 2_000_000);
        MAX_STATIONS = b.defineInRange("maxStations", 4096, 1, 16_384);
        SURVEYS = b.comment("Maximum already-loaded chunks surveyed per tick. Never generates/loads chunks.")
                .defineInRange("chunkSurveysPerTick", 2, 1, 16);
        QUEUE_PACKETS = b.defineInRange("maxQueuedPackets", 1024, 16, 16_384);
        QUEUE_BYTES = b.comment("Global retained packet payload memory budget (conservative estimate).")
                .defineInRange("maxQueuedBytes", 8 * 1024 * 1024, 64 * 1024, 64 * 1024 * 1024);
        PACKET_BYTES = b.defineInRange("maxPacketBytes", 64 * 1024, 1024, 1024 * 1024);
        DELIVERIES = b.comment("Maximum backbone delivery attempts per server tick.")
                .defineInRange("deliveryAttemptsPerTick", 2048, 16, 16_384);
        MAX_ENDPOINTS = b.defineInRange("maxLoadedModems", 16_384, 64, 65_536);
        RADIO_LIMIT = b.comment(
                "Safety ceiling for every virtual radio hop, including station access.",
                "Actual modem range may be shorter. Registration never increases it.",
                "Replaces stationBackhaulRange and maxWirelessAccessRange."
        ).defineInRange("maxVirtualRadioRange", 16_384D, 16D, 16_384D);
        SPEC = b.build();
    }

    private BackboneConfig() {}

    public static Limits limits() { return limits; }

    public static void reload() {
        // The argument order must match the Limits components exactly; several neighbouring values
        // are plain ints, so a swap would still compile but silently mix up limits.
        limits = new Limits(ENABLED.get(), MAX_NODES.get(), MAX_STATIONS.get(), SURVEYS.get(),
                QUEUE_PACKETS.get(), QUEUE_BYTES.get(), PACKET_BYTES.get(), DELIVERIES.get(),
                MAX_ENDPOINTS.get(), RADIO_LIMIT.get());
    }

    /**
     * Immutable snapshot of one config load; the byte limits are in bytes, and radioRangeLimit is
     * a double taken from maxVirtualRadioRange.
     */
    public record Limits(
            boolean enabled,
            int maxNodes,
            int maxStations,
            int surveysPerTick,
            int queuePackets,
            int queueBytes,
            int packetBytes,
            int deliveriesPerTick,
            int maxEndpoints,
            double radioRangeLimit
    ) {}
}
