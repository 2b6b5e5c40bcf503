// Stand-in for Minecraft's ServerLevelData: the level data a ServerLevel holds.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public interface ServerLevelData extends WritableLevelData {
    String getLevelName();

    GameType getGameType();

    boolean isAllowCommands();

    boolean isInitialized();
}
