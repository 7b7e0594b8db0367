package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.PortalArea;
import com.lorvivik.ccbackbone.core.Position;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;

import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

/** Portal observation and validation against loaded chunks. */
final class PortalGeometry {
    private PortalGeometry() {
    }

    /**
     * Collect the connected portal blocks in the plane of the touched portal,
     * reading only loaded chunks.  Gives up when the search or the surface
     * grows too large, or when it reaches an unloaded chunk.
     */
    static PortalArea readSurface(ServerLevel level, BlockPos touched, PortalArea.Kind kind) {
        // A missing chunk or a block of the wrong kind yields null. ARRIVAL never matches a block,
        // so an ARRIVAL read always returns null.
        LevelChunk loadedChunk = WorldTopology.loaded(level, touched);
        if (loadedChunk == null || !matches(loadedChunk.getBlockState(touched), kind)) {
            return null;
        }
        // The spread directions come from the touched block only. End portals spread horizontally.
        // Nether portals spread vertically and along their own axis, so the search stays in one
        // plane.
        Direction[] connectivity = surfaceDirections(loadedChunk.getBlockState(touched), kind);
        LongOpenHashSet visited = new LongOpenHashSet();
        LongOpenHashSet portal = new LongOpenHashSet();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(touched.immutable());

        while (!frontier.isEmpty()) {
            BlockPos current = frontier.removeFirst();
            // A position can be queued more than once, so repeats are dropped here before any
            // chunk read.
            if (!visited.add(current.asLong())) {
                continue;
            }
            // The visited set also counts non-portal neighbours, so this caps total block reads at
            // five times the 441-block portal cap.
            if (visited.size() > 2205) {
                return null;
            }
            LevelChunk chunk = WorldTopology.loaded(level, current);
            if (chunk == null) {
                return null; // Never read a surface across an unloaded gap.
            }
            // A non-matching block is counted as visited but is neither kept nor expanded, so it
            // bounds the surface.
            if (!matches(chunk.getBlockState(current), kind)) {
                continue;
            }
            portal.add(current.asLong());
            // 441 is 21 by 21, the same side limit readNetherExit accepts.
            if (portal.size() > 441) {
                return null;
            }
            for (Direction direction : connectivity) {
                frontier.addLast(current.relative(direction));
            }
        }
        try {
            return new PortalArea(level.dimension().location().toString(), kind, portal.toLongArray());
        } catch (IllegalArgumentException oversized) {
            return null; // A surface the area rejects is not a valid link source.
        }
    }

    /**
     * Convert Minecraft's finder result into the Nether exit surface, provided
     * every block of the rectangle is a loaded portal block.
     */
    static PortalArea readNetherExit(ServerLevel level, BlockUtil.FoundRectangle rectangle) {
        LevelChunk minimum = WorldTopology.loaded(level, rectangle.minCorner);
        // The rectangle is validated at its corner, and sides outside 1 to 21 are rejected before
        // allocating, so the array holds at most 441 entries.
        if (minimum == null
                || !(minimum.getBlockState(rectangle.minCorner).is(Blocks.NETHER_PORTAL))
                || rectangle.axis1Size < 1 || rectangle.axis1Size > 21
                || rectangle.axis2Size < 1 || rectangle.axis2Size > 21) {
            return null;
        }
        // An X-axis portal is walked east, any other axis south. Height always grows upward.
        Direction axis = minimum.getBlockState(rectangle.minCorner)
                .getValue(NetherPortalBlock.AXIS) == Direction.Axis.X
                        ? Direction.EAST : Direction.SOUTH;
        // Filled column by column. For a 2 by 3 rectangle, horizontal 1 and vertical 2 land at
        // index 1 × 3 + 2 = 5.
        long[] blocks = new long[rectangle.axis1Size * rectangle.axis2Size];
        int index = 0;
        for (int horizontal = 0; horizontal < rectangle.axis1Size; horizontal++) {
            for (int vertical = 0; vertical < rectangle.axis2Size; vertical++) {
                BlockPos pos = rectangle.minCorner.relative(axis, horizontal).above(vertical);
                LevelChunk chunk = WorldTopology.loaded(level, pos);
                // One unloaded or non-portal block rejects the whole rectangle.
                if (chunk == null || !chunk.getBlockState(pos).is(Blocks.NETHER_PORTAL)) {
                    return null;
                }
                blocks[index++] = pos.asLong();
            }
        }
        return new PortalArea(level.dimension().location().toString(), PortalArea.Kind.NETHER, blocks);
    }

    /** Check that a stored surface still exists; blocks in unloaded chunks are not checked. */
    static boolean stillPresent(BackboneRuntime runtime, PortalArea area) {
        ServerLevel level = runtime.level(area.dimension());
        // A missing or disabled level counts as a vanished surface.
        if (level == null || !runtime.server.isLevelEnabled(level)) {
            return false;
        }
        // Arrival areas have no portal blocks to verify.
        if (area.kind() == PortalArea.Kind.ARRIVAL) {
            return true;
        }
        for (long encoded : area.blocks()) {
            BlockPos pos = BlockPos.of(encoded);
            LevelChunk chunk = WorldTopology.loaded(level, pos);
            // Only a loaded, mismatching block reports absence. A surface lying wholly in unloaded
            // chunks reports present.
            if (chunk != null && !matches(chunk.getBlockState(pos), area.kind())) {
                return false;
            }
        }
        return true;
    }

    static boolean isPortal(BlockState state) {
        return state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL);
    }

    /**
     * Whether a change at the given position in the destination level could
     * alter where a Nether link from the source area leads: the source bounds
     * are scaled into the destination, clamped to its world border and widened
     * by the portal search radius.
     */
    static boolean couldRedirectNetherLink(BackboneRuntime runtime, PortalArea source, PortalArea destination,
            Position changed) {
        // Only Nether-to-Nether links apply, and the changed position must lie in the destination
        // level.
        if (source.kind() != PortalArea.Kind.NETHER || destination.kind() != PortalArea.Kind.NETHER
                || !destination.dimension().equals(changed.dimension())) {
            return false;
        }
        ServerLevel from = runtime.level(source.dimension());
        ServerLevel to = runtime.level(destination.dimension());
        if (from == null || to == null) {
            return true; // Unknown level: assume it could.
        }
        // Overworld to Nether gives 1/8, so a source minX of 800 maps to 100.
        double scale = DimensionType.getTeleportationScale(from.dimensionType(), to.dimensionType());
        // Overworld to Nether gives a margin of 16 + max(2, 0.25) = 18. Nether to Overworld gives
        // 128 + 16 = 144.
        int unloadedSearch = to.dimension() == Level.NETHER ? 16 : 128;
        double margin = unloadedSearch + Math.max(2.0, scale * 2.0);
        WorldBorder border = to.getWorldBorder();
        // Bounds are clamped to the border before widening, so a box outside the border collapses
        // onto its edge.
        double minX = clamp(source.minX() * scale, border.getMinX(), border.getMaxX());
        // The +1 covers the far side of the last block. At scale 1/8, blocks 800 to 801 span 100
        // to 100.25.
        double maxX = clamp((source.maxX() + 1.0) * scale, border.getMinX(), border.getMaxX());
        double minZ = clamp(source.minZ() * scale, border.getMinZ(), border.getMaxZ());
        double maxZ = clamp((source.maxZ() + 1.0) * scale, border.getMinZ(), border.getMaxZ());
        int x = Position.x(changed.packed());
        int z = Position.z(changed.packed());
        // Only X and Z are tested; height never excludes a change.
        return x >= minX - margin && x <= maxX + margin && z >= minZ - margin && z <= maxZ + margin;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * ARRIVAL matches no block at all.
     */
    private static boolean matches(BlockState state, PortalArea.Kind kind) {
        return switch (kind) {
            case NETHER -> state.is(Blocks.NETHER_PORTAL);
            case END -> state.is(Blocks.END_PORTAL);
            case ARRIVAL -> false;
        };
    }

    /**
     * Only reached after matches succeeded, so a Nether state here carries the AXIS property.
     */
    private static Direction[] surfaceDirections(BlockState state, PortalArea.Kind kind) {
        return kind == PortalArea.Kind.END
                ? new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}
                : state.getValue(NetherPortalBlock.AXIS) == Direction.Axis.X
                ? new Direction[] {Direction.UP, Direction.DOWN, Direction.WEST, Direction.EAST}
                : new Direction[] {Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH};
    }
}
