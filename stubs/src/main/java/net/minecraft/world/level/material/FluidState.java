// Stand-in for Minecraft's FluidState: empty or water.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public record FluidState(Fluid fluid) {
    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY), WATER = new FluidState(Fluid.WATER);

    /**
     * Only the WATER tag can match; any other tag gives false.
     */
    public boolean is(TagKey<Fluid> tag) { return tag == FluidTags.WATER && fluid == Fluid.WATER; }
    public boolean isEmpty() { return fluid == Fluid.EMPTY; }
}
