// Stand-in for Minecraft's WritableLevelData: the level data a Level holds.
package net.minecraft.world.level.storage;

public interface WritableLevelData extends LevelData {
}
