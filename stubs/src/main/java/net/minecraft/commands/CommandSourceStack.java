// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission,
// and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));
    private final Consumer<String> output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final Entity entity;

    public CommandSourceStack(Consumer<String> output, Vec3 position, ServerLevel level, int permission, Entity entity) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.entity = entity;
    }

    public MinecraftServer getServer() { return level.getServer(); }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public boolean hasPermission(int level) { return permission >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    public CommandSourceStack withLevel(ServerLevel other) { return new CommandSourceStack(output, position, other, permission, entity); }

    /** The entity's own source: its level, position and (for players) op level. */
    public CommandSourceStack withEntity(Entity other) {
        // Minecraft's withEntity swaps only the entity and its names and keeps this source's
        // position, level and permission; this stub takes all three from the entity.
        int level = other instanceof ServerPlayer player ? player.getPermissionLevel() : 0;
        return new CommandSourceStack(output, other.position(), (ServerLevel) other.level(), level, other);
    }

    /**
     * The broadcast flag is ignored; Minecraft also tells online operators when it is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { output.accept(message.get().getString()); }
    public void sendFailure(Component message) { output.accept("ERROR: " + message.getString()); }
}
