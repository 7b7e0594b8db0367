// Stand-in for Minecraft's ServerChunkCache: answers loaded chunks only.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) { this.level = level; }

    public LevelChunk getChunkNow(int x, int z) { return level.loadedChunk(x, z); }
}
