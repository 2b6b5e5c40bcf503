// Stand-in for Minecraft's DerivedLevelData: a non-overworld level reading the overworld's data.
package net.minecraft.world.level.storage;

import net.minecraft.CrashReportCategory;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelHeightAccessor;

public record DerivedLevelData(ServerLevelData wrapped) implements ServerLevelData {
    @Override
    public long getGameTime() {
        return wrapped.getGameTime();
    }

    @Override
    public RespawnData getRespawnData() {
        return wrapped.getRespawnData();
    }

    @Override
    public String getLevelName() {
        return wrapped.getLevelName();
    }

    @Override
    public GameType getGameType() {
        return wrapped.getGameType();
    }

    @Override
    public boolean isHardcore() {
        return wrapped.isHardcore();
    }

    @Override
    public boolean isAllowCommands() {
        return wrapped.isAllowCommands();
    }

    @Override
    public boolean isInitialized() {
        return wrapped.isInitialized();
    }

    @Override
    public Difficulty getDifficulty() {
        return wrapped.getDifficulty();
    }

    @Override
    public boolean isDifficultyLocked() {
        return wrapped.isDifficultyLocked();
    }

    @Override
    public void fillCrashReportCategory(CrashReportCategory category, LevelHeightAccessor levelHeightAccessor) {
        category.setDetail("Derived", true);
        wrapped.fillCrashReportCategory(category, levelHeightAccessor);
    }
}
