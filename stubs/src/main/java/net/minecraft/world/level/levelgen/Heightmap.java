// Stand-in for Minecraft's Heightmap: the height above the highest non-air block of each column.
package net.minecraft.world.level.levelgen;

import java.util.Set;

import net.minecraft.world.level.chunk.ChunkAccess;

public final class Heightmap {
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING }

    private Heightmap() {}

    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            int[] heights = new int[256];
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Every type uses the non-air test here; Minecraft's MOTION_BLOCKING needs
                    // motion-blocking or fluid blocks.
                    int y = chunk.getMaxY();
                    while (y >= chunk.getMinY() && chunk.getBlockState(x, y, z).isAir()) y--;
                    heights[z << 4 | x] = y + 1;
                }
            }
            chunk.setHeightmap(type, heights);
        }
    }
}
