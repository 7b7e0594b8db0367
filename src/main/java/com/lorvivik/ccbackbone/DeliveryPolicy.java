/*
 * Computes modem ranges and decides whether a packet may reach a target, adding its own checks
 * only when ender handling is enabled and either end is an ender endpoint. Ranges come from
 * ComputerCraft's modem settings through RangePolicy, with optional configured overrides.
 * Cross-dimension ender delivery further requires both ends to be ender endpoints on one server,
 * joined by a connection in the runtime's portal snapshot.
 */
package com.lorvivik.ccbackbone;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketReceiver;
import dan200.computercraft.shared.config.Config;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Distance and ender rules for modem delivery. */
public final class DeliveryPolicy {
    private DeliveryPolicy() {}

    /** Range of a station port at the given height; unlimited for ender when ender handling is off. */
    public static double stationRange(Level level, double y, boolean ender) {
        // Storm penalties apply only while it is both raining and thundering.
        if (ender) return EnderConfig.settings().enabled()
            ? enderRange(level, new Vec3(0, y, 0), EnderConfig.settings()) : Integer.MAX_VALUE;
        return normalRange(level, y, level.isRaining() && level.isThundering());
    }

    /**
     * CC's normal modem range rule (height and storm aware), with an optional
     * configured override.
     */
    public static double normalRange(Level level, double y, boolean storm) {
        return RangePolicy.range(storm ? Config.modemRangeDuringStorm : Config.modemRange,
            storm ? Config.modemHighAltitudeRangeDuringStorm
                : Config.modemHighAltitudeRange, y, level.getMaxBuildHeight(),
            1, RadioConfig.settings().normalRangeOverride());
    }

    /** A fixed override if configured, otherwise the normal range scaled by the ender multiplier. */
    public static double enderRange(Level level, Vec3 position, EnderConfig.Settings settings) {
        double fixed = RadioConfig.settings().enderRangeOverride();
        // A negative override means none is set, so any value of zero or more replaces the
        // computed range.
        if (fixed >= 0) return fixed;
        boolean stormPenalty = !settings.weatherproof()
            && level.isRaining() && level.isThundering();
        // Weatherproof ender modems ignore storms. With a normal range of 64 and a multiplier of
        // 2, the result is 128.
        return normalRange(level, position.y, stormPenalty) * settings.rangeMultiplier();
    }

    /** Only traffic involving an ender endpoint is range-checked here; everything else passes. */
    public static boolean allowSameDimension(PacketReceiver target, Packet packet, double distance) {
        var settings = EnderConfig.settings();
        if (settings.enabled() && involvesEnder(target, packet))
            return RangePolicy.withinRange(distance,
                packet.sender() instanceof PacketReceiver source ? source.getRange() : 0,
                target.getRange());
        return true;
    }

    public static boolean allowDifferentDimension(PacketReceiver target, Packet packet) {
        var settings = EnderConfig.settings();
        if (settings.enabled() && involvesEnder(target, packet)) {
            // Every failed condition below denies delivery rather than falling through to true.
            if (!settings.allowCrossDimension()) return false;
            if (!(packet.sender().getLevel() instanceof ServerLevel source)
                || !(target.getLevel() instanceof ServerLevel destination)
                || source.getServer() != destination.getServer()) return false;
            // Unlike involvesEnder, this requires both sender and target to be ender endpoints.
            if (!isEnder(target) || !isEnder(packet.sender())) return false;
            var runtime = BackboneRuntime.get(source.getServer()); if (runtime == null) return false;
            var p = packet.sender().getPosition(); var q = target.getPosition();
            // A missing position on either end denies delivery.
            if (p == null || q == null) return false;
            return runtime.portals.snapshot().connects(source.dimension().location().toString(),
                p.x, p.y, p.z, destination.dimension().location().toString(), q.x, q.y, q.z);
        }
        return true;
    }

    private static boolean involvesEnder(PacketReceiver target, Packet packet) {
        return isEnder(target) || isEnder(packet.sender());
    }

    private static boolean isEnder(Object endpoint) {
        // Only endpoints that implement EnderEndpoint and report themselves as ender count.
        return endpoint instanceof EnderEndpoint modem && modem.ccbackbone$isEnder();
    }
}
