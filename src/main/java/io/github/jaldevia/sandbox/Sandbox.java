package io.github.jaldevia.sandbox;

import io.github.jaldevia.JaldeVia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * The three sandbox dimensions, the "is this one of them" predicates, and the registry of which
 * level currently has an {@link Observer} standing in for the player.
 */
public final class Sandbox {
  /**
   * isSandbox compares with ==, which relies on ResourceKey.create returning one shared instance
   * for equal keys.
   */
  public static final ResourceKey<Level> OVERWORLD = key("sandbox_overworld");
  public static final ResourceKey<Level> NETHER = key("sandbox_nether");
  public static final ResourceKey<Level> END = key("sandbox_end");

  /** One observer per level, keyed by identity. */
  private static final Map<ServerLevel, Observer> OBSERVERS = new IdentityHashMap<>();

  /**
   * Levels that are currently in use. Maps to the owner rather than {@link Boolean} so it is
   * visible what holds a level.
   */
  private static final Map<ServerLevel, Object> BUSY = new IdentityHashMap<>();

  private Sandbox() {}

  private static ResourceKey<Level> key(String path) {
    return ResourceKey.create(Registries.DIMENSION, JaldeVia.id(path));
  }

  public static boolean isSandbox(ResourceKey<Level> dimension) {
    return dimension == OVERWORLD || dimension == NETHER || dimension == END;
  }

  public static boolean isSandbox(Level level) {
    return isSandbox(level.dimension());
  }

  /**
   * Which sandbox mirrors {@code source}: the NETHER sandbox for the Nether and ceiling
   * dimensions, the END sandbox for the End, OVERWORLD otherwise.
   */
  public static ResourceKey<Level> sandboxFor(ServerLevel source) {
    // Tested before the End, so any dimension with a ceiling maps to NETHER.
    if (source.dimension() == Level.NETHER || source.dimensionType().hasCeiling()) {
      return NETHER;
    }
    if (source.dimension() == Level.END) {
      return END;
    }
    return OVERWORLD;
  }

  public static boolean isBusy(ServerLevel level) {
    return BUSY.containsKey(level);
  }

  /**
   * A null owner frees the level. Any other owner replaces the previous one.
   */
  public static void setBusy(ServerLevel level, @Nullable Object owner) {
    if (owner == null) {
      BUSY.remove(level);
    } else {
      BUSY.put(level, owner);
    }
  }

  public static @Nullable Observer observer(Level level) {
    // Non-server levels never have an observer. The empty check skips the lookup while no observer
    // is registered.
    if (OBSERVERS.isEmpty() || !(level instanceof ServerLevel serverLevel)) {
      return null;
    }
    return OBSERVERS.get(serverLevel);
  }

  public static void setObserver(ServerLevel level, @Nullable Observer observer) {
    // Replacing or removing releases the old observer's ticket. Setting the same instance again
    // keeps it.
    final Observer previous = observer == null ? OBSERVERS.remove(level) : OBSERVERS.put(level, observer);
    if (previous != null && previous != observer) {
      previous.release();
    }
  }

  /** Whether every section of the chunk contains only air. */
  public static boolean isEmpty(LevelChunk chunk) {
    for (final var section : chunk.getSections()) {
      if (!section.hasOnlyAir()) return false;
    }
    return true;
  }

  /** Deletes the storage folders of the three sandbox dimensions, deepest entries first. */
  public static void deleteSavedData(MinecraftServer server) {
    final Path root = server.getWorldPath(LevelResource.ROOT);
    for (final var key : List.of(OVERWORLD, NETHER, END)) {
      final Path folder = DimensionType.getStorageFolder(key, root);
      // Dimensions that were never saved are skipped.
      if (!Files.isDirectory(folder)) continue;
      try (final var files = Files.walk(folder)) {
        // Reverse order deletes children before their parents, so directories are empty when they
        // are deleted. A failed file is logged and the walk continues, though its parent directory
        // then also fails.
        files.sorted(Comparator.reverseOrder()).forEach(file -> {
          try {
            Files.delete(file);
          } catch (IOException e) {
            JaldeVia.LOGGER.warn("Could not delete {}", file, e);
          }
        });
      } catch (IOException e) {
        JaldeVia.LOGGER.warn("Could not clean up {}", folder, e);
      }
    }
  }

  public static void clearAll() {
    // Tickets are dropped before the map is cleared. Busy owners are forgotten without being told.
    OBSERVERS.values().forEach(Observer::release);
    OBSERVERS.clear();
    BUSY.clear();
  }
}
