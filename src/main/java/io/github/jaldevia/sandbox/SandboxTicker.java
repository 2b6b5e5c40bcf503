package io.github.jaldevia.sandbox;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Drives controlled ticks of sandbox levels.
 */
public final class SandboxTicker {
  private static boolean controlledTick;

  private SandboxTicker() {
  }

  /** Server tick count during which the last controlled tick was tracked. */
  private static int lastTrackedServerTick = -1;

  /**
   * The counter is static and shared by every sandbox, so only the first call per server tick,
   * across all of them, returns true. -1 makes the very first call true.
   */
  public static boolean firstControlledTickThisServerTick(ServerLevel sandbox) {
    final int now = sandbox.getServer().getTickCount();
    if (now == lastTrackedServerTick) {
      return false;
    }

    lastTrackedServerTick = now;
    return true;
  }

  public static boolean inControlledTick() {
    return controlledTick;
  }

  /**
   * Advances the sandbox's game time, advances the sandbox clock if {@code ADVANCE_TIME} is on,
   * then ticks the level while {@link #inControlledTick()} reports {@code true}.
   */
  public static void tick(ServerLevel sandbox) {
    // Only works for levels created with SandboxLevelData; any other level data throws
    // ClassCastException.
    final var sandboxLevelData = (SandboxLevelData) sandbox.getLevelData();
    // Game time and clock advance before the level ticks, so the tick sees the new time.
    sandboxLevelData.setGameTime(sandboxLevelData.getGameTime() + 1L);
    if (sandbox.getGameRules().get(GameRules.ADVANCE_TIME)) {
      SandboxClock.advance(sandbox.getServer());
    }

    controlledTick = true;
    try {
      // The supplier always answers false, so the level is told no time is left in this tick.
      sandbox.tick(() -> false);
    } finally {
      // finally clears the flag even when the tick throws.
      controlledTick = false;
    }
  }
}
