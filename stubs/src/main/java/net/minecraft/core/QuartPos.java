// Stand-in for Minecraft's quarter (4-block biome cell) coordinates.
package net.minecraft.core;

public final class QuartPos {
    public static int fromBlock(int block) { return block >> 2; }

    public static int toBlock(int quart) { return quart << 2; }
}
