/*
 * Keeps a persistent set of observed portal links between dimensions and turns it into a
 * searchable `PortalIndex` that is built off-thread. Nether and End teleports feed `remember`,
 * which stores the link in `PortalData`, watches the chunks and spawn column it depends on, and
 * queues it for validation. Chunk loads, block changes and spawn or border moves queue links again
 * or drop them with `forget`. `tick` then applies spawn checks, pending exit retries and budgeted
 * validation before starting a rebuild. A finished build is published only if no invalidation
 * happened meanwhile and the validation queue is empty.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.PortalArea;
import com.lorvivik.ccbackbone.core.PortalIndex;
import com.lorvivik.ccbackbone.core.PortalLink;
import com.lorvivik.ccbackbone.core.Position;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;

final class PortalConnections {
    /**
     * Pending exits are capped at 128 and each waits at most 40 ticks. Up to 8 are retried per
     * tick, and validation is limited to 64 links or about 2 ms per tick.
     */
    private static final int MAX_PENDING_EXITS = 128;
    private static final int EXIT_RETRY_TICKS = 40;
    private static final int EXITS_PER_TICK = 8;
    private static final int VALIDATIONS_PER_TICK = 64;
    private static final long VALIDATION_BUDGET_NS = 2_000_000L;

    private final BackboneRuntime runtime; private final PortalData data;
    /**
     * Reverse indexes from a chunk, or from an arrival column, to the ids of links that depend on
     * it.
     */
    private final Map<TopologyData.ChunkKey, Set<String>> watchedChunks = new HashMap<>();
    private final Map<ArrivalColumn, Set<String>> spawnColumns = new HashMap<>();
    /**
     * The linked set removes duplicate ids and keeps FIFO order, so the oldest queued link is
     * checked first.
     */
    private final LinkedHashSet<String> validationQueue = new LinkedHashSet<>();
    private final ArrayDeque<PendingExit> pendingExits = new ArrayDeque<>();
    private volatile PortalIndex snapshot = PortalIndex.empty();
    private Future<PortalIndex> rebuilding;
    /**
     * `generation` rises on every invalidation. `buildingGeneration` records its value when a
     * build starts, so a result from an outdated build can be recognised and dropped.
     */
    private long generation, buildingGeneration, lastWorldSpawn, lastSpawnBorder;
    private boolean dirty = true; private String problem = ""; private long refused;

    /**
     * Baselines the current spawn and border so `checkWorldSpawn` reacts only to later changes.
     * Every stored link is queued, so no snapshot is built until all of them have been
     * revalidated.
     */
    PortalConnections(BackboneRuntime runtime) {
        this.runtime = runtime;
        data = runtime.server.overworld().getDataStorage().computeIfAbsent(PortalData.FACTORY, "cc_backbone_portals");
        lastWorldSpawn = runtime.server.overworld().getLevelData().getSpawnPos().asLong();
        lastSpawnBorder = spawnBorder(runtime.server.overworld());
        for (PortalLink link : data.links.values()) { watch(link); validationQueue.add(link.id()); }
    }

    PortalIndex snapshot() { return snapshot; }

    /** Portal links are only part of the backbone snapshot when cross-dimension routing is allowed. */
    PortalIndex backboneSnapshot() { return EnderConfig.settings().allowCrossDimension() ? snapshot : PortalIndex.empty(); }

    /**
     * A snapshot is considered ready only when it is clean, no build is running and nothing waits
     * for validation.
     */
    boolean pending() { return dirty || rebuilding != null || !validationQueue.isEmpty(); }

    /**
     * If the exit rectangle cannot be read yet, the link is parked for retry instead. Once 128
     * exits are parked, further ones are counted as refused.
     */
    void observeNether(ServerLevel source, BlockPos entrance, ServerLevel target, BlockUtil.FoundRectangle exit) {
        PortalArea first = PortalGeometry.readSurface(source, entrance, PortalArea.Kind.NETHER);
        if (first == null) { refused++; return; }
        PortalArea second = PortalGeometry.readNetherExit(target, exit);
        if (second != null) remember(PortalLink.observed(first, second, null));
        else if (pendingExits.size() < MAX_PENDING_EXITS) pendingExits.addLast(new PendingExit(first,
                target.dimension().location().toString(), exit, runtime.tick + EXIT_RETRY_TICKS));
        else refused++;
    }

    void observeEnd(ServerLevel source, Entity traveller, BlockPos entrance, DimensionTransition transition) {
        // Players returning from the End are ignored, and other returns count only when they land
        // in the overworld. A return link stores the overworld spawn key and border marker so
        // `valid` can notice when either moves.
        if (transition == null || transition.newLevel().getServer() != runtime.server) return;
        boolean returning = source.dimension() == Level.END;
        if (returning && traveller instanceof ServerPlayer) return;
        if (returning && transition.newLevel().dimension() != Level.OVERWORLD) return;
        PortalArea first = PortalGeometry.readSurface(source, entrance, PortalArea.Kind.END); if (first == null) { refused++; return; }
        ServerLevel target = transition.newLevel();
        // An outbound link arrives one block below the End spawn point, while a return link uses
        // the exact arrival position.
        BlockPos arrival = returning ? BlockPos.containing(transition.pos()) : ServerLevel.END_SPAWN_POINT.below();
        PortalArea second = new PortalArea(target.dimension().location().toString(), PortalArea.Kind.ARRIVAL, new long[]{arrival.asLong()});
        Position sharedSpawn = returning ? WorldTopology.key(target, target.getLevelData().getSpawnPos()) : null;
        remember(PortalLink.observed(first, second, sharedSpawn, returning ? spawnBorder(target) : 0));
    }

    void chunkLoaded(ServerLevel level, ChunkPos chunk) {
        var key = new TopologyData.ChunkKey(level.dimension().location().toString(), chunk.toLong());
        Set<String> links = watchedChunks.get(key);
        // `addAll` is true only if some id was not already queued, which avoids an extra
        // invalidation when the same chunk loads repeatedly.
        if (links != null && validationQueue.addAll(links)) invalidate();
    }

    void blockChanged(ServerLevel level, BlockPos position, BlockState old, BlockState state) {
        boolean portalChanged = PortalGeometry.isPortal(old) || PortalGeometry.isPortal(state);
        // Non-portal edits matter only for spawn-based arrival columns, so with none registered
        // they are ignored cheaply.
        if (!portalChanged && spawnColumns.isEmpty()) return;

        // Any change in a spawn-based arrival column re-checks the links landing there.
        Set<String> arrivals = spawnColumns.isEmpty() ? null : spawnColumns.get(new ArrivalColumn(level.dimension().location().toString(), position.getX(), position.getZ()));
        // The ids are copied because `forget` removes entries from `spawnColumns` through
        // `unwatch`.
        if (arrivals != null) for (String id : List.copyOf(arrivals)) {
            PortalLink link = data.links.get(id);
            if (link != null && !valid(link)) forget(id);
        }
        if (!portalChanged) return;

        boolean sameBlock = old.getBlock() == state.getBlock();
        boolean sameAxis = !old.hasProperty(NetherPortalBlock.AXIS) || !state.hasProperty(NetherPortalBlock.AXIS)
                || old.getValue(NetherPortalBlock.AXIS) == state.getValue(NetherPortalBlock.AXIS);
        // Replacing a portal block with the same block and the same axis leaves the portal shape
        // unchanged. The axis also counts as the same when either state lacks that property.
        if (sameBlock && sameAxis) return;

        Position changed = WorldTopology.key(level, position);
        // A link is dropped if the changed block lies on one of its portal surfaces, or if a
        // Nether portal block appeared or vanished where it could redirect either direction. The
        // list is copied because `forget` edits `data.links`.
        for (PortalLink link : List.copyOf(data.links.values())) {
            boolean surfaceChanged = touches(link.first(), changed) || touches(link.second(), changed);
            boolean netherCandidateChanged = old.is(Blocks.NETHER_PORTAL) || state.is(Blocks.NETHER_PORTAL);
            boolean destinationCouldChange = netherCandidateChanged && (PortalGeometry.couldRedirectNetherLink(runtime, link.first(), link.second(), changed)
                    || PortalGeometry.couldRedirectNetherLink(runtime, link.second(), link.first(), changed));
            if (!surfaceChanged && !destinationCouldChange) continue;
            forget(link.id());
        }
    }

    void reconfigure() {
        // Invalidating forces a rebuild, which reads `portalAccessRange` afresh.
        problem = ""; invalidate();
    }

    /**
     * Spawn changes are applied first so dropped links are not retried or validated. Validation
     * runs before the rebuild because a rebuild starts only once the queue is empty.
     */
    void tick() { checkWorldSpawn(); retryKnownExits(); validateLoadedSurfaces(); rebuildSnapshot(); }
    List<PortalLink> connections() { return List.copyOf(data.links.values()); }

    /**
     * Returns false for an unknown id. Otherwise it stops watching the link and cancels its
     * pending validation.
     */
    boolean forget(String id) {
        PortalLink previous = data.links.get(id);
        if (previous == null || !data.forget(id)) return false;
        unwatch(previous); validationQueue.remove(id); invalidate(); return true;
    }

    String status() {
        return "portalLinks=" + data.links.size() + ", portalReady=" + !pending() + ", portalRefused=" + refused + ", portalProblem=" + problem;
    }

    private void remember(PortalLink link) {
        try {
            PortalLink previous = data.links.get(link.id());
            // Returns early when `PortalData` reports the identical link is already stored. The
            // old watches are removed first because the new link may cover different chunks.
            if (!data.remember(link)) return;
            if (previous != null) unwatch(previous);
            watch(link);
            validationQueue.add(link.id()); problem = ""; invalidate();
        } catch (IllegalStateException limit) {
            refused++; problem = limit.getMessage(); LogUtils.getLogger().debug("CC: Chunkless did not remember a portal: {}", problem);
        }
    }

    /**
     * Clearing the snapshot means lookups see no portals until a matching rebuild finishes.
     */
    private void invalidate() { generation++; dirty = true; snapshot = PortalIndex.empty(); runtime.invalidate(); }

    private void retryKnownExits() {
        // `count` is fixed before the loop, so an entry pushed back in this pass is not retried
        // again this tick. For example, with 3 pending, exactly 3 are taken.
        for (int count = Math.min(EXITS_PER_TICK, pendingExits.size()); count-- > 0;) {
            PendingExit pending = pendingExits.removeFirst();
            ServerLevel target = runtime.level(pending.targetDimension());
            if (target == null || pending.expires() < runtime.tick || !PortalGeometry.stillPresent(runtime, pending.source())) {
                refused++; continue;
            }
            PortalArea exit = PortalGeometry.readNetherExit(target, pending.rectangle());
            // The exit is still unreadable, so the entry goes to the back and keeps its expiry
            // tick.
            if (exit == null) { pendingExits.addLast(pending); continue; }
            remember(PortalLink.observed(pending.source(), exit, null));
        }
    }

    private void checkWorldSpawn() {
        ServerLevel overworld = runtime.server.overworld();
        long current = overworld.getLevelData().getSpawnPos().asLong();
        long border = spawnBorder(overworld);
        if (current == lastWorldSpawn && border == lastSpawnBorder) return;
        lastWorldSpawn = current; lastSpawnBorder = border;
        // Links that land on the world spawn are stale once the spawn or its border changes.
        for (PortalLink link : List.copyOf(data.links.values())) if (link.worldSpawn() != null) forget(link.id());
    }

    private void validateLoadedSurfaces() {
        // The deadline is checked after each validation, so at least one link is processed even
        // when a single check overruns 2 ms.
        int budget = VALIDATIONS_PER_TICK; long deadline = System.nanoTime() + VALIDATION_BUDGET_NS;
        while (budget-- > 0 && !validationQueue.isEmpty()) {
            Iterator<String> iterator = validationQueue.iterator();
            String id = iterator.next(); iterator.remove();
            PortalLink link = data.links.get(id);
            if (link != null && !valid(link)) forget(id);
            if (System.nanoTime() >= deadline) break;
        }
    }

    private boolean valid(PortalLink link) {
        Position spawn = link.worldSpawn();
        if (spawn != null) {
            ServerLevel level = runtime.level(spawn.dimension());
            // A spawn-based link stays valid only while the spawn position and border marker match
            // the values stored with it.
            if (level == null || level.getLevelData().getSpawnPos().asLong() != spawn.packed() || spawnBorder(level) != link.spawnBorder()) return false;
            PortalArea arrival = arrival(link);
            BlockPos position = BlockPos.of(arrival.blocks()[0]);
            LevelChunk chunk = WorldTopology.loaded(level, position);
            // If the arrival chunk is loaded, the arrival block must sit directly above the
            // heightmap surface; for example, a height of 64 requires y 65. An unloaded chunk
            // skips this check.
            if (chunk != null && chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, position.getX(), position.getZ()) + 1 != position.getY()) return false;
        }
        return PortalGeometry.stillPresent(runtime, link.first()) && PortalGeometry.stillPresent(runtime, link.second());
    }

    private void rebuildSnapshot() {
        if (rebuilding != null && rebuilding.isDone()) {
            try {
                var completed = rebuilding.get();
                // A stale or prematurely finished result is discarded while `dirty` stays true, so
                // the next branch starts a fresh build.
                if (generation == buildingGeneration && validationQueue.isEmpty()) { snapshot = completed; dirty = false; runtime.invalidate(); }
            } catch (Exception error) { problem = "Portal index build failed: " + error.getMessage(); if (generation == buildingGeneration) dirty = false; }
            rebuilding = null;
        }
        if (dirty && rebuilding == null && validationQueue.isEmpty()) {
            // The links and range are copied on this thread, so the background build works on
            // fixed input.
            List<PortalLink> connections = List.copyOf(data.links.values());
            double range = EnderConfig.settings().portalAccessRange();
            buildingGeneration = generation;
            rebuilding = runtime.buildAsync(() -> PortalIndex.build(connections, range));
        }
    }

    private void watch(PortalLink link) {
        for (var key : chunks(link)) watchedChunks.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(link.id());
        if (link.worldSpawn() != null) spawnColumns.computeIfAbsent(column(link), ignored -> new LinkedHashSet<>()).add(link.id());
    }

    /**
     * Chunks are recomputed from the link, so it must be the same link that was passed to `watch`.
     * Sets that become empty are removed.
     */
    private void unwatch(PortalLink link) {
        for (var key : chunks(link)) {
            Set<String> watchers = watchedChunks.get(key);
            if (watchers != null) { watchers.remove(link.id()); if (watchers.isEmpty()) watchedChunks.remove(key); }
        }
        if (link.worldSpawn() != null) {
            ArrivalColumn column = column(link);
            Set<String> watchers = spawnColumns.get(column);
            if (watchers != null) { watchers.remove(link.id()); if (watchers.isEmpty()) spawnColumns.remove(column); }
        }
    }

    private static Set<TopologyData.ChunkKey> chunks(PortalLink link) {
        Set<TopologyData.ChunkKey> keys = new LinkedHashSet<>(); addChunks(keys, link.first()); addChunks(keys, link.second());
        // Arrival areas are skipped by `addChunks`, so the arrival chunk is added here only for
        // spawn-based links.
        if (link.worldSpawn() != null) { PortalArea arrival = arrival(link); keys.add(new TopologyData.ChunkKey(arrival.dimension(), new ChunkPos(BlockPos.of(arrival.blocks()[0])).toLong())); }
        return keys;
    }

    private static void addChunks(Set<TopologyData.ChunkKey> keys, PortalArea area) {
        if (area.kind() == PortalArea.Kind.ARRIVAL) return;
        for (long packed : area.blocks()) { BlockPos position = BlockPos.of(packed); keys.add(new TopologyData.ChunkKey(area.dimension(), new ChunkPos(position).toLong())); }
    }

    private static boolean touches(PortalArea area, Position position) {
        // Arrival areas never match, so block edits there are handled only through spawn columns.
        return area.dimension().equals(position.dimension()) && area.kind() != PortalArea.Kind.ARRIVAL && area.contains(position.packed());
    }

    /**
     * Returns `first` when it is the arrival area, otherwise `second`.
     */
    private static PortalArea arrival(PortalLink link) { return link.first().kind() == PortalArea.Kind.ARRIVAL ? link.first() : link.second(); }
    private static ArrivalColumn column(PortalLink link) { PortalArea arrival = arrival(link); BlockPos position = BlockPos.of(arrival.blocks()[0]); return new ArrivalColumn(arrival.dimension(), position.getX(), position.getZ()); }

    private record ArrivalColumn(String dimension, int x, int z) {}
    private record PendingExit(PortalArea source, String targetDimension, BlockUtil.FoundRectangle rectangle, int expires) {}

    /**
     * Returns 0 when the spawn is inside the border. Otherwise it returns the packed border centre
     * at y 0 with the lowest bit set, which can never equal 0.
     */
    private static long spawnBorder(ServerLevel level) {
        WorldBorder border = level.getWorldBorder();
        if (border.isWithinBounds(level.getLevelData().getSpawnPos())) return 0L;
        return BlockPos.containing(border.getCenterX(), 0, border.getCenterZ()).asLong() | 1L;
    }
}
