// Stand-in for Minecraft's ChunkStatus: the two stages the mod asks for, with their heightmaps.
package net.minecraft.world.level.chunk.status;

import java.util.EnumSet;

import net.minecraft.world.level.levelgen.Heightmap;

public enum ChunkStatus {
    STRUCTURE_STARTS,
    FULL;

    public EnumSet<Heightmap.Types> heightmapsAfter() {
        return this == FULL ? EnumSet.allOf(Heightmap.Types.class) : EnumSet.noneOf(Heightmap.Types.class);
    }
}
