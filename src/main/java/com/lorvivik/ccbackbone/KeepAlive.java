/*
 * Keeps up to 16 registered computers' surroundings loaded through NeoForge chunk tickets,
 * tracking them in the runtime's saved keepAlive set. add and remove change the set, then force or
 * release the tickets, then mark the data changed; tick drops entries whose block is no longer a
 * computer.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.Position;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

final class KeepAlive {
    /**
     * The validation callback removes every saved block and entity ticket of this controller; key
     * sets are copied first because removeAllTickets changes the maps being walked.
     */
    @SuppressWarnings("deprecation")
    private static final TicketController CONTROLLER = new TicketController(
            ResourceLocation.fromNamespaceAndPath("ccbackbone", "lua_keepalive"),
            (level, helper) -> {
                Set.copyOf(helper.getBlockTickets().keySet()).forEach(helper::removeAllTickets);
                Set.copyOf(helper.getEntityTickets().keySet()).forEach(helper::removeAllTickets);
            });

    static void registerController(RegisterTicketControllersEvent event) {
        event.register(CONTROLLER);
    }

    static void force(BackboneRuntime runtime, Position anchor, boolean add) {
        ServerLevel level = runtime.level(anchor.dimension());
        if (level == null) return;
        BlockPos owner = BlockPos.of(anchor.packed());
        // The owner's chunk plus the chunks two blocks away on each side; up and down never change
        // the chunk, and the set drops repeats, so a computer at x=5, z=5 forces one chunk while
        // one at x=15, z=15 forces three.
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        chunks.add(new ChunkPos(owner));
        for (Direction side : Direction.values()) chunks.add(
                new ChunkPos(owner.relative(side, 2)));
        for (ChunkPos chunk : chunks) CONTROLLER.forceChunk(level, owner, chunk.x, chunk.z, add, true);
    }

    static void add(BackboneRuntime runtime, Position anchor) {
        // The limit and station checks run before the set is touched, so a failure leaves it
        // unchanged; the add call itself is the duplicate check.
        if (runtime.data.keepAlive.size() >= 16) {
            throw new IllegalArgumentException("At most 16 Lua keepalive computers are allowed");
        }
        if (runtime.data.stations.values().stream().anyMatch(station -> station.computer().equals(anchor))) {
            throw new IllegalArgumentException(
                    "Remove this computer's native relay registration before enabling custom Lua routing");
        }
        if (!runtime.data.keepAlive.add(anchor)) {
            throw new IllegalArgumentException("Computer is already kept alive");
        }
        force(runtime, anchor, true);
        runtime.data.changed();
    }

    static void remove(BackboneRuntime runtime, Position anchor) {
        if (!runtime.data.keepAlive.remove(anchor)) {
            throw new IllegalArgumentException("Computer is not kept alive");
        }
        force(runtime, anchor, false);
        runtime.data.changed();
    }

    static void tick(BackboneRuntime runtime) {
        if (runtime.tick % 100 != 0) return;
        // Runs every 100 ticks over a copy, because remove changes keepAlive; entries whose chunk
        // is not loaded are kept, since their block cannot be checked.
        for (Position anchor : Set.copyOf(runtime.data.keepAlive)) {
            ServerLevel level = runtime.level(anchor.dimension());
            BlockPos pos = BlockPos.of(anchor.packed());
            var chunk = WorldTopology.loaded(level, pos);
            if (chunk != null && !WorldTopology.computer(chunk.getBlockState(pos))) remove(runtime, anchor);
        }
    }
}
