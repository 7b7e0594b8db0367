// Stand-in for NeoForge's TicketController: forced chunk tickets held by an owner block.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<BlockPos, Set<Long>>> tickets = new HashMap<>();

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public ResourceLocation id() { return id; }

    /** Adds or removes the owner's ticket on a chunk; answers whether anything changed. */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int x, int z, boolean add, boolean ticking) {
        // The ticking argument is ignored: an owner has one set of chunks, where NeoForge keeps
        // ticking and non-ticking tickets apart.
        Set<Long> owned = tickets.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(owner, o -> new HashSet<>());
        long chunk = ChunkPos.asLong(x, z);
        if (!(add ? owned.add(chunk) : owned.remove(chunk))) return false;
        level.setChunkForced(x, z, add);
        return true;
    }

    /** The tickets a level saved, as the host hands them back when the level loads. */
    public void restore(ServerLevel level, Map<BlockPos, Set<Long>> saved) {
        saved.forEach((owner, chunks) -> chunks.forEach(chunk ->
                forceChunk(level, owner, (int) (long) chunk, (int) (chunk >>> 32), true, true)));
        if (callback != null) callback.validateTickets(level, new TicketHelper(this, level));
    }

    public Map<BlockPos, Set<Long>> tickets(ServerLevel level) { return tickets.getOrDefault(level, Map.of()); }

    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper helper);
    }

    /** What a validation callback sees of the restored tickets. */
    public static class TicketHelper {
        private final TicketController controller;
        private final ServerLevel level;

        TicketHelper(TicketController controller, ServerLevel level) { this.controller = controller; this.level = level; }

        public Map<BlockPos, Set<Long>> getBlockTickets() { return controller.tickets(level); }
        /**
         * No entity tickets are kept, so this is always empty.
         */
        public Map<UUID, Set<Long>> getEntityTickets() { return Map.of(); }

        public void removeAllTickets(BlockPos owner) {
            for (long chunk : Set.copyOf(controller.tickets(level).getOrDefault(owner, Set.of())))
                controller.forceChunk(level, owner, (int) chunk, (int) (chunk >>> 32), false, true);
        }

        /**
         * Does nothing, as no entity tickets are kept.
         */
        public void removeAllTickets(UUID owner) {}
    }
}
