// Stand-in for Minecraft's Block: its properties, its default state and whether it has a block entity.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class Block {
    private final List<Property<?>> properties;
    private final BlockState defaultState;

    public Block(Property<?>... properties) {
        this.properties = List.of(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().get(0));
        defaultState = new BlockState(this, values);
    }

    public final BlockState defaultBlockState() { return defaultState; }
    public List<Property<?>> getProperties() { return properties; }
    public FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }
    /** Whether entities stand on it: what the MOTION_BLOCKING heightmaps count. */
    public boolean blocksMotion() { return true; }
    /** A new block entity for blocks that have one, else null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }
}
