// The stand-in host: a Minecraft server with NeoForge and CC: Tweaked, played from a console. It loads
// the mods on the class path the way NeoForge does (mixins checked, @Mod classes constructed with
// their mod bus, configs, events), keeps its world under world/ and its configs under config/ in the
// folder it runs in, and reads one command a line until `stop` or the end of its input.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.peripheral.modem.wireless.WirelessNetwork;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import standin.mixin.Agent;

/**
 * Keeps its world as plain text files under world/, read in start and written in stop. It ticks
 * only when step is called, where the game's server runs its own timed tick loop.
 */
public final class Server extends MinecraftServer {
    private final Path folder;
    private final Consumer<String> out;
    private final List<TicketController> controllers = new ArrayList<>();
    private final Set<Thread> hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private final LevelData levelData = new LevelData();
    private ConfigFiles configs;
    private Console console;
    boolean running = true;

    private Server(Path folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) {
        System.exit(run(Path.of(""), System.in, System.out));
    }

    /** Starts a server in the folder, runs the input's commands, stops it; 0 unless it crashed. */
    public static int run(Path folder, InputStream input, PrintStream output) {
        Server server = new Server(folder.toAbsolutePath(), output::println);
        try {
            server.start();
        } catch (Exception crash) {
            output.println("Server crashed while starting: " + crash);
            crash.printStackTrace();
            return 1;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            String line;
            while (server.running && (line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                if (System.console() == null) output.println("> " + line);
                server.console.run(line);
            }
            if (server.running) server.stop();
            return 0;
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }

    private void start() throws Exception {
        Agent.verify();
        Blocks.AIR.getClass();
        ModRegistry.CABLE.getClass();
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        ComputerCraftAPI.getAPIFactories().clear();
        WirelessNetwork.reset();
        ComputerBlockEntity.nextId = 0;
        ServerComputer.events = out;
        IEventBus modBus = BusBuilder.builder().build();
        List<ModContainer> mods = loadMods(modBus);
        configs = new ConfigFiles(folder.resolve("config"), modBus,
                mods.stream().flatMap(mod -> mod.getConfigs().stream()).toList());
        configs.load();
        modBus.post(new RegisterTicketControllersEvent(controllers));
        readLevelData();
        addLevel(level(Level.OVERWORLD, 1, "world"));
        addLevel(level(Level.NETHER, 8, "world/DIM-1"));
        addLevel(level(Level.END, 1, "world/DIM1"));
        for (ServerLevel level : getAllLevels()) loadLevel(level);
        console = new Console(this, out);
        out.accept("Started with mods " + mods.stream().map(ModContainer::getModId).toList());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Finds each mods.toml on the class path and constructs its @Mod classes, as FML does. */
    private List<ModContainer> loadMods(IEventBus modBus) throws Exception {
        Map<String, URL> found = new LinkedHashMap<>();
        var resources = Server.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (resources.hasMoreElements()) {
            URL toml = resources.nextElement();
            try (InputStream in = toml.openStream()) {
                Config parsed = new TomlParser().parse(in);
                List<Config> entries = parsed.getOrElse("mods", List.of());
                for (Config mod : entries) found.put(mod.get("modId"), toml);
            }
        }
        ModList.set(found.keySet());
        List<ModContainer> containers = new ArrayList<>();
        for (var entry : found.entrySet()) {
            ModContainer container = new ModContainer(entry.getKey());
            containers.add(container);
            for (String name : modClasses(entry.getValue(), entry.getKey())) {
                Constructor<?> constructor = Class.forName(name).getConstructors()[0];
                Object[] arguments = new Object[constructor.getParameterCount()];
                for (int i = 0; i < arguments.length; i++)
                    arguments[i] = constructor.getParameterTypes()[i] == IEventBus.class ? modBus : container;
                constructor.newInstance(arguments);
            }
        }
        return containers;
    }

    /** The classes beside the mods.toml annotated @Mod with this mod id. */
    private static List<String> modClasses(URL toml, String modId) throws IOException {
        List<String> classes = new ArrayList<>();
        List<byte[]> files = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile();
            for (var entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList())
                files.add(jar.getInputStream(entry).readAllBytes());
        } else {
            Path root = Path.of(java.net.URI.create(toml.toString())).getParent().getParent();
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path file : walk.filter(p -> p.toString().endsWith(".class")).toList()) files.add(Files.readAllBytes(file));
            }
        }
        for (byte[] bytes : files) {
            ClassReader reader = new ClassReader(bytes);
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lnet/neoforged/fml/common/Mod;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override public void visit(String name, Object value) {
                            if (modId.equals(value)) classes.add(reader.getClassName().replace('/', '.'));
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return classes;
    }

    private ServerLevel level(ResourceKey<Level> key, double scale, String path) {
        return new ServerLevel(this, key, new DimensionType(scale), levelData,
                new DimensionDataStorage(folder.resolve(path).resolve("data")));
    }

    private Path levelFolder(ServerLevel level) {
        return folder.resolve(level.dimension() == Level.OVERWORLD ? "world" : level.dimension() == Level.NETHER ? "world/DIM-1" : "world/DIM1");
    }

    private void readLevelData() throws IOException {
        Path file = folder.resolve("world/level.txt");
        if (!Files.exists(file)) return;
        String[] spawn = Files.readString(file).trim().split(" ");
        levelData.setSpawn(new BlockPos(Integer.parseInt(spawn[0]), Integer.parseInt(spawn[1]), Integer.parseInt(spawn[2])));
    }

    /** Reads a level's blocks (with block entity data) and its forced-chunk tickets. */
    private void loadLevel(ServerLevel level) throws Exception {
        Path blocks = levelFolder(level).resolve("blocks.txt");
        if (Files.exists(blocks)) for (String line : Files.readAllLines(blocks)) {
            String[] part = line.split(" ");
            BlockPos pos = new BlockPos(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]));
            LevelChunk chunk = level.storedChunk(pos.getX() >> 4, pos.getZ() >> 4);
            chunk.setBlockState(pos, Console.parseState(part[3]), false);
            if (part.length > 4) chunk.getBlockEntity(pos).loadExtra(part[4]);
        }
        Path tickets = levelFolder(level).resolve("tickets.txt");
        Map<String, Map<BlockPos, Set<Long>>> saved = new HashMap<>();
        if (Files.exists(tickets)) for (String line : Files.readAllLines(tickets)) {
            String[] part = line.split(" ");
            saved.computeIfAbsent(part[0], k -> new HashMap<>()).computeIfAbsent(BlockPos.of(Long.parseLong(part[1])), k -> new HashSet<>())
                    .add(Long.parseLong(part[2]));
        }
        for (TicketController controller : controllers)
            controller.restore(level, saved.getOrDefault(controller.id().toString(), Map.of()));
    }

    private void saveLevel(ServerLevel level) throws IOException {
        Path dir = levelFolder(level);
        Files.createDirectories(dir);
        List<String> blocks = new ArrayList<>();
        for (LevelChunk chunk : level.allChunks().values())
            chunk.getBlocks().forEach((packed, state) -> {
                BlockPos pos = BlockPos.of(packed);
                BlockEntity entity = chunk.getBlockEntity(pos);
                String extra = entity == null ? null : entity.saveExtra();
                blocks.add(pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + state + (extra == null ? "" : " " + extra));
            });
        Files.write(dir.resolve("blocks.txt"), blocks);
        List<String> tickets = new ArrayList<>();
        for (TicketController controller : controllers)
            controller.tickets(level).forEach((owner, chunks) -> chunks.forEach(chunk ->
                    tickets.add(controller.id() + " " + owner.asLong() + " " + chunk)));
        Files.write(dir.resolve("tickets.txt"), tickets);
        level.getDataStorage().save();
    }

    void stop() throws IOException {
        for (ServerLevel level : getAllLevels()) saveLevel(level);
        BlockPos spawn = levelData.getSpawnPos();
        Files.writeString(folder.resolve("world/level.txt"), spawn.getX() + " " + spawn.getY() + " " + spawn.getZ());
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        running = false;
        out.accept("Stopped; the world is saved.");
    }

    /** One tick: changed config files, queued tasks, portals, the tick event; then waits for workers. */
    void step() {
        configs.poll();
        tickServer();
        for (ServerLevel level : List.copyOf(getAllLevels()))
            for (Entity entity : List.copyOf(level.getEntities())) usePortal(level, entity);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        settle();
    }

    /** An entity that steps into a portal block travels once, until it steps out again. */
    private void usePortal(ServerLevel level, Entity entity) {
        BlockState state = level.getBlockState(entity.blockPosition());
        boolean inside = state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL);
        // An entity travels on the first step it stands in a nether portal, without the wait the
        // game applies before a nether portal sends an entity on.
        if (inside && !entity.insidePortal) {
            DimensionTransition trip = state.getBlock() instanceof NetherPortalBlock nether
                    ? nether.getPortalDestination(level, entity, entity.blockPosition())
                    : ((EndPortalBlock) state.getBlock()).getPortalDestination(level, entity, entity.blockPosition());
            if (trip != null) {
                entity.teleportTo(trip.newLevel(), trip.pos());
                trip.postDimensionTransition().onTransition(entity);
                out.accept(entity.getScoreboardName() + " travelled to " + trip.newLevel().dimension().location()
                        + " " + entity.blockPosition().toShortString());
                entity.insidePortal = true;
                return;
            }
        }
        entity.insidePortal = inside;
    }

    /**
     * Waits (at most ten seconds) until threads the mods started are idle, so ticks give the same result every
     * run: none is runnable, and the executor a worker thread serves has no queued and no running task (a
     * worker just handed a task still waits in its queue until it is scheduled).
     */
    private void settle() {
        for (int wait = 0; wait < 10_000; wait++) {
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (hostThreads.contains(thread) || thread == Thread.currentThread()) continue;
                ThreadPoolExecutor pool = executor(thread);
                busy |= thread.getState() == Thread.State.RUNNABLE
                        || pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
            }
            if (!busy) return;
            try { Thread.sleep(1); } catch (InterruptedException stop) { return; }
        }
    }

    /** The executor whose worker runs on the thread, or null (the java agent opens the JDK's fields for this). */
    private static ThreadPoolExecutor executor(Thread thread) {
        try {
            Field holder = Thread.class.getDeclaredField("holder");
            holder.setAccessible(true);
            Object fields = holder.get(thread);
            Field task = fields.getClass().getDeclaredField("task");
            task.setAccessible(true);
            Object worker = task.get(fields);
            if (worker == null) return null;
            for (Field outer : worker.getClass().getDeclaredFields())
                if (outer.getType() == ThreadPoolExecutor.class) {
                    outer.setAccessible(true);
                    return (ThreadPoolExecutor) outer.get(worker);
                }
            return null;
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException(failed);
        }
    }
}
