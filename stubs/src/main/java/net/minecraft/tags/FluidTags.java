// Stand-in for Minecraft's FluidTags.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

/**
 * Only WATER is defined here; Minecraft's FluidTags also defines LAVA.
 */
public final class FluidTags {
    public static final TagKey<Fluid> WATER = new TagKey<>("minecraft:water");

    private FluidTags() {}
}
