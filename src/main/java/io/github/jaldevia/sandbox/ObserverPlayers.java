package io.github.jaldevia.sandbox;

import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for nearest-player lookups that should also consider the observer's dummy player.
 */
public final class ObserverPlayers {
  private ObserverPlayers() {
  }

  /**
   * Returns the observer's player if it is within {@code maxDist} (negative means unlimited) and
   * strictly closer than {@code nearest}, otherwise {@code nearest}.
   */
  public static @Nullable Player closer(
          @Nullable Player nearest, Observer observer, double x, double y, double z, double maxDist
  ) {
    final double observerDist = observer.distanceSqr(x, y, z);
    // Respect the caller's maximum distance
    if (maxDist >= 0.0D && observerDist >= maxDist * maxDist) {
      return nearest;
    }
    // Only beat the real player when strictly closer
    if (nearest == null || observerDist < nearest.distanceToSqr(x, y, z)) {
      return observer.player();
    }
    return nearest;
  }
}
