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
        // Only 0 or 4 here; the game's op levels run 0 to 4.
        permissionLevel = op ? 4 : 0;
        level.getServer().getPlayerList().getPlayers().add(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    /**
     * Always false here, not following the game mode.
     */
    public boolean isSpectator() { return false; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public int getPermissionLevel() { return permissionLevel; }
    @Override public double getEyeHeight() { return 1.62; }
}
