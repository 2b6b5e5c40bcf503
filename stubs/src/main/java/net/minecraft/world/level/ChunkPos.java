// Stand-in for Minecraft's chunk position; packs to a long with x low and z high.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4); }

    public static long pack(int x, int z) { return (x & 0xFFFFFFFFL) | (long) z << 32; }

    public long pack() { return pack(x, z); }

    public static ChunkPos unpack(long packed) { return new ChunkPos((int) packed, (int) (packed >>> 32)); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
