// Stand-in for Minecraft's StructureManager: finds the structure whose box covers a position.
package net.minecraft.world.level;

import java.util.Map;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    /** The start referenced from the position's chunk whose box holds the position, else the invalid start. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Structure> predicate) {
        for (Map.Entry<Structure, LongSet> entry : level.getChunkAt(pos).getAllReferences().entrySet()) {
            if (!predicate.test(entry.getKey())) continue;
            for (long reference : entry.getValue()) {
                ChunkPos chunk = ChunkPos.unpack(reference);
                StructureStart start = level.getChunk(chunk.x(), chunk.z()).getStartForStructure(entry.getKey());
                if (start != null && start.isValid() && start.getBoundingBox().isInside(pos)) return start;
            }
        }
        return StructureStart.INVALID_START;
    }
}
