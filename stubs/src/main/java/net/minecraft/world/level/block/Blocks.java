// Stand-in for Minecraft's Blocks: the vanilla blocks the stand-in world uses.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = register("air", new Block() {
        @Override public boolean blocksMotion() { return false; }
    });
    public static final Block STONE = register("stone", new Block());
    public static final Block OBSIDIAN = register("obsidian", new Block());
    /**
     * Blocks motion here through Block's default, unlike the game's water, which entities pass
     * through.
     */
    public static final Block WATER = register("water", new Block() {
        @Override public FluidState getFluidState(BlockState state) { return FluidState.WATER; }
    });
    public static final Block NETHER_PORTAL = register("nether_portal", new NetherPortalBlock());
    public static final Block END_PORTAL = register("end_portal", new EndPortalBlock());

    private Blocks() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}
