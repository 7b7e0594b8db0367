// Stand-in for Minecraft's DimensionType: only the coordinate scale matters here.
package net.minecraft.world.level.dimension;

public record DimensionType(double coordinateScale) {
    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale / to.coordinateScale;
    }
}
