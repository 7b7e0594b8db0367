// Stand-in for Minecraft's EndPortalBlock: into the End lands on its spawn platform; out of the End a
// player goes to the world spawn and anything else onto the top block of the world spawn's column.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

public class EndPortalBlock extends Block {
    @Override public boolean blocksMotion() { return false; }

    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        boolean leaving = level.dimension() == Level.END;
        ServerLevel target = level.getServer().getLevel(leaving ? Level.OVERWORLD : Level.END);
        if (target == null) return null;
        if (!leaving) return new DimensionTransition(target, Vec3.atBottomCenterOf(ServerLevel.END_SPAWN_POINT), moved -> {});
        BlockPos spawn = target.getLevelData().getSpawnPos();
        if (!(entity instanceof ServerPlayer)) {
            int top = target.getChunk(spawn.getX() >> 4, spawn.getZ() >> 4).getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
            spawn = new BlockPos(spawn.getX(), top + 1, spawn.getZ());
        }
        return new DimensionTransition(target, Vec3.atBottomCenterOf(spawn), moved -> {});
    }
}
