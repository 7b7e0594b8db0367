/*
 * Turns a ComputerCraft packet receiver into a location record for routing, or null when it cannot
 * take part. Only attached Ender or wired modem peripherals in a server level, at a finite
 * position whose chunk is already loaded, are accepted. For Ender endpoints it also works out
 * whether the modem is in water, and an optional radio class found once by reflection may replace
 * the position and wet flag or reject the endpoint.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.Position;

import dan200.computercraft.api.network.PacketReceiver;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.peripheral.modem.wired.WiredModemPeripheral;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/** Locator for one modem peripheral or wired-modem port. */
record EndpointLocation(
        Position node,
        boolean wireless,
        boolean wet,
        Vec3 world,
        double range,
        boolean ender) {
    /**
     * Set at the start of findBridge so the class lookup is tried only once, even when it fails;
     * the Method fields are written under the same lock.
     */
    private static volatile boolean bridgeChecked;
    private static Method radioResolve;
    private static Method radioWorld;
    private static Method radioWet;
    private static Method radioValid;

    static EndpointLocation resolve(PacketReceiver receiver) {
        if (!(receiver instanceof ModemEndpoint endpoint && endpoint.ccbackbone$isAttached())
                || !(receiver.getLevel() instanceof ServerLevel level)) return null;
        // Only Ender endpoints count as wireless here; any other receiver must be a wired modem
        // peripheral or it is dropped.
        boolean wireless = receiver instanceof EnderEndpoint;
        if (!wireless && !(receiver instanceof WiredModemPeripheral)) return null;
        Vec3 reported = receiver.getPosition();
        if (reported == null || !Double.isFinite(reported.lengthSqr())) return null;
        Object target = receiver instanceof IPeripheral peripheral ? peripheral.getTarget() : null;
        // The block entity's own position is preferred; otherwise the reported position is rounded
        // down by containing, e.g. (3.5, 64.2, -0.5) gives block (3, 64, -1).
        BlockPos node = target instanceof BlockEntity entity
                ? entity.getBlockPos() : BlockPos.containing(reported);
        if (target instanceof BlockEntity entity && entity.isRemoved()) return null;
        if (WorldTopology.loaded(level, node) == null) return null;
        Vec3 world = reported;
        boolean wet = false;
        if (wireless && target instanceof BlockEntity entity) {
            BlockState state = entity.getBlockState();
            if (state.hasProperty(BlockStateProperties.FACING)) {
                // Checks the block on the side opposite FACING; returning null when that chunk is
                // unloaded avoids loading terrain just to test for water.
                BlockPos face = node.relative(state.getValue(BlockStateProperties.FACING).getOpposite());
                LevelChunk chunk = WorldTopology.loaded(level, face);
                if (chunk == null) return null;
                wet = chunk.getFluidState(face).is(FluidTags.WATER);
            }
        } else if (wireless) {
            LevelChunk chunk = WorldTopology.loaded(level, node);
            wet = chunk != null && chunk.getFluidState(node).is(FluidTags.WATER);
        }
        // When the bridge is present its result overrides the position and wet flag worked out
        // above; any reflection failure drops the endpoint instead of falling back.
        if (wireless) {
            findBridge();
            if (radioResolve != null) {
                try {
                    Object result = radioResolve.invoke(null, level, reported, receiver);
                    if (!(Boolean) radioValid.invoke(result)) return null;
                    world = (Vec3) radioWorld.invoke(result);
                    wet = (Boolean) radioWet.invoke(result);
                } catch (ReflectiveOperationException ignored) {
                    return null;
                }
            }
        }
        // Water only counts when WaterlineCompat.restrict allows it for this receiver's
        // interdimensional flag.
        return new EndpointLocation(WorldTopology.key(level, node), wireless,
                (wet && WaterlineCompat.restrict(receiver.isInterdimensional())),
                world, receiver.getRange(), receiver.isInterdimensional());
    }

    /**
     * If the class or any of the four methods is missing, radioResolve is cleared, so resolve
     * skips the bridge entirely.
     */
    private static synchronized void findBridge() {
        if (bridgeChecked) return;
        bridgeChecked = true;
        try {
            Class<?> type = Class.forName("com.lorvivik.radiosilence.world.RadioEndpoint");
            radioResolve = type.getMethod("resolve", ServerLevel.class, Vec3.class, Object.class);
            radioWorld = type.getMethod("world");
            radioWet = type.getMethod("wet");
            radioValid = type.getMethod("valid");
        } catch (ReflectiveOperationException ignored) {
            radioResolve = null;
        }
    }
}
