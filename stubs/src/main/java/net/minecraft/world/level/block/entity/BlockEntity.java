// Stand-in for Minecraft's BlockEntity: data kept with one block.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private BlockState state;
    protected ServerLevel level;
    private boolean removed;

    public BlockEntity(BlockPos pos, BlockState state) { this.pos = pos; this.state = state; }

    public BlockPos getBlockPos() { return pos; }
    public BlockState getBlockState() { return state; }
    public void setBlockState(BlockState state) { this.state = state; }
    public ServerLevel getLevel() { return level; }
    public void setLevel(ServerLevel level) { this.level = level; }
    public boolean isRemoved() { return removed; }
    public void setRemoved() { removed = true; }
    public void clearRemoved() { removed = false; }
    /** Called when its chunk loads (or it is placed in a loaded chunk). */
    public void onLoad() {}
    /** Called when its chunk unloads. */
    public void onChunkUnloaded() {}
    /** Called when a neighbouring block changes, or a chunk around it loads or unloads. */
    public void neighborChanged() {}
    /** Extra saved data, one word without spaces, or null. */
    public String saveExtra() { return null; }
    public void loadExtra(String data) {}
}
