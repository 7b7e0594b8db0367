// Stand-in for the companion mod's hooks: water on the straight line stops radio.
package com.lorvivik.radiosilence.network;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class ChunklessHooks {
    private ChunklessHooks() {}

    public static boolean radioLink(MinecraftServer s, String dim, Vec3 a, Vec3 b, boolean ender) { return walk(s, dim, a, b, false) != 0; }
    public static boolean radioStationLink(MinecraftServer s, String dim, Vec3 a, Vec3 b, boolean ender) { return walk(s, dim, a, b, false) != 0; }
    public static int radioAccessState(MinecraftServer s, String dim, Vec3 a, Vec3 b, boolean ender) { return walk(s, dim, a, b, true); }
    public static boolean restricted(boolean ender) { return true; }
    public static boolean radioWet(ServerLevel level, Vec3 p) { return block(level, BlockPos.containing(p)) == 0; }

    /** About one sample a block: 0 at water, 2 at an unloaded chunk when pending counts, else 1. */
    private static int walk(MinecraftServer s, String dim, Vec3 a, Vec3 b, boolean pending) {
        ServerLevel level = s.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dim)));
        int n = Math.max(1, (int) Math.ceil(a.distanceTo(b)));
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            int at = block(level, BlockPos.containing(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t));
            if (at == 0 || at == 2 && pending) return at;
        }
        return 1;
    }

    /** 0 water, 1 dry, 2 unloaded. */
    private static int block(ServerLevel level, BlockPos p) {
        LevelChunk c = level == null ? null : level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4);
        return c == null ? 2 : c.getFluidState(p).is(FluidTags.WATER) ? 0 : 1;
    }
}
