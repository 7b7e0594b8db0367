// Stand-in for Minecraft's ServerLevel: the chunks of one dimension, which of them are loaded or
// forced, its entities and its saved data. Block changes go through LevelChunk.setBlockState.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, LevelChunk> loaded = new TreeMap<>();
    private final Map<Long, Integer> tickets = new TreeMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, LevelData data,
            DimensionDataStorage storage) {
        super(dimension, type, data);
        this.server = server;
        this.dataStorage = storage;
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public List<Entity> getEntities() { return entities; }
    public void setWeather(boolean rain, boolean thunder) { raining = rain; thundering = thunder; }
    public void tick() { gameTime++; }

    LevelChunk loadedChunk(int x, int z) { return loaded.get(ChunkPos.asLong(x, z)); }

    /** Every chunk the level holds, loaded or not. */
    public Map<Long, LevelChunk> allChunks() { return chunks; }
    public Map<Long, LevelChunk> loadedChunks() { return loaded; }
    public Map<Long, Integer> forcedChunks() { return tickets; }

    /** The chunk as stored, made empty when the level has none there; it is not loaded. */
    public LevelChunk storedChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    /** The chunk, loading it (and posting ChunkEvent.Load) when it is not loaded. */
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk != null) return chunk;
        chunk = storedChunk(x, z);
        loaded.put(key, chunk);
        for (BlockEntity entity : List.copyOf(chunk.getBlockEntities().values())) { entity.clearRemoved(); entity.onLoad(); }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, chunk));
        neighboursOfChunk(x, z);
        return chunk;
    }

    /** Unloads a chunk; refused (false) while a ticket forces it. */
    public boolean unloadChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        if (tickets.containsKey(key)) return false;
        LevelChunk chunk = loaded.remove(key);
        if (chunk == null) return true;
        for (BlockEntity entity : List.copyOf(chunk.getBlockEntities().values())) entity.onChunkUnloaded();
        neighboursOfChunk(x, z);
        return true;
    }

    /** Adds or removes one ticket on a chunk; a forced chunk is loaded. */
    public void setChunkForced(int x, int z, boolean add) {
        long key = ChunkPos.asLong(x, z);
        if (add) {
            tickets.merge(key, 1, Integer::sum);
            getChunk(x, z);
        } else tickets.computeIfPresent(key, (k, count) -> count > 1 ? count - 1 : null);
    }

    public BlockState getBlockState(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos); }

    /** Places a block (loading its chunk) and tells the neighbouring block entities. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, false) == null) return false;
        neighbours(pos);
        return true;
    }

    private void neighbours(BlockPos pos) {
        notify(pos);
        for (Direction side : Direction.values()) notify(pos.relative(side));
    }

    private void notify(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockEntity entity = chunk == null ? null : chunk.getBlockEntity(pos);
        if (entity != null) entity.neighborChanged();
    }

    /** Block entities in and around a chunk that loaded or unloaded see their neighbours again. */
    private void neighboursOfChunk(int x, int z) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            LevelChunk chunk = loadedChunk(x + dx, z + dz);
            if (chunk != null) for (BlockEntity entity : List.copyOf(chunk.getBlockEntities().values())) entity.neighborChanged();
        }
    }
}
