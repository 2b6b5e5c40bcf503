// Stand-in for Minecraft's PrimaryLevelData: the overworld's data, whose game time the server advances.
package net.minecraft.world.level.storage;

import net.minecraft.CrashReportCategory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelHeightAccessor;

public final class PrimaryLevelData implements ServerLevelData {
    /**
     * The spawn here and the name, game mode, difficulty and flags below are fixed, while
     * Minecraft reads each of them from the world's saved settings.
     */
    private final RespawnData spawn = new RespawnData(new BlockPos(0, 64, 0), 0, 0);
    private long gameTime;

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public RespawnData getRespawnData() {
        return spawn;
    }

    @Override
    public String getLevelName() {
        return "world";
    }

    @Override
    public GameType getGameType() {
        return GameType.SURVIVAL;
    }

    @Override
    public boolean isHardcore() {
        return false;
    }

    @Override
    public boolean isAllowCommands() {
        return true;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    @Override
    public boolean isDifficultyLocked() {
        return false;
    }

    @Override
    public void fillCrashReportCategory(CrashReportCategory category, LevelHeightAccessor levelHeightAccessor) {
        category.setDetail("Level time", gameTime);
    }
}
