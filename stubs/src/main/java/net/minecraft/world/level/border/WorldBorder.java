// Stand-in for Minecraft's WorldBorder, at the game's default: centre 0, 0 and 59,999,968 wide.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /**
     * Fixed here; the game's border can be moved and resized.
     */
    private final double centerX = 0, centerZ = 0, size = 59_999_968;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }
}
