package io.github.jaldevia.sandbox;

import io.github.jaldevia.JaldeVia;
import io.github.jaldevia.mixin.ServerClockInstanceAccessor;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClock;

/**
 * The sandbox's world clock. It is kept paused and only moved by {@link SandboxTicker} or
 * explicit sets.
 */
public final class SandboxClock {
  public static final ResourceKey<WorldClock> KEY =
      ResourceKey.create(Registries.WORLD_CLOCK, JaldeVia.id("sandbox"));

  private SandboxClock() {
  }

  private static ServerClockInstanceAccessor instance(MinecraftServer server) {
    // Throws if the sandbox clock is not in the registry.
    final var holder = server.registryAccess().getOrThrow(KEY);
    return (ServerClockInstanceAccessor) server.clockManager().getInstance(holder);
  }

  /** Pauses the clock so it only moves when advanced explicitly. */
  public static void onServerStarted(MinecraftServer server) {
    // While paused, normal server ticking leaves the clock alone. advance and set are then the
    // only ways it moves.
    instance(server).jaldevia$setPaused(true);
  }

  public static long get(MinecraftServer server) {
    return instance(server).jaldevia$getTotalTicks();
  }

  /** Sets the total ticks and resets the partial tick to zero. */
  public static void set(MinecraftServer server, long totalTicks) {
    final var clock = instance(server);
    clock.jaldevia$setTotalTicks(totalTicks);
    // Zeroing the partial tick lands the clock exactly on the whole tick that was set.
    clock.jaldevia$setPartialTick(0.0F);
  }

  /** Advances the clock by one tick. */
  public static void advance(MinecraftServer server) {
    final var clock = instance(server);
    // Moves the total by one and leaves the partial tick and the pause untouched.
    clock.jaldevia$setTotalTicks(clock.jaldevia$getTotalTicks() + 1L);
  }

  /**
   * Total ticks of the source level's default clock, or {@code fallback} if its dimension has no
   * default clock.
   */
  public static long sourceClockTime(ServerLevel source, long fallback) {
    final Optional<Holder<WorldClock>> clock = source.dimensionType().defaultClock();
    // The fallback is used for dimensions without a default clock.
    if (clock.isEmpty()) {
      return fallback;
    }
    return source.clockManager().getInstance(clock.get()).totalTicks();
  }
}
