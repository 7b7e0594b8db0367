// Stand-in for Minecraft's DimensionTransition: where a portal trip lands.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, PostDimensionTransition postDimensionTransition) {
    public interface PostDimensionTransition {
        void onTransition(Entity entity);
    }
}
