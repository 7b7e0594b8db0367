// Stand-in for Minecraft's Fluid: only water exists in the stand-in world.
package net.minecraft.world.level.material;

public final class Fluid {
    public static final Fluid EMPTY = new Fluid(), WATER = new Fluid();
}
