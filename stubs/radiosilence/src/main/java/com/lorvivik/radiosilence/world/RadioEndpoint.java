// Stand-in for the companion mod's radio endpoint: the point, its wetness, its chunk loaded.
package com.lorvivik.radiosilence.world;

import com.lorvivik.radiosilence.network.ChunklessHooks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public record RadioEndpoint(Vec3 world, boolean wet, boolean valid) {
    public static RadioEndpoint resolve(ServerLevel level, Vec3 point, Object receiver) {
        BlockPos p = BlockPos.containing(point);
        return new RadioEndpoint(point, ChunklessHooks.radioWet(level, point),
                level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4) != null);
    }
}
