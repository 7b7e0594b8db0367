// Stand-in for Minecraft's LevelChunk: the blocks and block entities of one 16 x 16 column. It keeps
// them while unloaded; the level decides which chunks are loaded.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk {
    private final ServerLevel level;
    private final ChunkPos pos;
    private final Map<Long, BlockState> blocks = new TreeMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(ServerLevel level, ChunkPos pos) { this.level = level; this.pos = pos; }

    public ChunkPos getPos() { return pos; }
    public ServerLevel getLevel() { return level; }
    public Map<Long, BlockState> getBlocks() { return blocks; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    /** Sets a block; answers the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        // The moved flag is ignored here; in the game it is passed on to the blocks' remove and
        // place hooks.
        BlockState previous = getBlockState(pos);
        if (previous.equals(state)) return null;
        if (state.is(Blocks.AIR)) blocks.remove(pos.asLong());
        else blocks.put(pos.asLong(), state);
        BlockEntity old = blockEntities.get(pos);
        if (old != null && previous.getBlock() == state.getBlock()) {
            old.setBlockState(state);
            return previous;
        }
        if (old != null) {
            blockEntities.remove(pos);
            old.setRemoved();
        }
        BlockEntity created = state.getBlock().newBlockEntity(pos, state);
        if (created != null) {
            created.setLevel(level);
            blockEntities.put(pos, created);
            if (level.getChunkSource().getChunkNow(this.pos.x, this.pos.z) == this) created.onLoad();
        }
        return previous;
    }

    /** The y of the highest block that stops motion in this column, or one below the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Ignores the type, and takes world x and z where the game masks them to the chunk, so
        // either form works there.
        int top = level.getMinBuildHeight() - 1;
        for (var entry : blocks.entrySet()) {
            BlockPos at = BlockPos.of(entry.getKey());
            if (at.getX() == x && at.getZ() == z && at.getY() > top
                    && (entry.getValue().getBlock().blocksMotion() || !entry.getValue().getFluidState().isEmpty())) top = at.getY();
        }
        return top;
    }
}
