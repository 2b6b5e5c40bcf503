// Stand-in for Minecraft's ChunkHolder: holds one loaded chunk.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public final class ChunkHolder {
    private final LevelChunk chunk;

    public ChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    public LevelChunk getTickingChunk() {
        return chunk;
    }
}
