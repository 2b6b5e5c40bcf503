// Stand-in for Minecraft's position of a 16x16x16 chunk section.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/**
 * A record here; Minecraft's SectionPos extends Vec3i, so this one lacks getX, getY and getZ.
 */
public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos chunk, int sectionY) { return new SectionPos(chunk.x(), sectionY, chunk.z()); }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static int sectionToBlockCoord(int section) { return section << 4; }

    public static int sectionToBlockCoord(int section, int offset) { return (section << 4) + offset; }

    // x and z take 22 bits each, y 20 bits.
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }

    public long asLong() { return asLong(x, y, z); }
}
