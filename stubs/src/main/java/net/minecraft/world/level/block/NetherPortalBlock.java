// Stand-in for Minecraft's NetherPortalBlock: a trip between the overworld and the Nether at the
// coordinate scale of the two levels, to the nearest portal around the scaled position (16 blocks in
// the Nether, 128 in the overworld), or to a new 2 x 3 portal built there.
package net.minecraft.world.level.block;

import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

public class NetherPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public NetherPortalBlock() { super(AXIS); }

    @Override public boolean blocksMotion() { return false; }

    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        ServerLevel target = level.getServer().getLevel(level.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
        if (target == null) return null;
        double scale = DimensionType.getTeleportationScale(level.dimensionType(), target.dimensionType());
        // Not clamped to the world border here, unlike the game.
        BlockPos wanted = BlockPos.containing(entity.position().x * scale, pos.getY(), entity.position().z * scale);
        BlockPos found = nearestPortal(target, wanted, target.dimension() == Level.NETHER ? 16 : 128);
        if (found == null) found = build(target, wanted);
        return getDimensionTransitionFromExit(entity, pos, rectangle(target, found), target, moved -> {});
    }

    public static DimensionTransition getDimensionTransitionFromExit(Entity entity, BlockPos entrance,
            BlockUtil.FoundRectangle exit, ServerLevel level, DimensionTransition.PostDimensionTransition post) {
        boolean east = level.getBlockState(exit.minCorner).getValue(AXIS) == Direction.Axis.X;
        // Lands at the exit's centre; the game keeps the entity's relative place in the entrance
        // portal.
        Vec3 at = Vec3.atBottomCenterOf(exit.minCorner).add(east ? (exit.axis1Size - 1) / 2.0 : 0, 0,
                east ? 0 : (exit.axis1Size - 1) / 2.0);
        return new DimensionTransition(level, at, post);
    }

    private static BlockPos nearestPortal(ServerLevel level, BlockPos around, int radius) {
        BlockPos best = null;
        for (LevelChunk chunk : level.allChunks().values())
            for (var entry : chunk.getBlocks().entrySet()) {
                BlockPos at = BlockPos.of(entry.getKey());
                // Ties keep the earlier block here; the game prefers the lower one and skips
                // portals outside the border.
                if (entry.getValue().is(Blocks.NETHER_PORTAL) && Math.abs(at.getX() - around.getX()) <= radius
                        && Math.abs(at.getZ() - around.getZ()) <= radius
                        && (best == null || dist(at, around) < dist(best, around))) best = at;
            }
        return best;
    }

    private static long dist(BlockPos a, BlockPos b) {
        long dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** An obsidian frame with a 2 x 3 portal along x, its lowest portal block at {@code at}. */
    private static BlockPos build(ServerLevel level, BlockPos at) {
        // Always along x at the exact spot; the game seeks a clear place nearby and may face the
        // frame along z.
        for (int dx = -1; dx <= 2; dx++) for (int dy = -1; dy <= 3; dy++) {
            boolean inside = dx >= 0 && dx <= 1 && dy >= 0 && dy <= 2;
            level.setBlockAndUpdate(at.offset(dx, dy, 0), inside
                    ? Blocks.NETHER_PORTAL.defaultBlockState().setValue(AXIS, Direction.Axis.X) : Blocks.OBSIDIAN.defaultBlockState());
        }
        return at;
    }

    /** The portal's lowest corner and its size along its axis (east for X, south for Z) and up. */
    private static BlockUtil.FoundRectangle rectangle(ServerLevel level, BlockPos any) {
        Direction along = level.getBlockState(any).getValue(AXIS) == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockPos corner = any;
        while (level.getBlockState(corner.below()).is(Blocks.NETHER_PORTAL)) corner = corner.below();
        while (level.getBlockState(corner.relative(along.getOpposite())).is(Blocks.NETHER_PORTAL)) corner = corner.relative(along.getOpposite());
        int width = 0, height = 0;
        while (level.getBlockState(corner.relative(along, width)).is(Blocks.NETHER_PORTAL)) width++;
        while (level.getBlockState(corner.above(height)).is(Blocks.NETHER_PORTAL)) height++;
        return new BlockUtil.FoundRectangle(corner, width, height);
    }
}
