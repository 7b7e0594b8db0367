/*
 * Builds the operator-only command tree rooted at "chunkless" that inspects and edits the running
 * backbone: relays, keepalive anchors, portal links, chunk surveys and status. Each executor gets
 * the server's BackboneRuntime through runtime, which throws when none exists yet. Relay,
 * keepalive and portal changes run inside safe, which turns an IllegalArgumentException or
 * IllegalStateException into a chat failure with result 0, and success into a broadcast
 * confirmation with result 1. Targets come either from the block the player is looking at or from
 * an explicit block position, and the listing commands return how many entries they printed.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.PortalLink;
import com.lorvivik.ccbackbone.core.Position;
import com.lorvivik.ccbackbone.core.Station;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Static holder for command registration and executors; the private constructor blocks
 * instantiation.
 */
public final class BackboneCommands {
    private BackboneCommands() {}

    /**
     * Invoked for RegisterCommandsEvent through the listener added in BackboneMod; both roots
     * require permission level 2, so the alias grants no wider access than the main command.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The returned node is kept because the "ccbackbone" alias redirects to it, which makes
        // every subcommand reachable under both names.
        LiteralCommandNode<CommandSourceStack> chunkless = dispatcher.register(Commands.literal("chunkless")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status").executes(c -> status(c.getSource())))
                .then(surveyCommands())
                .then(relayCommands())
                .then(keepaliveCommands())
                .then(portalCommands()));

        // Alias that redirects to the chunkless command.
        dispatcher.register(Commands.literal("ccbackbone")
                .requires(source -> source.hasPermission(2))
                .redirect(chunkless));
    }

    private static LiteralArgumentBuilder<CommandSourceStack>
            surveyCommands() {
        // Without an argument the radius is 8 chunks, which scans a 17 by 17 square of 289 chunks;
        // Brigadier rejects typed radii outside 0 to 32.
        return Commands.literal("survey")
                .executes(c -> survey(c.getSource(), 8))
                .then(Commands.argument("radius", IntegerArgumentType.integer(0, 32))
                        .executes(c -> survey(c.getSource(),
                                IntegerArgumentType.getInteger(c, "radius"))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack>
            relayCommands() {
        // "add" targets the looked-at block and defaults the group to "public", while "addat"
        // requires name, group and position, so the group is not optional there; "remove" passes
        // only the name to unregister inside safe.
        return Commands.literal("relay")
                .then(Commands.literal("add")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(c -> relay(c.getSource(), lookedAt(c.getSource()),
                                        StringArgumentType.getString(c, "name"), "public"))
                                .then(Commands.argument("group", StringArgumentType.word())
                                        .executes(c -> relay(c.getSource(), lookedAt(c.getSource()),
                                                StringArgumentType.getString(c, "name"),
                                                StringArgumentType.getString(c, "group"))))))
                .then(Commands.literal("addat")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .then(Commands.argument("group", StringArgumentType.word())
                                        .then(Commands.argument("position", BlockPosArgument.blockPos())
                                                .executes(c -> relay(c.getSource(),
                                                        BlockPosArgument.getBlockPos(c, "position"),
                                                        StringArgumentType.getString(c, "name"),
                                                        StringArgumentType.getString(c, "group")))))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(c -> safe(c.getSource(), () ->
                                        runtime(c.getSource()).world.unregister(
                                                StringArgumentType.getString(c, "name"))))))
                .then(Commands.literal("list").executes(c -> listRelays(c.getSource())));
    }

    private static LiteralArgumentBuilder<CommandSourceStack>
            keepaliveCommands() {
        // Only the add variants validate the target block (see keeper), so the looked-at and
        // explicit-position forms differ just in how the position is obtained.
        return Commands.literal("keepalive")
                .then(Commands.literal("add").executes(c -> keeper(c.getSource(),
                        lookedAt(c.getSource()), true)))
                .then(Commands.literal("remove").executes(c -> keeper(c.getSource(),
                        lookedAt(c.getSource()), false)))
                .then(Commands.literal("addat").then(Commands.argument("position", BlockPosArgument.blockPos())
                        .executes(c -> keeper(c.getSource(),
                                BlockPosArgument.getBlockPos(c, "position"), true))))
                .then(Commands.literal("removeat").then(Commands.argument("position", BlockPosArgument.blockPos())
                        .executes(c -> keeper(c.getSource(),
                                BlockPosArgument.getBlockPos(c, "position"), false))))
                .then(Commands.literal("list").executes(c -> listKeepalive(c.getSource())));
    }

    private static LiteralArgumentBuilder<CommandSourceStack>
            portalCommands() {
        return Commands.literal("portal")
                .then(Commands.literal("list").executes(c -> listPortals(c.getSource())))
                .then(Commands.literal("forget")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> safe(c.getSource(), () -> {
                                    // forget reports an unknown id by returning false; turning
                                    // that into an exception makes safe send "Unknown portal link"
                                    // and return 0 instead of the success message.
                                    String id = StringArgumentType.getString(c, "id");
                                    if (!runtime(c.getSource()).portals.forget(id)) {
                                        throw new IllegalArgumentException("Unknown portal link");
                                    }
                                }))));
    }

    private static BackboneRuntime runtime(CommandSourceStack source) {
        // Throwing IllegalArgumentException lets callers wrapped in safe show "Backbone is not
        // started yet" as an ordinary command failure.
        BackboneRuntime runtime = BackboneRuntime.get(source.getServer());
        if (runtime == null) throw new IllegalArgumentException("Backbone is not started yet");
        return runtime;
    }

    private static BlockPos lookedAt(CommandSourceStack source) throws CommandSyntaxException {
        // Ray-picks up to 8 blocks from the player with partial tick 1.0, ignoring fluids;
        // getPlayerOrException makes this form unusable from the console or command blocks.
        var hit = source.getPlayerOrException().pick(8.0D, 1.0F, false);
        // A miss or an entity hit falls through to the error below; because lookedAt is evaluated
        // as an argument before relay or keeper runs, this CommandSyntaxException escapes safe and
        // Brigadier reports it.
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            return block.getBlockPos();
        }
        throw new SimpleCommandExceptionType(
                Component.literal("Look at a stationary CC computer within eight blocks")).create();
    }

    /**
     * Checks run in order: the chunk must be loaded and the block must be a computer, the runtime
     * must exist, and the position must not already be a Lua keepalive anchor; only then is the
     * relay registered.
     */
    private static int relay(CommandSourceStack source, BlockPos position, String name, String group) {
        return safe(source, () -> {
            ServerLevel level = source.getLevel();
            LevelChunk chunk = WorldTopology.loaded(level, position);
            if (chunk == null || !WorldTopology.computer(chunk.getBlockState(position))) {
                throw new IllegalArgumentException("Target must be a loaded stationary CC computer");
            }
            BackboneRuntime runtime = runtime(source);
            // A position that is a keepalive anchor is refused, so the same computer is never both
            // a Lua keepalive and a native relay through these commands.
            if (runtime.data.keepAlive.contains(WorldTopology.key(level, position))) {
                throw new IllegalArgumentException("Remove Lua keepalive before registering a native relay");
            }
            // Sources without an entity, such as the server console or a command block, record the
            // owner as "console"; otherwise the entity UUID string is stored.
            String owner = source.getEntity() == null ? "console"
                    : source.getEntity().getUUID().toString();
            runtime.world.register(level, position, name, group, owner);
        });
    }

    private static int keeper(CommandSourceStack source, BlockPos position, boolean add) {
        return safe(source, () -> {
            ServerLevel level = source.getLevel();
            LevelChunk chunk = WorldTopology.loaded(level, position);
            // Removal skips the loaded-computer check, so an anchor whose computer was broken or
            // whose chunk is unloaded can still be removed.
            if (add && (chunk == null || !WorldTopology.computer(chunk.getBlockState(position)))) {
                throw new IllegalArgumentException("Target must be a loaded stationary CC computer");
            }
            Position anchor = WorldTopology.key(level, position);
            if (add) KeepAlive.add(runtime(source), anchor);
            else KeepAlive.remove(runtime(source), anchor);
        });
    }

    /**
     * Chunk coordinates come from >> 4, a floor division by 16 that also holds for negatives; for
     * a player at x = 100 with radius 2, the centre chunk is 6 and cx runs 4 to 8. The runtime
     * lookup happens outside safe.
     */
    private static int survey(CommandSourceStack source, int radius) {
        BackboneRuntime runtime = runtime(source);
        BlockPos p = BlockPos.containing(source.getPosition());
        int queued = 0;
        // Only chunks that are already loaded are queued; none are loaded here.
        for (int cx = (p.getX() >> 4) - radius; cx <= (p.getX() >> 4) + radius; cx++) {
            for (int cz = (p.getZ() >> 4) - radius; cz <= (p.getZ() >> 4) + radius; cz++) {
                // getChunkNow returns null for chunks that are not fully loaded, so an unloaded
                // chunk is skipped and not counted in queued.
                if (source.getLevel().getChunkSource().getChunkNow(cx, cz) != null) {
                    runtime.world.observe(source.getLevel(), new ChunkPos(cx, cz));
                    queued++;
                }
            }
        }
        // The message lambda needs an effectively final copy because queued is modified inside the
        // loop.
        int shown = queued;
        source.sendSuccess(() -> Component.literal(
                "Queued " + shown + " already-loaded chunks for validation; no chunks were loaded."), false);
        return queued;
    }

    /**
     * The status text comes entirely from the runtime, and the result is 1 whenever a runtime
     * exists.
     */
    private static int status(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(runtime(source).status()), false);
        return 1;
    }

    private static int listRelays(CommandSourceStack source) {
        var stations = runtime(source).data.stations;
        for (Station station : stations.values()) {
            source.sendSuccess(() -> Component.literal(station.name() + " [" + station.group() + "] "
                    + formatPosition(station.computer()) + ", ports=" + station.ports().size()), false);
        }
        // Returns the number of stored stations, which matches the number of lines printed.
        return stations.size();
    }

    private static int listKeepalive(CommandSourceStack source) {
        var anchors = runtime(source).data.keepAlive;
        for (Position anchor : anchors) {
            source.sendSuccess(() -> Component.literal(formatPosition(anchor)), false);
        }
        return anchors.size();
    }

    private static int listPortals(CommandSourceStack source) {
        var links = runtime(source).portals.connections();
        // With no links the hint is printed, the loop below does nothing and the result is 0.
        if (links.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "No portal links recorded. Use a portal once to learn its destination."), false);
        }
        for (PortalLink link : links) {
            source.sendSuccess(() -> Component.literal(link.id() + ": "
                    + link.first().kind() + " " + link.first() + " <-> "
                    + link.second().kind() + " " + link.second()), false);
        }
        return links.size();
    }

    private static String formatPosition(Position position) {
        // The packed long is decoded back into a block position; toShortString yields "x, y, z",
        // so a result looks like a dimension followed by "[x, y, z]".
        return position.dimension() + " [" + BlockPos.of(position.packed()).toShortString() + "]";
    }

    /**
     * The confirmation is sent with broadcast enabled, so other operators see it as well. Any
     * exception other than IllegalArgumentException or IllegalStateException propagates to
     * Brigadier unchanged, and the failure text is the exception's message.
     */
    private static int safe(CommandSourceStack source, Runnable action) {
        try {
            action.run();
            source.sendSuccess(() -> Component.literal("CC: Chunkless updated."), true);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }
}
