// Stand-in for the game's ServerChunkCache (not the game's code): answers from the level's loaded chunks.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public record ServerChunkCache(ServerLevel level) {
    /** The chunk if it is loaded; never loads one. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? new LevelChunk(level) : null;
    }
}
