// Stand-in for Minecraft's ServerPlayer: an entity with an op level and an open screen.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Entity {
    public static final AbstractContainerMenu INVENTORY = new AbstractContainerMenu() {};
    public AbstractContainerMenu containerMenu = INVENTORY;
    private final int permissionLevel;

    public ServerPlayer(String name, ServerLevel level, Vec3 position, boolean op) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                level, position);
        permissionLevel = op ? 4 : 0;
        level.getServer().getPlayerList().getPlayers().add(this);
        loadAround();
    }

    /** Players keep the chunks around them loaded. */
    private void loadAround() {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            serverLevel().getChunk((blockPosition().getX() >> 4) + dx, (blockPosition().getZ() >> 4) + dz);
    }

    @Override
    public void teleportTo(ServerLevel target, Vec3 to) {
        super.teleportTo(target, to);
        loadAround();
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public boolean isSpectator() { return false; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public int getPermissionLevel() { return permissionLevel; }
    @Override public double getEyeHeight() { return 1.62; }
}
