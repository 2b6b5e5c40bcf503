// Stand-in for Minecraft's LevelData: the read side of a level's saved data.
package net.minecraft.world.level.storage;

import net.minecraft.CrashReportCategory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.LevelHeightAccessor;

public interface LevelData {
    RespawnData getRespawnData();

    long getGameTime();

    boolean isHardcore();

    Difficulty getDifficulty();

    boolean isDifficultyLocked();

    void fillCrashReportCategory(CrashReportCategory category, LevelHeightAccessor levelHeightAccessor);

    record RespawnData(BlockPos pos, float yaw, float pitch) {}
}
