// Stand-in for Minecraft's StructureStart: a structure placed from a chunk, with its bounding box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), null);
    private final @Nullable Structure structure;
    private final ChunkPos chunkPos;
    private final @Nullable BoundingBox box;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, @Nullable BoundingBox box) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.box = box;
    }

    public boolean isValid() {
        return box != null;
    }

    public BoundingBox getBoundingBox() {
        // An invalid start gives null here, while Minecraft throws because it has no pieces to
        // bound.
        return box;
    }
}
