// Stand-in for Minecraft's Entity: a named thing at a position in a level, looking at a block.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid;
    private final String name;
    private ServerLevel level;
    private Vec3 position;
    private BlockPos lookingAt;
    /** Set while it stands in the portal it arrived through or used, so it travels once. */
    public boolean insidePortal;

    public Entity(String name, UUID uuid, ServerLevel level, Vec3 position) {
        this.name = name;
        this.uuid = uuid;
        this.level = level;
        this.position = position;
        level.getEntities().add(this);
        loadAround();
    }

    /** The chunks around an entity are loaded, as in the game while it ticks (and so moves or uses a portal). */
    private void loadAround() {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            level.getChunk((blockPosition().getX() >> 4) + dx, (blockPosition().getZ() >> 4) + dz);
    }

    public Level level() { return level; }
    public String getScoreboardName() { return name; }
    public UUID getUUID() { return uuid; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public double getEyeHeight() { return 0; }
    public void lookAt(BlockPos block) { lookingAt = block; }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(new Vec3(x, y, z));
    }

    /** Moves the entity, into another level if given one. */
    public void teleportTo(ServerLevel target, Vec3 to) {
        if (target != level) {
            level.getEntities().remove(this);
            target.getEntities().add(this);
            level = target;
        }
        position = to;
        loadAround();
    }

    /** The block looked at when it is within reach and not air (nor a fluid unless asked). */
    public HitResult pick(double reach, float partialTicks, boolean fluids) {
        if (lookingAt != null) {
            Vec3 eye = position.add(0, getEyeHeight(), 0);
            var state = level.getBlockState(lookingAt);
            if (!state.is(Blocks.AIR) && (fluids || state.getFluidState().isEmpty())
                    && eye.distanceToSqr(Vec3.atCenterOf(lookingAt)) <= reach * reach) return new BlockHitResult(lookingAt, false);
        }
        return new BlockHitResult(BlockPos.containing(position), true);
    }
}
