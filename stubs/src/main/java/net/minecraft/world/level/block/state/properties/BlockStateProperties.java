// Stand-in for Minecraft's BlockStateProperties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Holds only two of Minecraft's many block state properties.
 */
public final class BlockStateProperties {
    public static final DirectionProperty FACING = new DirectionProperty("facing");
    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS = new EnumProperty<>("axis",
            java.util.List.of(Direction.Axis.X, Direction.Axis.Z));

    private BlockStateProperties() {}
}
