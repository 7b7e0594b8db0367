// Stand-in for Minecraft's MinecraftServer: its levels, players, server thread and task queue.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList players = new PlayerList();
    private final Thread thread = Thread.currentThread();

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Collection<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return players; }
    /**
     * Always true here; Minecraft's dedicated server answers false for the nether when its config
     * disables it.
     */
    public boolean isLevelEnabled(Level level) { return true; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    /** Runs the task on the server thread, between ticks. */
    public void execute(Runnable task) { tasks.add(task); }

    protected void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    /** One game tick: queued tasks, then each level's time. */
    protected void tickServer() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        for (ServerLevel level : levels.values()) level.tick();
    }
}
