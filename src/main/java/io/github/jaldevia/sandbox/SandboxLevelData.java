package io.github.jaldevia.sandbox;

import net.minecraft.CrashReportCategory;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * A {@link ServerLevelData} that forwards reads to another level's data but keeps its own game
 * time and ignores writes, so nothing done in the sandbox is written back to the wrapped data.
 */
public final class SandboxLevelData implements ServerLevelData {
  private final ServerLevelData wrapped;
  private long gameTime;

  public SandboxLevelData(ServerLevelData wrapped) {
    this.wrapped = wrapped;
    // Copied once. Later changes to the wrapped game time are not seen.
    gameTime = wrapped.getGameTime();
  }

  /** The sandbox's own game time, starting at the wrapped data's value. */
  @Override
  public long getGameTime() {
    return gameTime;
  }

  public void setGameTime(long gameTime) {
    this.gameTime = gameTime;
  }

  // Setters below are ignored so nothing is written back to the wrapped data

  @Override
  public LevelData.RespawnData getRespawnData() {
    return wrapped.getRespawnData();
  }

  /**
   * No-op, so the wrapped respawn data stays as it was.
   */
  public void setSpawn(LevelData.RespawnData respawnData) {
    // Ignored
  }

  @Override
  public String getLevelName() {
    return wrapped.getLevelName();
  }

  @Override
  public GameType getGameType() {
    return wrapped.getGameType();
  }

  public void setGameType(GameType gameType) {
    // Ignored
  }

  @Override
  public boolean isHardcore() {
    return wrapped.isHardcore();
  }

  @Override
  public boolean isAllowCommands() {
    return wrapped.isAllowCommands();
  }

  /**
   * No-op, as with the other setters.
   */
  public void setAllowCommands(boolean allowCommands) {}

  @Override
  public boolean isInitialized() {
    return wrapped.isInitialized();
  }

  /**
   * No-op. isInitialized keeps reporting the wrapped value.
   */
  public void setInitialized(boolean initialized) {}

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
    // Sandbox details come first, so a crash report shows the sandbox's own time next to the
    // wrapped data's.
    category.setDetail("JaldeVia sandbox", true);
    category.setDetail("Sandbox game time", gameTime);
    wrapped.fillCrashReportCategory(category, levelHeightAccessor);
  }
}
