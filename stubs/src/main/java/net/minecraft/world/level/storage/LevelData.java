// Stand-in for Minecraft's LevelData: the world spawn.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public class LevelData {
    private BlockPos spawn = new BlockPos(0, 64, 0);

    public BlockPos getSpawnPos() { return spawn; }
    public void setSpawn(BlockPos spawn) { this.spawn = spawn; }
}
