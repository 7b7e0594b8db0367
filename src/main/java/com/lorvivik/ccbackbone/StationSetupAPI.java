/*
 * Lua API, registered under the name "chunkless", through which a stationary computer's terminal
 * can read, register, rename or remove the station at its own position. Every call rebuilds a
 * Target from the loaded chunk. Resolving it fails unless the block entity there still holds this
 * same computer ID and the backbone runtime exists. Edits pass through requireEditor, which finds
 * a single nearby viewing player, applies the refusal rules and enforces a 20-tick cooldown.
 * Status reads are cached for 10 ticks, and a successful edit clears that cache. The cooldown and
 * cache fields belong to each instance, so each computer has its own.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.Station;

import dan200.computercraft.api.component.ComputerComponents;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.menu.ComputerMenu;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

/** Server-owned Lua facade for the terminal UI; all accepted calls use main-thread ownership. */
public final class StationSetupAPI implements ILuaAPI {
    /**
     * Both intervals are counted in game ticks. Twenty ticks is one second at the normal tick
     * rate, which is what the cooldown message refers to.
     */
    private static final int EDIT_INTERVAL = 20;
    private static final int STATUS_INTERVAL = 10;

    private final IComputerSystem computer;
    /**
     * Starting one interval in the past lets the first call pass even at game time 0, because 0 -
     * (-20) = 20 is not less than 20.
     */
    private long lastEdit = -EDIT_INTERVAL;
    private long lastStatus = -STATUS_INTERVAL;
    /**
     * Null means the next getStation must rebuild the status.
     */
    private Map<String, Object> cachedStatus;

    private StationSetupAPI(IComputerSystem computer) {
        this.computer = computer;
    }

    /**
     * Turtles, pocket computers and admin computers get null instead of an API instance.
     */
    public static ILuaAPI create(IComputerSystem computer) {
        return computer.getComponent(ComputerComponents.TURTLE) != null
                || computer.getComponent(ComputerComponents.POCKET) != null
                || computer.getComponent(ComputerComponents.ADMIN_COMPUTER) != null
                ? null : new StationSetupAPI(computer);
    }

    @Override public String[] getNames() {
        return new String[] { "chunkless" };
    }

    @LuaFunction(mainThread = true)
    public final Map<String, Object> getStation() throws LuaException {
        // The cache is keyed only on game time. A snapshot taken at tick 100 is served through
        // tick 109 and rebuilt at tick 110, so canEdit and reason can be up to nine ticks stale
        // for whoever is viewing.
        long time = computer.getLevel().getGameTime();
        if (cachedStatus != null && time - lastStatus < STATUS_INTERVAL) {
            return new HashMap<>(cachedStatus); // Reuse the recent status snapshot.
        }
        Target target = target();
        Station station = target.station();
        ServerPlayer viewer = viewer(target);
        String denial = refusal(target, viewer);
        Map<String, Object> result = new HashMap<>();
        result.put("registered", station != null);
        result.put("canEdit", denial.isEmpty());
        result.put("reason", denial);
        // An unregistered computer reports the values a new registration would start from:
        // station_<id> in the public group.
        result.put("name", station == null ? "station_" + computer.getID() : station.name());
        result.put("group", station == null ? "public" : station.group());
        result.put("ports", station == null ? 0 : station.ports().size());
        result.put("acousticPorts", station == null ? 0L
                : station.ports().stream().filter(Station.Port::acoustic).count());
        result.put("maxStationsPerPlayer", TerminalConfig.settings().maxStationsPerPlayer());
        result.put("dimension", target.level().dimension().location().toString());
        result.put("x", target.position().getX());
        result.put("y", target.position().getY());
        result.put("z", target.position().getZ());
        // The stored copy is immutable, and each cache hit hands out a fresh HashMap, so callers
        // cannot alter the cached snapshot.
        cachedStatus = Map.copyOf(result);
        lastStatus = time;
        return result;
    }

    @LuaFunction(mainThread = true)
    public final void saveStation(String name, String group) throws LuaException {
        Target target = target();
        ServerPlayer viewer = requireEditor(target);
        Station station = target.station();
        try {
            if (station == null) {
                target.runtime().world.register(target.level(), target.position(), name, group,
                        viewer.getUUID().toString());
            } else {
                target.runtime().world.updateStation(target.level(), target.position(), station, name, group);
            }
            // Cleared only after a successful change, so the next getStation shows the new name
            // and group.
            cachedStatus = null;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            throw new LuaException(exception.getMessage());
        }
    }

    @LuaFunction(mainThread = true)
    public final void removeStation() throws LuaException {
        Target target = target();
        // The editor check runs before the registration check, so an unregistered computer also
        // uses up the edit cooldown.
        requireEditor(target);
        if (target.station() == null) {
            throw new LuaException("This computer is not registered");
        }
        target.runtime().world.unregister(target.station().name());
        cachedStatus = null;
    }

    /**
     * Checks run in order: the chunk is loaded, the block is a computer, and its block entity is a
     * ComputerBlockEntity. Then the live computer's ID must equal this one, which catches a block
     * entity that now holds a different computer. A missing runtime means the backbone has not
     * started.
     */
    private Target target() throws LuaException {
        ServerLevel level = computer.getLevel();
        BlockPos position = computer.getPosition();
        LevelChunk chunk = WorldTopology.loaded(level, position);
        if (chunk == null || !WorldTopology.computer(chunk.getBlockState(position))
                || !(chunk.getBlockEntity(position) instanceof ComputerBlockEntity block)) {
            throw new LuaException("Station setup requires a loaded stationary CC computer");
        }
        ServerComputer live = block.getServerComputer();
        if (live == null || live.getID() != computer.getID()) {
            throw new LuaException("This computer is no longer available");
        }
        BackboneRuntime runtime = BackboneRuntime.get(level.getServer());
        if (runtime == null) {
            throw new LuaException("CC: Chunkless is not ready");
        }
        // The station is looked up by level and position key; null means this computer is
        // unregistered.
        Station station = runtime.world.stationAt(WorldTopology.key(level, position));
        return new Target(level, position, live, runtime, station);
    }

    /**
     * Returns null if no player, or more than one player, has this computer's menu open. The
     * single viewer must also be in the same level, not spectating, allowed by checkUsable, and
     * within 8 blocks of the block centre (64 is 8 squared).
     */
    private ServerPlayer viewer(Target target) {
        ServerPlayer result = null;
        for (ServerPlayer player : target.level().getServer().getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof ComputerMenu menu && menu.getComputer() == target.live()) {
                if (result != null) return null;
                result = player;
            }
        }
        if (result == null) return null;
        if (result.serverLevel() != target.level() || result.isSpectator()
                || !target.live().checkUsable(result) || result.distanceToSqr(
                target.position().getX() + 0.5, target.position().getY() + 0.5,
                target.position().getZ() + 0.5) > 64.0) return null;
        return result;
    }

    /**
     * Returns an empty string when editing is allowed. Otherwise it returns the first failing
     * rule, so the order of the checks decides which reason a player sees.
     */
    private String refusal(Target target, ServerPlayer viewer) {
        if (!TerminalConfig.settings().enabled()) return "Terminal setup is disabled by the server";
        if (!BackboneConfig.limits().enabled()) return "CC: Chunkless routing is disabled";
        if (viewer == null) return "Open this computer locally with only one player viewing it";
        // Owners are compared as UUID strings; permission level 2 counts as operator.
        if (target.station() != null && !viewer.hasPermissions(2)
                && !target.station().owner().equals(viewer.getUUID().toString())) {
            return "Only this station's owner or an operator can change it";
        }
        if (target.runtime().data.keepAlive.contains(
                WorldTopology.key(target.level(), target.position()))) {
            return "An operator must remove Lua keepalive before station setup";
        }
        // Only new registrations count against the player limit; operators are exempt.
        if (target.station() == null && !viewer.hasPermissions(2)) {
            // The comparison uses >=, so with a limit of 128 a player who already owns 128
            // stations is refused a 129th.
            long owned = target.runtime().data.stations.values().stream()
                    .filter(station -> station.owner().equals(viewer.getUUID().toString())).count();
            if (owned >= TerminalConfig.settings().maxStationsPerPlayer()) return "Your station limit has been reached";
        }
        return "";
    }

    /**
     * lastEdit is updated only after the refusal check passes, so refused calls do not start the
     * cooldown. A call that passes but then fails inside saveStation still does.
     */
    private ServerPlayer requireEditor(Target target) throws LuaException {
        ServerPlayer viewer = viewer(target);
        String denial = refusal(target, viewer);
        if (!denial.isEmpty()) throw new LuaException(denial);
        long time = target.level().getGameTime();
        if (time - lastEdit < EDIT_INTERVAL) {
            throw new LuaException("Wait a second before changing this station again");
        }
        lastEdit = time;
        return viewer;
    }

    /**
     * A per-call snapshot of everything resolved in target(); the station field is null when
     * unregistered.
     */
    private record Target(ServerLevel level, BlockPos position, ServerComputer live,
                          BackboneRuntime runtime, Station station) {
    }
}
