// Stand-in for Minecraft's DirectionProperty.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    /**
     * This always takes all six directions, while Minecraft's DirectionProperty is given its
     * allowed ones.
     */
    public DirectionProperty(String name) { super(name, List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH,
            Direction.WEST, Direction.UP, Direction.DOWN)); }
}
