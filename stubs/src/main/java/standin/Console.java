// The stand-in host's console: runs each line through the brigadier dispatcher as the server console
// (permission 4, no entity), with a few host commands in vanilla's syntax to build a world and act as
// players and computers. `execute in <dimension> run ...` and `execute as <player> run ...` change the
// source of the rest of the line.
package standin;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;
import static net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos;
import static net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

final class Console {
    private final Server server;
    private final Consumer<String> out;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private int summoned;

    Console(Server server, Consumer<String> out) {
        this.server = server;
        this.out = out;
        register();
        registerGame();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    void run(String line) {
        CommandSourceStack source = new CommandSourceStack(out, Vec3.atLowerCornerOf(server.overworld().getLevelData().getSpawnPos()),
                server.overworld(), 4, null);
        String[] words = line.trim().split(" ", 5);
        // Vanilla's execute is a full command, but here only a leading "execute in <dimension>
        // run" or "execute as <player name> run" is peeled off, one per pass, so "execute in a:b
        // run execute as Steve run say hi" works while "execute in a:b as Steve run say hi" is
        // passed on whole; "as" takes a plain player name, not a selector.
        while (words.length == 5 && words[0].equals("execute") && words[3].equals("run")) {
            if (words[1].equals("in")) {
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(words[2])));
                if (level == null) { out.accept("ERROR: Unknown dimension '" + words[2] + "'"); return; }
                source = source.withLevel(level);
            } else if (words[1].equals("as")) {
                ServerPlayer player = server.getPlayerList().getPlayerByName(words[2]);
                if (player == null) { out.accept("ERROR: No player was found"); return; }
                source = source.withEntity(player);
            } else break;
            line = words[4];
            words = line.split(" ", 5);
        }
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException error) {
            out.accept("ERROR: " + error.getMessage());
        } catch (RuntimeException error) {
            out.accept("ERROR: An unexpected error occurred trying to execute that command: " + error.getMessage());
        }
    }

    private static CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(Component.literal(message)).create();
    }

    /** A block state in the game's syntax, e.g. computercraft:cable[modem=north,cable=true]. */
    static BlockState parseState(String text) throws CommandSyntaxException {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (block == null) throw error("Unknown block type '" + id + "'");
        BlockState state = block.defaultBlockState();
        if (bracket < 0) return state;
        // Unlike the game's block state parser, a repeated property is set again rather than
        // rejected, and the last character is taken as the closing bracket.
        for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            String[] kv = pair.split("=");
            Property<?> property = block.getProperties().stream().filter(p -> p.getName().equals(kv[0])).findFirst()
                    .orElseThrow(() -> error("Block " + id + " does not have property '" + kv[0] + "'"));
            state = with(state, property, kv.length > 1 ? kv[1] : "");
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String text) throws CommandSyntaxException {
        T value = property.parse(text);
        if (value == null) throw error("Block " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " does not accept '" + text + "' for " + property.getName() + " property");
        return state.setValue(property, value);
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getServer().getPlayerList().getPlayerByName(getString(c, "name"));
        if (player == null) throw error("No player was found");
        return player;
    }

    private int done(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    private void register() {
        dispatcher.register(literal("stop").executes(c -> {
            try { server.stop(); } catch (IOException failed) { throw new UncheckedIOException(failed); }
            return 1;
        }));
        dispatcher.register(literal("setblock").then(argument("pos", blockPos()).then(argument("block", greedyString())
                .executes(c -> {
                    BlockPos pos = getBlockPos(c, "pos");
                    if (!c.getSource().getLevel().setBlockAndUpdate(pos, parseState(getString(c, "block"))))
                        throw error("Could not set the block");
                    return done(c.getSource(), "Changed the block at " + pos.toShortString());
                }))));
        dispatcher.register(literal("tick").then(literal("step").then(argument("ticks", IntegerArgumentType.integer(1, 100_000))
                .executes(c -> {
                    int ticks = IntegerArgumentType.getInteger(c, "ticks");
                    // Vanilla's tick step lets the following ticks run as usual, but here the
                    // steps run at once inside the command, stopping early if the server stops,
                    // while the message still reports the count asked for.
                    for (int i = 0; i < ticks && server.running; i++) server.step();
                    return done(c.getSource(), "Stepped " + ticks + " ticks");
                }))));
        for (String weather : new String[] { "clear", "rain", "thunder" })
            dispatcher.register(literal("weather").then(literal(weather).executes(c -> {
                // Sets every level's weather from just two flags, where vanilla's weather command
                // sets it through the overworld for a duration.
                for (ServerLevel level : server.getAllLevels()) level.setWeather(!weather.equals("clear"), weather.equals("thunder"));
                return done(c.getSource(), "Set the weather to " + weather);
            })));
        dispatcher.register(literal("chunk")
                .then(literal("load").then(argument("pos", blockPos()).executes(c -> {
                    BlockPos pos = getBlockPos(c, "pos");
                    c.getSource().getLevel().getChunk(pos.getX() >> 4, pos.getZ() >> 4);
                    return done(c.getSource(), "Chunk " + new ChunkPos(pos) + " is loaded");
                })))
                .then(literal("unload").then(argument("pos", blockPos()).executes(c -> {
                    BlockPos pos = getBlockPos(c, "pos");
                    if (!c.getSource().getLevel().unloadChunk(pos.getX() >> 4, pos.getZ() >> 4))
                        throw error("Chunk " + new ChunkPos(pos) + " is forced and stays loaded");
                    return done(c.getSource(), "Chunk " + new ChunkPos(pos) + " is unloaded");
                })))
                .then(literal("list").executes(c -> {
                    ServerLevel level = c.getSource().getLevel();
                    return done(c.getSource(), "Loaded " + level.loadedChunks().keySet().stream().map(k -> new ChunkPos(k).toString()).toList()
                            + ", forced " + level.forcedChunks().keySet().stream().map(k -> new ChunkPos(k).toString()).toList());
                })));
        dispatcher.register(literal("player")
                .then(literal("add").then(argument("name", word()).then(argument("pos", blockPos())
                        .executes(c -> addPlayer(c, false))
                        .then(literal("op").executes(c -> addPlayer(c, true))))))
                .then(literal("look").then(argument("name", word()).then(argument("pos", blockPos()).executes(c -> {
                    player(c).lookAt(getBlockPos(c, "pos"));
                    return done(c.getSource(), getString(c, "name") + " looks at " + getBlockPos(c, "pos").toShortString());
                })))));
    }

    private void registerGame() {
        dispatcher.register(literal("computer").then(argument("pos", blockPos()).then(argument("call", greedyString())
                .executes(c -> {
                    String result = Lua.call(computer(c), getString(c, "call"));
                    return result.isEmpty() ? 1 : done(c.getSource(), result);
                }))));
        dispatcher.register(literal("screen")
                .then(literal("open").then(argument("name", word()).then(argument("pos", blockPos()).executes(c -> {
                    player(c).containerMenu = new ComputerMenuWithoutInventory(computer(c));
                    return done(c.getSource(), getString(c, "name") + " opened computer " + computer(c).getID());
                }))))
                .then(literal("close").then(argument("name", word()).executes(c -> {
                    player(c).containerMenu = ServerPlayer.INVENTORY;
                    return done(c.getSource(), getString(c, "name") + " closed the screen");
                }))));
        dispatcher.register(literal("summon").then(argument("type", word()).then(argument("pos", blockPos()).executes(c -> {
            // Names count up across all types, so "summon pig" then "summon cow" gives pig1 and
            // cow2, and the UUID is derived from the name, so a replayed script gets the same ids,
            // unlike vanilla's random UUIDs.
            String name = getString(c, "type") + (++summoned);
            new Entity(name, UUID.nameUUIDFromBytes(name.getBytes()), c.getSource().getLevel(),
                    Vec3.atBottomCenterOf(getBlockPos(c, "pos")));
            return done(c.getSource(), "Summoned new " + name);
        }))));
        dispatcher.register(literal("tp").then(argument("name", word()).then(argument("pos", blockPos()).executes(c -> {
            // Finds the first entity in any level whose scoreboard name matches, instead of taking
            // a selector, and moves it into the source's level.
            Entity entity = server.getAllLevels().stream().flatMap(level -> level.getEntities().stream())
                    .filter(e -> e.getScoreboardName().equals(getString(c, "name"))).findFirst().orElseThrow(() -> error("No entity was found"));
            entity.teleportTo(c.getSource().getLevel(), Vec3.atBottomCenterOf(getBlockPos(c, "pos")));
            return done(c.getSource(), "Teleported " + entity.getScoreboardName() + " to " + entity.blockPosition().toShortString());
        }))));
        dispatcher.register(literal("setworldspawn").then(argument("pos", blockPos()).executes(c -> {
            server.overworld().getLevelData().setSpawn(getBlockPos(c, "pos"));
            return done(c.getSource(), "Set the world spawn point to " + getBlockPos(c, "pos").toShortString());
        })));
    }

    /** The running computer at the position, loading its chunk. */
    private static ServerComputer computer(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(c, "pos");
        LevelChunk chunk = c.getSource().getLevel().getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk.getBlockEntity(pos) instanceof ComputerBlockEntity entity && entity.getServerComputer() != null)
            return entity.getServerComputer();
        throw error("No running computer at " + pos.toShortString());
    }

    private int addPlayer(CommandContext<CommandSourceStack> c, boolean op) {
        String name = getString(c, "name");
        c.getSource().getLevel().getChunk(getBlockPos(c, "pos").getX() >> 4, getBlockPos(c, "pos").getZ() >> 4);
        new ServerPlayer(name, c.getSource().getLevel(), Vec3.atBottomCenterOf(getBlockPos(c, "pos")), op);
        return done(c.getSource(), name + " joined the game" + (op ? " as an operator" : ""));
    }
}
