/*
 * Keeps one runtime per Minecraft server that tracks loaded packet receivers, builds a topology
 * index on a worker thread and hands it to the packet router every tick. Static hooks for server
 * start and stop, ticks, chunk loads, block changes, portal use and attachments look up the
 * runtime for their server. Chunk loads and attachments that arrive before it exists wait in
 * bounded static queues that the first ticks replay. Each tick drains queued work within budgets,
 * ticks portals, world and keep-alive, collects or starts an index rebuild, then maps endpoints
 * onto topology roots in a double-buffered target index. invalidate bumps a generation counter, so
 * a build that was already running when the topology changed is discarded when it completes.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.TopologyIndex;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketReceiver;
import dan200.computercraft.api.peripheral.IPeripheral;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class BackboneRuntime {
    /**
     * Entries are created when the server starts and removed when it stops, so get returns null
     * outside that window and every hook treats null as not running.
     */
    private static final Map<MinecraftServer, BackboneRuntime> RUNTIMES =
        new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<PacketReceiver> EARLY_ATTACHMENTS =
        new ConcurrentLinkedQueue<>();
    /**
     * Counts reserved slots in EARLY_ATTACHMENTS, capped at 16,384, so the cap needs no size()
     * walk over the concurrent queue.
     */
    private static final AtomicInteger EARLY_COUNT = new AtomicInteger();
    private static final ConcurrentLinkedQueue<ChunkRef> EARLY_CHUNKS =
        new ConcurrentLinkedQueue<>();
    /**
     * Reserved slots in EARLY_CHUNKS, capped at 8,192 and decremented as the tick replays them.
     */
    private static final AtomicInteger EARLY_CHUNK_COUNT = new AtomicInteger();

    final MinecraftServer server;
    final TopologyData data;
    final WorldTopology world;
    final PacketRouter router;
    final PortalConnections portals;
    /**
     * A single daemon worker, so a rebuild and any buildAsync tasks run one at a time in
     * submission order, and the thread does not keep the JVM alive. stopped shuts it down.
     */
    private final ExecutorService builder = Executors.newSingleThreadExecutor(r -> {
        var t = new Thread(r, "CC: Chunkless topology");
        t.setDaemon(true);
        return t;
    });
    /**
     * Receivers are compared by identity. New receivers are admitted only while the set is below
     * the configured endpoint limit.
     */
    private final Set<PacketReceiver> endpoints =
        Collections.newSetFromMap(new IdentityHashMap<>());
    private final ConcurrentLinkedQueue<PacketReceiver> attachmentChanges =
        new ConcurrentLinkedQueue<>();
    /**
     * Counts queued attachment changes so the queue stays at or below 32,768 entries.
     */
    private final AtomicInteger attachmentCount = new AtomicInteger();
    /**
     * Maps each topology root to the receivers that belong to it. nextTargetIndex is filled across
     * several ticks and swapped in only when a pass finishes, so lookups always see one complete
     * pass.
     */
    private Int2ObjectOpenHashMap<List<PacketReceiver>> targetIndex = new Int2ObjectOpenHashMap<>();
    private Int2ObjectOpenHashMap<List<PacketReceiver>> nextTargetIndex =
        new Int2ObjectOpenHashMap<>();
    /**
     * The endpoint snapshot walked by the current pass. nextMemberships counts root memberships
     * added in this pass, and unindexedModems holds the number of endpoints the last finished pass
     * skipped over the membership cap.
     */
    private List<PacketReceiver> indexing = List.of();
    private int endpointCursor, nextMemberships, unindexedModems, nextUnindexedModems;
    private boolean indexingActive, endpointIndexReady;
    /**
     * Endpoints whose radio membership depended on a pending access check. targets always includes
     * them, because their roots may be incomplete.
     */
    private Set<PacketReceiver> pendingEndpoints =
        Collections.newSetFromMap(new IdentityHashMap<>());
    private Set<PacketReceiver> nextPendingEndpoints =
        Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean endpointDirty = true;

    /**
     * Null until a completed build is accepted and again after invalidate. buildingRevision and
     * buildingGeneration record the inputs of the running build so a stale result can be rejected.
     */
    private TopologyIndex index;
    private Future<TopologyIndex> rebuilding;
    private long buildingRevision, generation, buildingGeneration;
    private int rebuildAfter;
    private String buildProblem = "";
    /**
     * Cache keys for the station snapshots. They stay at -1 until the first snapshot is built.
     */
    private long acousticRevision = -1, acousticObservation = -1;
    private List<Map<String, Object>> acousticSnapshot = List.of();
    private List<Map<String, Object>> contactSnapshot = List.of();
    /**
     * Incremented once per server tick and used for rebuild delays and periodic reindexing.
     */
    volatile int tick;

    private BackboneRuntime(MinecraftServer server) {
        this.server = server;
        // The topology is loaded from, or created in, the overworld data storage under the
        // "cc_backbone" key, so it is saved with the world.
        this.data = server.overworld().getDataStorage()
            .computeIfAbsent(TopologyData.FACTORY, "cc_backbone");
        this.world = new WorldTopology(this, data);
        this.router = new PacketRouter(this);
        this.portals = new PortalConnections(this);
    }

    public static BackboneRuntime get(MinecraftServer server) {
        return RUNTIMES.get(server);
    }

    public static void started(ServerStartedEvent event) {
        // computeIfAbsent reuses an existing runtime if the start event fires again for the same
        // server.
        var runtime = RUNTIMES.computeIfAbsent(event.getServer(), BackboneRuntime::new);
        runtime.world.refreshRanges();
        // Saved keep-alive anchors are forced again after a restart.
        for (var anchor : runtime.data.keepAlive) KeepAlive.force(runtime, anchor, true);
    }

    public static void stopped(ServerStoppedEvent event) {
        var runtime = RUNTIMES.remove(event.getServer());
        // shutdownNow interrupts a build still in progress. The early queues are cleared as well,
        // since their entries refer to levels of the stopped server.
        if (runtime != null) runtime.builder.shutdownNow();
        EARLY_ATTACHMENTS.clear();
        EARLY_CHUNKS.clear();
        EARLY_COUNT.set(0);
        EARLY_CHUNK_COUNT.set(0);
    }

    public static void tick(ServerTickEvent.Post event) {
        var runtime = RUNTIMES.get(event.getServer());
        if (runtime != null) runtime.tick();
    }

    /** Chunks loaded before the runtime exists are queued (bounded) and replayed on the first ticks. */
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var runtime = get(level.getServer());
        if (runtime != null) {
            runtime.world.observe(level, event.getChunk().getPos());
            runtime.portals.chunkLoaded(level, event.getChunk().getPos());
        } else if (EARLY_CHUNK_COUNT.incrementAndGet() <= 8_192) {
            EARLY_CHUNKS.add(new ChunkRef(level, event.getChunk().getPos()));
        } else EARLY_CHUNK_COUNT.decrementAndGet();
    }

    public static void blockChanged(ServerLevel level, BlockPos pos, BlockState old, BlockState state) {
        var runtime = get(level.getServer());
        // Calls from other threads are ignored, because the portal and world state is only mutated
        // on the server thread.
        if (runtime == null || !level.getServer().isSameThread()) return;
        runtime.portals.blockChanged(level, pos, old, state);
        runtime.world.changed(level, pos, old, state);
    }

    public static void netherPortalUsed(Entity traveller, BlockPos entrance, ServerLevel destination,
            BlockUtil.FoundRectangle exit) {
        if (!(traveller.level() instanceof ServerLevel source)
            || !source.getServer().isSameThread()) return;
        var runtime = get(source.getServer());
        // Only transitions that stay on the same server are recorded as portal links.
        if (runtime != null && source.getServer() == destination.getServer())
            runtime.portals.observeNether(source, entrance, destination, exit);
    }

    public static void endPortalUsed(
        ServerLevel source,
        Entity traveller,
        BlockPos entrance,
        DimensionTransition transition
    ) {
        var runtime = get(source.getServer());
        if (runtime != null && source.getServer().isSameThread()) {
            runtime.portals.observeEnd(source, traveller, entrance, transition);
        }
    }

    <T> Future<T> buildAsync(Callable<T> task) {
        // Shares the single worker with index rebuilds, so a task submitted here waits behind any
        // running build.
        return builder.submit(task);
    }

    /** Queues a receiver for (re)indexing; bounded both before and after the runtime starts. */
    public static void attachment(PacketReceiver receiver) {
        if (!(receiver.getLevel() instanceof ServerLevel level)) return;
        var runtime = get(level.getServer());
        if (runtime == null) {
            // Reserve a slot and roll back on overflow, so overflowing attachments are dropped, not queued.
            if (EARLY_COUNT.incrementAndGet() <= 16_384) EARLY_ATTACHMENTS.add(receiver);
            else EARLY_COUNT.decrementAndGet();
        } else if (runtime.attachmentCount.incrementAndGet() <= 32_768)
            runtime.attachmentChanges.add(receiver);
        else runtime.attachmentCount.decrementAndGet();
    }

    public static void submit(Packet packet) {
        if (!(packet.sender().getLevel() instanceof ServerLevel level)) return;
        var runtime = get(level.getServer());
        if (runtime != null) runtime.router.submit(packet);
    }

    public static boolean receipt(Packet packet, PacketReceiver receiver) {
        // Receivers outside a server level, and servers without a runtime, get true. The router
        // decides only when a runtime exists.
        if (!(receiver.getLevel() instanceof ServerLevel level)) return true;
        var runtime = get(level.getServer());
        return runtime == null || runtime.router.receipt(packet, receiver);
    }

    public static boolean nativeRoutesEnabled(MinecraftServer server) {
        return get(server) != null && BackboneConfig.limits().enabled();
    }

    public static List<Map<String, Object>> acousticStations(MinecraftServer server) {
        var runtime = get(server);
        if (runtime == null || !server.isSameThread()
            || !BackboneConfig.limits().enabled()) return List.of();
        // Reuse the cached snapshot while neither the saved revision nor station observations changed.
        if (runtime.acousticRevision == runtime.data.revision
            && runtime.acousticObservation == runtime.world.stationObservationRevision) return runtime.acousticSnapshot;
        var result = new ArrayList<Map<String, Object>>();
        for (var station : runtime.data.validatedStations())
            for (var port : station.ports()) if (port.acoustic() && port.wet())
                result.add(Map.of("station", station.name(), "group", station.group(),
                    "dimension", port.position().dimension(), "position", port.position().packed(),
                    "x", port.x(), "y", port.y(), "z", port.z()));
        var contacts = new ArrayList<Map<String, Object>>();
        for (var station : runtime.data.stations.values()) {
            for (var port : station.ports()) {
                if (port.wireless() || port.acoustic()) contacts.add(Map.of(
                    "dimension", port.position().dimension(), "x", port.x(),
                    "y", port.y(), "z", port.z()));
            }
        }
        runtime.contactSnapshot = List.copyOf(contacts);
        runtime.acousticRevision = runtime.data.revision;
        runtime.acousticObservation = runtime.world.stationObservationRevision;
        runtime.acousticSnapshot = List.copyOf(result);
        return runtime.acousticSnapshot;
    }

    /**
     * Positions of all wireless and acoustic station ports, refreshed together with the acoustic snapshot;
     * none while routing is disabled, as for the acoustic list.
     */
    public static List<Map<String, Object>> stationContacts(MinecraftServer server) {
        var runtime = get(server);
        if (runtime == null || !server.isSameThread()
            || !BackboneConfig.limits().enabled()) return List.of();
        // Called only to refresh the shared snapshot. Its return value is not needed here.
        acousticStations(server);
        return runtime.contactSnapshot;
    }

    public static void environmentChanged(MinecraftServer server) {
        var runtime = get(server);
        if (runtime != null && server.isSameThread()) runtime.invalidate();
    }

    public static boolean forwarding() {
        return PacketRouter.FORWARDING.get();
    }

    ServerLevel level(String dimension) {
        // ResourceLocation.parse throws on a malformed id, and getLevel returns null for a
        // dimension the server does not have.
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
    }

    void invalidate() {
        // The generation bump makes rebuild reject any build started before this call. Each call
        // also pushes rebuildAfter five ticks past the current tick, so a run of changes delays
        // the rebuild until they stop.
        generation++;
        index = null;
        endpointIndexReady = false;
        endpointDirty = true;
        rebuildAfter = tick + 5;
        // Target lists keyed by roots of the dropped index are cleared, and any half-finished
        // indexing pass is abandoned.
        targetIndex.clear();
        nextTargetIndex.clear();
        indexing = List.of();
        indexingActive = false;
    }

    public static void configurationChanged() {
        // The work is scheduled on each server's own thread, where the runtime's other state
        // changes happen.
        for (var runtime : RUNTIMES.values()) runtime.server.execute(() -> {
            runtime.portals.reconfigure();
            runtime.world.refreshRanges();
            runtime.world.retryFailures();
            runtime.invalidate();
        });
    }

    private void tick() {
        tick++;
        int earlyBudget = 1_024;
        ChunkRef earlyChunk;
        // At most 1,024 replayed chunks per tick. The remainder stays queued for later ticks.
        while (earlyBudget-- > 0 && (earlyChunk = EARLY_CHUNKS.poll()) != null) {
            EARLY_CHUNK_COUNT.decrementAndGet();
            world.observe(earlyChunk.level, earlyChunk.chunk);
            portals.chunkLoaded(earlyChunk.level, earlyChunk.chunk);
        }
        PacketReceiver early;
        while ((early = EARLY_ATTACHMENTS.poll()) != null) {
            EARLY_COUNT.decrementAndGet();
            // Replayed attachments are drained without a budget, because attachment now finds this
            // runtime and moves each one into attachmentChanges under that queue's cap.
            attachment(early);
        }
        int budget = 1_024;
        PacketReceiver receiver;
        while (budget-- > 0 && (receiver = attachmentChanges.poll()) != null) {
            attachmentCount.decrementAndGet();
            var location = EndpointLocation.resolve(receiver);
            // A receiver that no longer resolves to a location is dropped from both endpoint sets.
            if (location == null) {
                endpoints.remove(receiver);
                pendingEndpoints.remove(receiver);
            } else if (endpoints.size() < BackboneConfig.limits().maxEndpoints()
                || endpoints.contains(receiver)) {
                endpoints.add(receiver);
                pendingEndpoints.add(receiver);
                if (receiver instanceof IPeripheral peripheral
                    && peripheral.getTarget() instanceof BlockEntity block) {
                    // Observes the chunk holding the peripheral's block entity so its surroundings
                    // are surveyed.
                    world.observe((ServerLevel) receiver.getLevel(), new ChunkPos(block.getBlockPos()));
                }
            }
            // Set for removals too, so the next indexing pass rebuilds the target index.
            endpointDirty = true;
        }
        portals.tick();
        world.tick(server);
        KeepAlive.tick(this);
        rebuild();
        indexEndpoints();
        // Routing gets no index while the backbone is disabled or the world reports a problem.
        router.tick(BackboneConfig.limits().enabled() && world.problem.isEmpty() ? index : null);
    }

    private void rebuild() {
        if (rebuilding != null && rebuilding.isDone()) {
            try {
                var completed = rebuilding.get();
                // A result is kept only if neither the saved revision nor the generation moved
                // during the build and no world survey is pending. Otherwise it is dropped, index
                // stays null, and the check below starts a new build.
                if (data.revision == buildingRevision && generation == buildingGeneration
                    && !world.pending()) {
                    index = completed;
                    endpointDirty = true;
                    buildProblem = "";
                }
            } catch (Exception problem) {
                // A failed build is recorded for status and retried after a 200-tick backoff.
                buildProblem = problem.toString();
                rebuildAfter = tick + 200;
            }
            rebuilding = null;
        }
        // A build starts only when no index exists, none is running, the delay has passed, and the
        // world and portals are idle and problem-free.
        if (index != null || rebuilding != null || tick < rebuildAfter
            || world.pending() || portals.pending() || !world.problem.isEmpty()) return;
        var limits = BackboneConfig.limits();
        if (data.nodes > limits.maxNodes() || data.stations.size() > limits.maxStations()) {
            // No backoff is set, so the limits are checked again on every later tick.
            buildProblem = "Saved topology exceeds configured limits";
            return;
        }
        // Inputs are captured on the server thread; the index itself is built on the worker.
        var pages = data.chunks;
        var stations = data.stations.values().stream().map(WaterlineCompat::forRouting).toList();
        var portalIndex = portals.backboneSnapshot();
        var radioPolicy = WaterlineCompat.policy(server);
        buildingRevision = data.revision;
        buildingGeneration = generation;
        long revision = buildingGeneration;
        rebuilding = builder.submit(() -> TopologyIndex.build(
            TopologyData.wireSnapshot(pages), stations, revision,
            limits.radioRangeLimit(), 1_000_000, portalIndex, radioPolicy));
    }

    private void indexEndpoints() {
        if (index == null) return;
        // A new pass starts when endpoints changed or every 20 ticks, but never while a pass is
        // running.
        if (!indexingActive && (endpointDirty || tick % 20 == 0)) {
            indexing = new ArrayList<>(endpoints);
            endpointCursor = 0;
            nextTargetIndex.clear();
            nextPendingEndpoints.clear();
            nextMemberships = 0;
            nextUnindexedModems = 0;
            endpointDirty = false;
            indexingActive = true;
        }
        if (!indexingActive) return;
        // Each tick processes at most 512 endpoints and about 2 ms. For example, 1,500 endpoints
        // need at least three ticks before the pass swaps in.
        int budget = 512;
        long deadline = System.nanoTime() + 2_000_000L;
        while (endpointCursor < indexing.size() && budget-- > 0
            && System.nanoTime() < deadline) {
            var endpoint = indexing.get(endpointCursor++);
            var location = EndpointLocation.resolve(endpoint);
            if (location == null) {
                endpoints.remove(endpoint);
                pendingEndpoints.remove(endpoint);
                continue;
            }
            var membership = memberships(index, location);
            var roots = membership.roots();
            if (membership.pending()) nextPendingEndpoints.add(endpoint);
            // Once adding this endpoint's roots would pass 262,144 memberships, the endpoint is
            // counted as unindexed and left out. A pending flag is still recorded before the
            // check.
            if (nextMemberships + roots.size() > 262_144) {
                nextUnindexedModems++;
                continue;
            }
            for (var iterator = roots.iterator(); iterator.hasNext();) {
                int root = iterator.next();
                nextTargetIndex.computeIfAbsent(root, ignored -> new ArrayList<>())
                    .add(endpoint);
            }
            nextMemberships += roots.size();
        }
        // The finished maps and pending sets are swapped with the live ones, and the old map is
        // cleared for reuse by the next pass.
        if (endpointCursor == indexing.size()) {
            var old = targetIndex;
            targetIndex = nextTargetIndex;
            nextTargetIndex = old;
            nextTargetIndex.clear();
            indexing = List.of();
            indexingActive = false;
            unindexedModems = nextUnindexedModems;
            var oldPending = pendingEndpoints;
            pendingEndpoints = nextPendingEndpoints;
            nextPendingEndpoints = oldPending;
            endpointIndexReady = true;
        }
    }

    record Membership(IntOpenHashSet roots, boolean pending) {}

    Membership memberships(
        TopologyIndex topology,
        EndpointLocation location
    ) {
        if (location.wireless()) {
            // Wet wireless endpoints belong to no radio root.
            if (location.wet()) return new Membership(new IntOpenHashSet(), false);
            boolean[] pending = { false };
            // Collects radio roots in range around the endpoint's world position. The filter
            // decides for each port whether it counts.
            var roots = topology.radioRoots(location.node().dimension(),
                location.world().x, location.world().y, location.world().z,
                location.range(), port -> {
                    // Only clear ports count; any pending access marks the whole membership pending.
                    var access = WaterlineCompat.access(server, location, port);
                    pending[0] |= access.pending();
                    return access.clear();
                });
            return new Membership(roots, pending[0]);
        }
        var result = new IntOpenHashSet();
        int root = topology.wiredRoot(location.node());
        // A negative wiredRoot means the node has no root, leaving the set empty.
        if (root >= 0) result.add(root);
        return new Membership(result, false);
    }

    List<PacketReceiver> targets(IntOpenHashSet roots) {
        // Receivers reachable through several roots are returned once, in first-seen order.
        var seen = Collections.newSetFromMap(new IdentityHashMap<PacketReceiver, Boolean>());
        var result = new ArrayList<PacketReceiver>();
        for (var iterator = roots.iterator(); iterator.hasNext();) {
            int root = iterator.next();
            var group = targetIndex.get(root);
            if (group == null) continue;
            for (var receiver : group) if (seen.add(receiver)) result.add(receiver);
        }
        // Unresolved endpoints (or all endpoints before the index is ready) are always included.
        for (var receiver : endpointIndexReady ? pendingEndpoints : endpoints) {
            if (seen.add(receiver)) result.add(receiver);
        }
        return result;
    }

    public String status() {
        // The world problem and build problem are concatenated into one field, and each is empty
        // when there is no problem.
        return "ready=" + (index != null) + ", wiredNodes=" + data.nodes
            + ", stations=" + data.stations.size() + ", loadedModems=" + endpoints.size()
            + ", revision=" + data.revision + ", luaKeepalive=" + data.keepAlive.size()
            + ", unindexedModems=" + unindexedModems
            + ", discardedSurveys=" + world.discardedSurveys() + ", problem="
            + world.problem + buildProblem + "; " + portals.status()
            + "; " + router.status() + WaterlineCompat.status(server);
    }

    private record ChunkRef(ServerLevel level, ChunkPos chunk) {}
}
